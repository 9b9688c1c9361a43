/*
 * Fetches every GPS total record on a background thread, ignoring the payload, and publishes the
 * list as "RES_GPS_TOTAL_LIST_DATA" to the mediator of the notification saved by excute.
 */
package com.lanvolia.heart.command;

import com.lanvolia.heart.dao.GpsTotalDao;
import com.lanvolia.heart.model.TbV3GpsTotalModel;

import java.util.ArrayList;
import java.util.List;

import org.aiven.framework.model.controlMode.imp.ComplexCmd;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

public class GpsTotalListCmd extends ComplexCmd{
	
	private INotification notification;

	
	@Override
	public void excute(INotification notification) {
		this.notification = notification;
		doRunNewThread(notification.getObj(), new OnRunInNewThread<Object>() {

			@Override
			public Object run(Object obj) {

				List<TbV3GpsTotalModel> list = GpsTotalDao.getInstance().listAll();
				// A null result from the DAO is replaced with an empty list, so the receiver
				// always gets a list.
				if (list == null) {
					list = new ArrayList<>();
				}
				return list;
			}
		});
		
	}

	@Override
	public void handleCompleted(Object obj) {
		addComplexResult(new Notification("RES_GPS_TOTAL_LIST_DATA", notification.getMediatorName(), obj));
	}
}
