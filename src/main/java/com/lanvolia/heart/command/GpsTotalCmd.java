/*
 * Summarises the GPS totals for one sport id on a background thread. It sums total time and
 * averages the pace over every record listed for that id. handleCompleted publishes the map as
 * "RES_GPS_TOTAL_DATA" to the mediator of the notification that excute saved.
 */
package com.lanvolia.heart.command;

import com.lanvolia.heart.dao.GpsTotalDao;
import com.lanvolia.heart.model.TbV3GpsTotalModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aiven.framework.model.controlMode.imp.ComplexCmd;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

public class GpsTotalCmd extends ComplexCmd{
	
	private INotification notification;

	
	@Override
	public void excute(INotification notification) {
		this.notification = notification;
		doRunNewThread(notification.getObj(), new OnRunInNewThread<Object>() {

			@Override
			public Object run(Object obj) {
				double totalTime = 0;
				double totalPace = 0;
				double pace = 0;
				int totalDistance = 0;
				// The payload must be an Integer sport id, because it is unboxed directly.
				int activityId = (Integer)obj;
				List<TbV3GpsTotalModel> list = GpsTotalDao.getInstance().listBySportId(activityId);
				if (null != list && list.size() > 0) {
					for (TbV3GpsTotalModel m : list) {
						totalTime += m.getTotalTime();
						totalPace += m.getAvg_pace();
						// totalDistance counts records rather than distance. It is the divisor for
						// the mean pace and the value under "key". For example, paces 5.0 and 6.0
						// give totalPace 11.0 and a count of 2, so PACE is 5.5. With no records,
						// TIME, PACE and "key" are all 0.
						totalDistance++;
					}
					pace = totalDistance != 0 ? totalPace/totalDistance : pace;
				}
				Map<String,Object> map = new HashMap<>();
				map.put("TIME", totalTime);
				map.put("PACE", pace);
				map.put("key", totalDistance);
				return map;
			}
		});
		
	}

	@Override
	public void handleCompleted(Object obj) {
		addComplexResult(new Notification("RES_GPS_TOTAL_DATA", notification.getMediatorName(), obj));
	}
}
