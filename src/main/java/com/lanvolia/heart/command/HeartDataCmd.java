/*
 * Builds heart-rate chart data for a day, week, month or year on a background thread. excute
 * unpacks the period tag ("key"), the period value ("data_value") and the HeartType from the
 * payload, reads the session and its "target_yingzhi" preference, and dispatches to one of four
 * period methods. Each period method returns a map from the HeartType's string to JSON text.
 * HEART_HAVE_OXYGEN data come from HeartDataDao, and the other four types come from HeartRateDao
 * rows rendered by HeartStatsCalculator. handleCompleted logs the elapsed time and publishes the
 * map as "RES_GET_BOTTOM_HEART". It depends on both fields that excute sets.
 */
package com.lanvolia.heart.command;

import com.lanvolia.heart.dao.HeartDataDao;
import com.lanvolia.heart.dao.HeartRateDao;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.stats.HeartStatsCalculator;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.HeartType;
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.SportType;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aiven.framework.controller.util.imp.log.Logs;
import org.aiven.framework.model.controlMode.imp.ComplexCmd;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.json.JSONArray;

public class HeartDataCmd extends ComplexCmd {
	/**
	 * Saved by excute and read by handleCompleted only for the mediator name.
	 */
	private INotification notification;
	/**
	 * Set when the background work starts. If it is still 0 when handleCompleted runs, the logged
	 * duration is the whole epoch time.
	 */
	private long runStartTime = 0;//计算前的时间
	/**
	 * Each branch matches one HeartType, so the map gets at most one entry. A null or unmatched
	 * type returns an empty map. HeartDataDao receives key parsed as an int (0 if it does not
	 * parse), while HeartRateDao receives the raw key string.
	 */
	private HashMap<String, String> getYearData(String key, Session session, boolean targetFlag, HeartType mHeartType) {
		HashMap<String, String> tempMap = new HashMap<>();
		if (mHeartType == HeartType.HEART_HAVE_OXYGEN) {
			HashMap<String, String> y = HeartDataDao.getInstance().getYearHeartData(CommonUtil.parseIntOr(key, 0), String.valueOf(session.getUid()), session.getBluetoothDeviceId());
			// For the oxygen type, only the y series is kept at year level. The month and day
			// views keep both x and y.
			tempMap.put(HeartType.HEART_HAVE_OXYGEN.toString(), y.get("heart_data_y"));
		}
		if (mHeartType == HeartType.HEART_NO_OXYGEN) {
			// The four non-oxygen branches share one pattern: query that type's year rows, wrap
			// them in a calculator with SPORT_CALORIE, build the year string with targetFlag, log
			// it, and store it under the type's name.
			ArrayList<HashMap<String, Object>> list_si = HeartRateDao.getInstance().queryYearChart("TAG_DATE_YEAR", key, HeartType.HEART_NO_OXYGEN);
			HeartStatsCalculator heartCal = new HeartStatsCalculator(list_si, SportType.SPORT_CALORIE);
			String ydata = heartCal.buildData(HeartStatsCalculator.TYPE_YEAR, targetFlag);
			Logs.logPint("heartlog", "year--无氧运动:" + ydata);
			tempMap.put(HeartType.HEART_NO_OXYGEN.toString(), ydata);

		}
		if (mHeartType == HeartType.HEART_FAT_BURNING) {
			ArrayList<HashMap<String, Object>> list_si = HeartRateDao.getInstance().queryYearChart("TAG_DATE_YEAR", key, HeartType.HEART_FAT_BURNING);
			HeartStatsCalculator heartCal = new HeartStatsCalculator(list_si, SportType.SPORT_CALORIE);
			String ydata = heartCal.buildData(HeartStatsCalculator.TYPE_YEAR, targetFlag);
			Logs.logPint("heartlog", "year--脂肪燃烧:" + ydata);
			tempMap.put(HeartType.HEART_FAT_BURNING.toString(), ydata);
		}
		if (mHeartType == HeartType.HEART_EXERCISE) {
			ArrayList<HashMap<String, Object>> list_si = HeartRateDao.getInstance().queryYearChart("TAG_DATE_YEAR", key, HeartType.HEART_EXERCISE);
			HeartStatsCalculator heartCal = new HeartStatsCalculator(list_si, SportType.SPORT_CALORIE);
			String ydata = heartCal.buildData(HeartStatsCalculator.TYPE_YEAR, targetFlag);
			Logs.logPint("heartlog", "year--心肺锻炼:" + ydata);
			tempMap.put(HeartType.HEART_EXERCISE.toString(), ydata);
		}
		if (mHeartType == HeartType.HEART_WARNING) {
			ArrayList<HashMap<String, Object>> list_si = HeartRateDao.getInstance().queryYearChart("TAG_DATE_YEAR", key, HeartType.HEART_WARNING);
			HeartStatsCalculator heartCal = new HeartStatsCalculator(list_si, SportType.SPORT_CALORIE);
			String ydata = heartCal.buildData(HeartStatsCalculator.TYPE_YEAR, targetFlag);
			Logs.logPint("heartlog", "year--心率示警:" + ydata);
			tempMap.put(HeartType.HEART_WARNING.toString(), ydata);
		}
		return tempMap;
	}


