/*
 * Loads the GPS track records for one time window and activity on a background thread, then
 * publishes them as a notification. excute saves the incoming notification and runs the query
 * through doRunNewThread. handleCompleted sends the result map as "RES_GPS_MAPS_DATA" to the
 * mediator named by that saved notification, so excute must run first.
 */
package com.lanvolia.heart.command;

import com.lanvolia.heart.dao.GpsDao;
import com.lanvolia.heart.model.TbV3GpsModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aiven.framework.model.controlMode.imp.ComplexCmd;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

public class GpsMapsCmd extends ComplexCmd{
	
	private INotification notification;

	
	@Override
	public void excute(INotification notification) {
		this.notification = notification;
		doRunNewThread(notification.getObj(), new OnRunInNewThread<Object>() {

			@Override
			public Object run(Object obj) {
				long startTime = 0;
				long endTime = 0;
				int activityId = 0;
				// A null payload runs the query with 0 for all three filters. A payload that is
				// present must hold a Long "startTime", a Long "endTime" and an Integer
				// "activityId", or the unboxing casts below throw.
				Map<String,Object> param = (Map)notification.getObj();
				if (null != param) {
					startTime = (Long)param.get("startTime");
					endTime = (Long)param.get("endTime");
					activityId = (Integer)param.get("activityId");
				}
				List<TbV3GpsModel> list = GpsDao.getInstance().findGpsRecords(startTime, endTime, activityId);
				Map<String,List<TbV3GpsModel>> map = new HashMap<>();
				// A null or empty result leaves the map empty with no "key" entry, rather than
				// mapping "key" to an empty list.
				if (null != list && list.size() > 0) {
					map.put("key", list);
				}
				return map;
			}
		});
		
	}

	@Override
	public void handleCompleted(Object obj) {
		addComplexResult(new Notification("RES_GPS_MAPS_DATA", notification.getMediatorName(), obj));
	}
}
