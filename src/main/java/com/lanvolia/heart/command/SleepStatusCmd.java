/*
 * Computes a sleep summary for a day, a week or month, or a year on a background thread, and
 * writes it back into the payload map. excute reads "key" and "data_value", asks SleepDataManager
 * for total, light and deep minutes plus a wake value, and for days also for a rating and
 * per-point data. It then derives the awake minutes and stores every figure as a string.
 * handleCompleted publishes the changed map as "RES_GET_SLEEP_STATUS" to the mediator of the
 * notification saved by excute.
 */
package com.lanvolia.heart.command;

import com.lanvolia.heart.dao.SleepDataManager;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.aiven.framework.model.controlMode.imp.ComplexCmd;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

public class SleepStatusCmd extends ComplexCmd {
	private INotification notification;

	// 两个一天内分钟数之差，跨过零点时加上一天（1440分钟）
	private int minutesBetween(int to, int up) {
		int minute = 0;
		try {
			int dValue = up - to;
			if (dValue >= 0) {
				minute = dValue;
			} else {
				minute = 1440 - Math.abs(dValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return minute;
	}

	@Override
	public void excute(INotification notification) {
		this.notification = notification;
		doRunNewThread(notification.getObj(), new OnRunInNewThread<Object>() {

			@Override
			public Object run(Object obj) {
				long startTime = System.currentTimeMillis();
				// The payload must be a HashMap. It is filled in place and returned, so the
				// sender's map object carries the results.
				HashMap<String, Object> map = (HashMap<String, Object>) notification.getObj();
				ArrayList<HashMap<String, Object>> sleepDatas = new ArrayList();
				int total = 0, deep = 0, light = 0, from = 0, up = 0, wakeNum = 0;
				int point=0;
				// Without a "key" entry all figures stay 0, and only zero strings are written.
				if (map.containsKey("key")) {
					String key = (String) map.get("key");
					String data_value = (String) map.get("data_value");
					int unixTimestamp = 0;
					switch (key) {
					case "TAG_DATE_DAY":
						HashMap<String, Object> mHashMap = SleepDataManager.getInstance().getSleepDayData(key, CommonUtil.parseLongOr(data_value, 0));
						// The day map must contain DURING, START_TIME and END_TIME. A missing
						// entry throws on toString, while text that does not parse falls back to
						// 0.
						total = CommonUtil.parseIntOr(mHashMap.get("DURING").toString(), 0);
						light = SleepDataManager.getInstance().getSleepActivityAverage(key, CommonUtil.parseLongOr(data_value, 0), 4);
						deep = SleepDataManager.getInstance().getSleepActivityAverage(key, CommonUtil.parseLongOr(data_value, 0), 3);
						from = CommonUtil.parseIntOr(mHashMap.get("START_TIME").toString(), 0);
						up = CommonUtil.parseIntOr(mHashMap.get("END_TIME").toString(), 0);

						List<HashMap<String,Integer>> listPoints = SleepDataManager.getInstance().SleepTimeList("TAG_DATE_DAY", CommonUtil.parseLongOr(data_value, 0), 3);
						HashMap<String,Object> mapData=new HashMap<>();
						mapData.put("to",from);
						mapData.put("up",up);
						mapData.put("deep",deep);
						mapData.put("light",light);
						mapData.put("total",total);
						mapData.put("wakeList", SleepDataManager.getInstance().getSleepList2(data_value));
						// A rating is computed only when some sleep was recorded. Otherwise POINT
						// stays 0. mapData is built only as the input for getSleepRating.
						if(total!=0){
							point = SleepDataManager.getInstance().getSleepRating(mapData);
						}
						// "y_point" is added only for the day view.
						map.put("y_point",listPoints);
						break;
					case "TAG_DATE_WEEK": 
					case "TAG_DATE_MONTH":
						// 取出星期月
						unixTimestamp = DateUtils.getDateField(System.currentTimeMillis(), 1);
						total = SleepDataManager.getInstance().getSleepAverage(key, CommonUtil.parseLongOr(data_value, 0), unixTimestamp);
						light = SleepDataManager.getInstance().getSleepActivityAverage(key, CommonUtil.parseLongOr(data_value, 0), unixTimestamp, 4);
						deep = SleepDataManager.getInstance().getSleepActivityAverage(key, CommonUtil.parseLongOr(data_value, 0), unixTimestamp, 3);
						up = SleepDataManager.getInstance().getSleepAverage5(key, CommonUtil.parseLongOr(data_value, 0), unixTimestamp, 2);
						// For these periods the start value is derived rather than queried: it is
						// up minus total, wrapped over a day. For example, up=420 and total=480
						// give -60, and therefore 1380.
						from = minutesBetween(total,up);
						break;
					case "TAG_DATE_YEAR":
						total = SleepDataManager.getInstance().getSleepAverage(key, CommonUtil.parseLongOr(data_value, 0));
						light = SleepDataManager.getInstance().getSleepActivityAverage(key, CommonUtil.parseLongOr(data_value, 0), 4);
						deep = SleepDataManager.getInstance().getSleepActivityAverage(key, CommonUtil.parseLongOr(data_value, 0), 3);
						up = SleepDataManager.getInstance().getSleepAverage5(key, CommonUtil.parseLongOr(data_value, 0), 2);
						from = minutesBetween(total,up);
						break;
					}
				}
				// Awake minutes are what is left after deep and light sleep. The absolute value
				// keeps the result non-negative. For example, total 480, deep 120 and light 300
				// give 60.
				wakeNum = Math.abs(total-deep-light);
				
				map.put("DEEPLIGHT", String.valueOf(total));
				map.put("DURING_DEEP_SLEEP_TIME", String.valueOf(deep));
				map.put("DURING_LIGHT_SLEEP_TIME", String.valueOf(light));
				map.put("START_TIME", String.valueOf(from));
				map.put("END_TIME", String.valueOf(up));
				map.put("WAKE", String.valueOf(wakeNum));
				map.put("POINT", String.valueOf(point));
				long endTime = System.currentTimeMillis();
				// Elapsed milliseconds are divided by 1000.0, so the time is printed in seconds.
				System.out.println("获取睡眠消耗的时间:" + (endTime - startTime) / 1000.0);
				return map;
			}
		});
	}

	@Override
	public void handleCompleted(Object obj) {
		addComplexResult(new Notification("RES_GET_SLEEP_STATUS", notification.getMediatorName(), obj));
	}
}