	/**
	 * Splits the map into two parallel JSON arrays, keys and values, ordered by time of day. It
	 * returns the keys' JSON text at index 0 and the values' at index 1. Every key must have the
	 * form "H:M" with integer parts, or parseInt throws. An empty map gives "[]" for both.
	 */
	private String[] toSortedArrays(HashMap<String, Object> heartHashMap) {
		JSONArray retArray_x = new JSONArray();
		JSONArray retArray_y = new JSONArray();
		List<Map.Entry<String, Object>> infoIds = new ArrayList<Map.Entry<String, Object>>(heartHashMap.entrySet());
		// 排序（键为“时:分”，先比小时，小时相同再比分钟）
		Collections.sort(infoIds, new Comparator() {
			public int compare(Object arg0, Object arg1) {
				Map.Entry<String, Object> o1 = (Map.Entry<String, Object>) arg0;
				Map.Entry<String, Object> o2 = (Map.Entry<String, Object>) arg1;

				int o1_hour = 0;
				int o2_hour = 0;
				int o1_min = 0;
				int o2_min = 0;
				String[] o1_split = o1.getKey().split(":");
				String[] o2_split = o2.getKey().split(":");

				// Only one field is compared at a time, so a minute gap never outweighs an hour
				// gap. For "9:50" vs "10:05" the hours differ and the minutes stay 0, so the
				// result is 9-10 = -1. For "10:05" vs "10:30" the hours match, so the result is
				// 5-30 = -25.
				if (Integer.parseInt(o1_split[0]) == Integer.parseInt(o2_split[0])) {
					o1_min = Integer.parseInt(o1_split[1]);
					o2_min = Integer.parseInt(o2_split[1]);
				} else {
					o1_hour = Integer.parseInt(o1_split[0]);
					o2_hour = Integer.parseInt(o2_split[0]);
				}

				return o1_min - o2_min + o1_hour - o2_hour;
			}
		});

		// After sorting, index i in both arrays pairs a time with its value.
		for (Map.Entry<String, Object> entity : infoIds) {
			retArray_x.put(entity.getKey());
			retArray_y.put(entity.getValue());
		}
		String[] rettrunstring = new String[2];
		rettrunstring[0] = retArray_x.toString();
		rettrunstring[1] = retArray_y.toString();
		return rettrunstring;
	}

	/**
	 * Works like getYearData but adds monthSize, which is a field read from the current time
	 * through DateUtils.getDateField(..., 1). Both DAOs receive it together with the period key.
	 */
	private HashMap<String, String> getMonthData(String key, Session session, boolean targetFlag, HeartType mHeartType) {
		HashMap<String, String> tempMap = new HashMap<>();
		int monthSize = DateUtils.getDateField(System.currentTimeMillis(), 1);
		if (mHeartType == HeartType.HEART_HAVE_OXYGEN) {
			HashMap<String, String> y = HeartDataDao.getInstance().getMonthHeartData(monthSize, CommonUtil.parseIntOr(key, 0), String.valueOf(session.getUid()), session.getBluetoothDeviceId());
			// The oxygen value is JSON text of a two-element array whose elements are the x and y
			// strings from the DAO.
			JSONArray retArray = new JSONArray();
			retArray.put(y.get("heart_data_x"));
			retArray.put(y.get("heart_data_y"));
			tempMap.put(HeartType.HEART_HAVE_OXYGEN.toString(), retArray.toString());
		}
		if (mHeartType == HeartType.HEART_NO_OXYGEN) {
			ArrayList<HashMap<String, Object>> list_si = HeartRateDao.getInstance().queryMonthChart("TAG_DATE_MONTH", String.valueOf(monthSize), key, HeartType.HEART_NO_OXYGEN);
			HeartStatsCalculator heartCal = new HeartStatsCalculator(list_si, SportType.SPORT_CALORIE);
			String ydata = heartCal.buildData(HeartStatsCalculator.TYPE_MONTH, targetFlag);
			Logs.logPint("heartlog", "month--无氧运动:" + ydata);
			tempMap.put(HeartType.HEART_NO_OXYGEN.toString(), ydata);
		}
		if (mHeartType == HeartType.HEART_FAT_BURNING) {
			ArrayList<HashMap<String, Object>> list_si = HeartRateDao.getInstance().queryMonthChart("TAG_DATE_MONTH", String.valueOf(monthSize), key, HeartType.HEART_FAT_BURNING);
			HeartStatsCalculator heartCal = new HeartStatsCalculator(list_si, SportType.SPORT_CALORIE);
			String ydata = heartCal.buildData(HeartStatsCalculator.TYPE_MONTH, targetFlag);
			Logs.logPint("heartlog", "month--脂肪燃烧:" + ydata);
			tempMap.put(HeartType.HEART_FAT_BURNING.toString(), ydata);
		}
		if (mHeartType == HeartType.HEART_EXERCISE) {
			ArrayList<HashMap<String, Object>> list_si = HeartRateDao.getInstance().queryMonthChart("TAG_DATE_MONTH", String.valueOf(monthSize), key, HeartType.HEART_EXERCISE);
			HeartStatsCalculator heartCal = new HeartStatsCalculator(list_si, SportType.SPORT_CALORIE);
			String ydata = heartCal.buildData(HeartStatsCalculator.TYPE_MONTH, targetFlag);
			Logs.logPint("heartlog", "month--心肺锻炼:" + ydata);
			tempMap.put(HeartType.HEART_EXERCISE.toString(), ydata);
		}
		if (mHeartType == HeartType.HEART_WARNING) {
			ArrayList<HashMap<String, Object>> list_si = HeartRateDao.getInstance().queryMonthChart("TAG_DATE_MONTH", String.valueOf(monthSize), key, HeartType.HEART_WARNING);
			HeartStatsCalculator heartCal = new HeartStatsCalculator(list_si, SportType.SPORT_CALORIE);
			String ydata = heartCal.buildData(HeartStatsCalculator.TYPE_MONTH, targetFlag);
			Logs.logPint("heartlog", "month--心率示警:" + ydata);
			tempMap.put(HeartType.HEART_WARNING.toString(), ydata);
		}
		return tempMap;
	}

	/**
	 * weekSize comes from the same getDateField(now, 1) call used for months. HeartDataDao
	 * receives key parsed as an int start value (0 on failure); HeartRateDao receives the raw key.
	 */
	private HashMap<String, String> getWeekData(String key, Session session, boolean targetFlag, HeartType mHeartType) {
		HashMap<String, String> tempMap = new HashMap<>();
		int weekSize = DateUtils.getDateField(System.currentTimeMillis(), 1);
		int startTime = CommonUtil.parseIntOr(key, 0);
		if (mHeartType == HeartType.HEART_HAVE_OXYGEN) {
			HashMap<String, String> y = HeartDataDao.getInstance().getWeekHeartData(weekSize, startTime, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
			// As in the year view, only the y series is kept for the oxygen type.
			tempMap.put(HeartType.HEART_HAVE_OXYGEN.toString(), y.get("heart_data_y"));
		}
		if (mHeartType == HeartType.HEART_NO_OXYGEN) {
			ArrayList<HashMap<String, Object>> list_si = HeartRateDao.getInstance().queryWeekChart("TAG_DATE_WEEK", String.valueOf(weekSize), key, HeartType.HEART_NO_OXYGEN);
			HeartStatsCalculator heartCal = new HeartStatsCalculator(list_si, SportType.SPORT_CALORIE);
			String ydata = heartCal.buildData(HeartStatsCalculator.TYPE_WEEK, targetFlag);
			Logs.logPint("heartlog", "week--无氧运动:" + ydata);
			tempMap.put(HeartType.HEART_NO_OXYGEN.toString(), ydata);
		}
		if (mHeartType == HeartType.HEART_FAT_BURNING) {
			ArrayList<HashMap<String, Object>> list_si = HeartRateDao.getInstance().queryWeekChart("TAG_DATE_WEEK", String.valueOf(weekSize), key, HeartType.HEART_FAT_BURNING);
			HeartStatsCalculator heartCal = new HeartStatsCalculator(list_si, SportType.SPORT_CALORIE);
			String ydata = heartCal.buildData(HeartStatsCalculator.TYPE_WEEK, targetFlag);
			Logs.logPint("heartlog", "week--脂肪燃烧:" + ydata);
			tempMap.put(HeartType.HEART_FAT_BURNING.toString(), ydata);
		}
		if (mHeartType == HeartType.HEART_EXERCISE) {
			ArrayList<HashMap<String, Object>> list_si = HeartRateDao.getInstance().queryWeekChart("TAG_DATE_WEEK", String.valueOf(weekSize), key, HeartType.HEART_EXERCISE);
			HeartStatsCalculator heartCal = new HeartStatsCalculator(list_si, SportType.SPORT_CALORIE);
			String ydata = heartCal.buildData(HeartStatsCalculator.TYPE_WEEK, targetFlag);
			Logs.logPint("heartlog", "week--心肺锻炼:" + ydata);
			tempMap.put(HeartType.HEART_EXERCISE.toString(), ydata);
		}
		if (mHeartType == HeartType.HEART_WARNING) {
			ArrayList<HashMap<String, Object>> list_si = HeartRateDao.getInstance().queryWeekChart("TAG_DATE_WEEK", String.valueOf(weekSize), key, HeartType.HEART_WARNING);
			HeartStatsCalculator heartCal = new HeartStatsCalculator(list_si, SportType.SPORT_CALORIE);
			String ydata = heartCal.buildData(HeartStatsCalculator.TYPE_WEEK, targetFlag);
			Logs.logPint("heartlog", "week--心率示警:" + ydata);
			tempMap.put(HeartType.HEART_WARNING.toString(), ydata);
		}
		return tempMap;
	}

	/**
	 * Always queries and stores the HEART_HAVE_OXYGEN type, whatever mHeartType was requested;
	 * targetFlag is not used. key is parsed as a long, with 0 on failure.
	 */
	private HashMap<String, String> getDayData(String key, Session session, boolean targetFlag, HeartType mHeartType) {
		HashMap<String, String> tempMap = new HashMap<>();
		HashMap<String, Object> heartHashMap = HeartDataDao.getInstance().getDayHeartData(CommonUtil.parseLongOr(key, 0), String.valueOf(session.getUid()), session.getBluetoothDeviceId(), HeartType.HEART_HAVE_OXYGEN);
		// The DAO's "hour:minute" map is put in time order first, so the x labels and y values
		// line up chronologically.
		String[] xy = toSortedArrays(heartHashMap);
		String x = xy[0];
		String y = xy[1];
		JSONArray retArray = new JSONArray();

		// The stored value is JSON text of [x, y], where x and y are themselves JSON array text.
		// This matches the two-element shape used in the month view.
		retArray.put(x);
		retArray.put(y);
		tempMap.put(HeartType.HEART_HAVE_OXYGEN.toString(), retArray.toString());
		return tempMap;
	}

	@Override
	public void excute(INotification poNotification) {
		notification = poNotification;
		doRunNewThread(poNotification.getObj(), new OnRunInNewThread<Object>() {

			@Override
			public Object run(Object obj) {
				HashMap<String, String> tempMap = null;
				try {
					// Recorded inside the worker thread, so the logged time covers only the
					// background query and the building step.
					runStartTime=System.currentTimeMillis();
					HashMap<String, Object> map = (HashMap<String, Object>) obj;
					// Missing "key" or "data_value" entries throw here. The catch below turns that
					// into a null result.
					final String key = map.get("key").toString();
					final String data_value = map.get("data_value").toString();
					HeartType mHeartType = (HeartType) map.get("mHeartType");//心率类型
					Session session = MelsaviaMyApplication.sharedInstance().getSession();
					// The target preference is stored per Bluetooth device id and is passed down
					// to HeartStatsCalculator.buildData.
					boolean targetFlag = PreferenceUtil.getBoolean(MelsaviaMyApplication.sharedInstance(),
							session.getBluetoothDeviceId(), "target_yingzhi");
					// An unrecognised tag leaves tempMap null, so null is returned and then
					// published.
					if (key.equals("TAG_DATE_DAY")) {
						tempMap = getDayData(data_value, session, targetFlag, mHeartType);
					} else if (key.equals("TAG_DATE_WEEK")) {
						tempMap = getWeekData(data_value, session, targetFlag, mHeartType);
					} else if (key.equals("TAG_DATE_MONTH")) {
						tempMap = getMonthData(data_value, session, targetFlag, mHeartType);
					} else if (key.equals("TAG_DATE_YEAR")) {
						tempMap = getYearData(data_value, session, targetFlag, mHeartType);
					}
					return tempMap;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		});
	}

	@Override
	public void handleCompleted(Object obj) {
		// Elapsed milliseconds are divided by 1000.0 to log seconds. For example, 1530 ms logs
		// 1.53.
		Logs.logPint("heartlog","心率数据消耗的时间:"+(System.currentTimeMillis()-runStartTime)/1000.0);
		addComplexResult(new Notification("RES_GET_BOTTOM_HEART", notification.getMediatorName(), obj));
	}
}
