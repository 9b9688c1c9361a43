/*
 * Stores heart-rate records in tb_v3_heart_rate_data and aggregates them for the Bluetooth device
 * id held in the session. The three chart methods each build a query that returns one row per date
 * (week or month view) or per month (year view). They pass that query, the tag and the HeartType
 * to queryChartData, which runs a second query for each row to average the zone column r1Hr
 * through r5Hr. sumTime adds up the matching r1Time through r5Time column over a day, week, month
 * or year. estimateDuration multiplies a fixed per-zone figure by the number of days that have
 * time in that zone. uploadPending and updateRecord support syncing records through SyncManager2.
 */
package com.lanvolia.heart.dao;

import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3HeartRateModel;
import com.lanvolia.heart.util.HeartType;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.TimeUtil;
import com.lanvolia.heart.util.SyncManager2;
import com.lanvolia.heart.util.CommonUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.aiven.framework.controller.database.FinalDb;
import org.aiven.framework.controller.database.sqlite.DbModel;

public class HeartRateDao {

	private static HeartRateDao dao;

	/**
	 * The private constructor leaves getInstance as the only way to obtain the shared instance.
	 */
	private HeartRateDao() {

	}

	public static HeartRateDao getInstance() {
		if (dao == null) {
			dao = new HeartRateDao();
		}
		return dao;
	}

	/**
	 * Expects args in this order: tag, grouping SQL, HeartType. Any failure is caught and the
	 * points built so far are returned, so the result can be partial but is never null.
	 */
	private ArrayList<HashMap<String, Object>> queryChartData(Object... args) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		Session session = MelsaviaMyApplication.sharedInstance().getSession();

		try {
			String tag = args[0].toString();
			String sql = args[1].toString();
			HeartType heartType = (HeartType) args[2];
			
			List<DbModel> dbModels = getDb().findDbModelListBySQL(sql);
			
			sql = "";
			for (DbModel dbModel : dbModels) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				long date = dbModel.getLong("date");

				// 查出当天（年视图为当月）的心率平均值
				if (heartType == HeartType.HEART_HAVE_OXYGEN) {
					// The year view averages the whole month of the group row, while other views
					// average that row's date. The "not in(0)" filter keeps zero readings out of
					// the average, so readings of 120, 0 and 130 average to 125, not about 83.
					sql = tag.equals("TAG_DATE_YEAR") ? "SELECT *,avg(r1Hr) AS totalNum FROM tb_v3_heart_rate_data WHERE  month="
							+ dbModel.getInt("month") : "SELECT *,avg(r1Hr) AS totalNum FROM tb_v3_heart_rate_data WHERE  date="
							+ date;
					sql += " AND bluetoothDeviceId='" + session.getBluetoothDeviceId() + "' and r1Hr not in(0)";
				} else if (heartType == HeartType.HEART_NO_OXYGEN) {
					sql = tag.equals("TAG_DATE_YEAR") ? "SELECT *,avg(r2Hr) AS totalNum FROM tb_v3_heart_rate_data WHERE  month="
							+ dbModel.getInt("month") : "SELECT *,avg(r2Hr) AS totalNum FROM tb_v3_heart_rate_data WHERE  date="
							+ date;
					sql += " AND bluetoothDeviceId='" + session.getBluetoothDeviceId() + "' and r2Hr not in(0)";
				} else if (heartType == HeartType.HEART_FAT_BURNING) {
					sql = tag.equals("TAG_DATE_YEAR") ? "SELECT *,avg(r3Hr) AS totalNum FROM tb_v3_heart_rate_data WHERE  month="
							+ dbModel.getInt("month") : "SELECT *,avg(r3Hr) AS totalNum FROM tb_v3_heart_rate_data WHERE  date="
							+ date;
					sql += " AND bluetoothDeviceId='" + session.getBluetoothDeviceId() + "' and r3Hr not in(0)";
				} else if (heartType == HeartType.HEART_EXERCISE) {
					sql = tag.equals("TAG_DATE_YEAR") ? "SELECT *,avg(r4Hr) AS totalNum FROM tb_v3_heart_rate_data WHERE  month="
							+ dbModel.getInt("month") : "SELECT *,avg(r4Hr) AS totalNum FROM tb_v3_heart_rate_data WHERE  date="
							+ date;
					sql += " AND bluetoothDeviceId='" + session.getBluetoothDeviceId() + "' and r4Hr not in(0)";
				} else if (heartType == HeartType.HEART_WARNING) {
					sql = tag.equals("TAG_DATE_YEAR") ? "SELECT *,avg(r5Hr) AS totalNum FROM tb_v3_heart_rate_data WHERE  month="
							+ dbModel.getInt("month") : "SELECT *,avg(r5Hr) AS totalNum FROM tb_v3_heart_rate_data WHERE  date="
							+ date;
					sql += " AND bluetoothDeviceId='" + session.getBluetoothDeviceId() + "' and r5Hr not in(0)";
				}

				// month alone matches that month in every year, so the year view also pins the
				// year of the group row.
				if (tag.equals("TAG_DATE_YEAR")) {
					sql += " AND year=" + dbModel.getInt("year");
				}
				DbModel subDbMoel = getDb().findDbModelBySQL(sql);

				// x_point depends on the tag: the day column for month view, a weekday label for
				// week view, and the month for year view. Any other tag leaves only y_point in the
				// map.
				if (subDbMoel != null) {
					double totalNum = subDbMoel.getDouble("totalNum");
					map.put("y_point", totalNum);

					if (tag.equals("TAG_DATE_MONTH")) {
						String day = dbModel.getString("day");
						map.put("x_point", day);

					} else if (tag.equals("TAG_DATE_WEEK")) {
						map.put("x_point", TimeUtil.getWeekLabel(String.valueOf(date)));

					} else if (tag.equals("TAG_DATE_YEAR")) {
						String month = dbModel.getString("month");
						map.put("x_point", month);
					}

					list.add(map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	private FinalDb getDb() {
		return MelsaviaMyApplication.sharedInstance()
				.getFinalDb();
	}

	/**
	 * Each zone has a fixed figure: 180, 120, 60, 30 or 30. The day tag returns that figure
	 * directly. The other tags count the dates whose summed zone time is above zero and multiply
	 * by the figure. For example, 4 such days in the no-oxygen zone give 4 * 120 = 480. Week and
	 * month are looked up in the current year, and the year tag ignores value and uses the current
	 * year too.
	 */
	public int estimateDuration(String tag, String value, HeartType heartType) {
		try {
			FinalDb finalDb = getDb();
			if (finalDb != null) {
				int duration = 0;
				Session session = MelsaviaMyApplication
						.sharedInstance().getSession();
				int currentYear = TimeUtil.getCalendarField(System.currentTimeMillis(), Calendar.YEAR);

				String timeColumn = "";

				if (heartType == HeartType.HEART_HAVE_OXYGEN) {
					timeColumn = "r1Time";
					duration = 180;
				} else if (heartType == HeartType.HEART_NO_OXYGEN) {
					timeColumn = "r2Time";
					duration = 120;
				} else if (heartType == HeartType.HEART_FAT_BURNING) {
					timeColumn = "r3Time";
					duration = 60;
				} else if (heartType == HeartType.HEART_EXERCISE) {
					timeColumn = "r4Time";
					duration = 30;
				} else if (heartType == HeartType.HEART_WARNING) {
					timeColumn = "r5Time";
					duration = 30;
				}

				String sql = "";

				if (tag.equals("TAG_DATE_DAY")) {
					return duration;

				} else if (tag.equals("TAG_DATE_WEEK")) {
					sql = "select count(*) as num from (select sum("
							+ timeColumn + ") as time from tb_v3_heart_rate_data"
							+ " where week=" + value + " and year="
							+ currentYear + " and bluetoothDeviceId='"
							+ session.getBluetoothDeviceId() + "' group by date) as tb where tb.time > 0";

				} else if (tag.equals("TAG_DATE_MONTH")) {
					sql = "select count(*) as num from (select sum("
							+ timeColumn + ") as time from tb_v3_heart_rate_data"
							+ " where month=" + value + " and year="
							+ currentYear + " and bluetoothDeviceId='"
							+ session.getBluetoothDeviceId() + "' group by date) as tb where tb.time > 0";

				} else if (tag.equals("TAG_DATE_YEAR")) {
					sql = "select count(*) as num from (select sum("
							+ timeColumn + ") as time from tb_v3_heart_rate_data"
							+ " where year=" + currentYear
							+ " and bluetoothDeviceId='"
							+ session.getBluetoothDeviceId() + "' group by date) as tb where tb.time > 0";
				}

				DbModel dbModel = getDb().findDbModelBySQL(sql);

				// The count is read as a double, and the product is truncated to an int.
				int estimatedTime = (int)((dbModel != null ? dbModel.getDouble("num") : 0) * duration);
				return estimatedTime;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 100 is returned when there is no database or when anything throws.
		return 100;
	}

	public ArrayList<HashMap<String, Object>> queryWeekChart(String tag, String year, String week, HeartType heartType) {
		Session session = MelsaviaMyApplication.sharedInstance().getSession();

		try {
			// GROUP BY date yields one row per day of the week, which queryChartData then turns
			// into a daily average.
			String sql = "SELECT * FROM tb_v3_heart_rate_data WHERE year=" + year + " AND week=" + week + " AND bluetoothDeviceId='" + session.getBluetoothDeviceId() + "'" + " GROUP BY date ORDER BY date";

			ArrayList<HashMap<String, Object>> list = queryChartData(tag, sql, heartType);

			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null is returned only if building the query throws, for example when the session is
		// missing. queryChartData itself never returns null.
		return null;
	}

	public void saveRecord(TbV3HeartRateModel model) {

		try {
			getDb().save(model);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the summed zone-time column as an int, or 0 when there is no database, no result, or
	 * an error. Week and month are resolved in the current year, while the year tag treats value
	 * as the year.
	 */
	public int sumTime(String tag, String value, HeartType heartType) {
		try {
			FinalDb finalDb = getDb();
			if (finalDb != null) {
				Session session = MelsaviaMyApplication.sharedInstance()
						.getSession();
				int currentYear = TimeUtil.getCalendarField(System.currentTimeMillis(), Calendar.YEAR);

				String timeColumn = "";

				if (heartType == HeartType.HEART_HAVE_OXYGEN) {
					timeColumn = "r1Time";
				} else if (heartType == HeartType.HEART_NO_OXYGEN) {
					timeColumn = "r2Time";
				} else if (heartType == HeartType.HEART_FAT_BURNING) {
					timeColumn = "r3Time";
				} else if (heartType == HeartType.HEART_EXERCISE) {
					timeColumn = "r4Time";
				} else if (heartType == HeartType.HEART_WARNING) {
					timeColumn = "r5Time";
				}

				String sql = "";

				if (tag.equals("TAG_DATE_DAY")) {
					// 今天只统计到当前小时结束为止的分钟数
					int currentMinuteCount = (TimeUtil.getCalendarField(System.currentTimeMillis(),
							Calendar.HOUR_OF_DAY) + 1) * 60;
					String currentDate = TimeUtil.formatDate(
							System.currentTimeMillis(), "yyyyMMdd");

					// value and today's date, both in yyyyMMdd form, are compared as integers. For
					// today, a time of 14:20 gives an hour field of 14, so only rows with
					// startTime at most (14+1)*60 = 900 are summed. Earlier days have no time
					// cutoff.
					if (CommonUtil.parseIntOr(currentDate, 0) == CommonUtil
							.parseIntOrZero(value)) {
						sql = "select sum(" + timeColumn
								+ ") as num from tb_v3_heart_rate_data"
								+ " where date=" + value
								+ " and bluetoothDeviceId='"
								+ session.getBluetoothDeviceId()
								+ "' and startTime<=" + currentMinuteCount + " and " + timeColumn + " not in(0)";
					} else {
						sql = "select sum(" + timeColumn
								+ ") as num from tb_v3_heart_rate_data"
								+ " where date=" + value
								+ " and bluetoothDeviceId='"
								+ session.getBluetoothDeviceId() + "' and " + timeColumn + " not in(0)";
					}
				} else if (tag.equals("TAG_DATE_WEEK")) {
					sql = "select sum(" + timeColumn
							+ ") as num from tb_v3_heart_rate_data"
							+ " where week=" + value + " and year="
							+ currentYear + " and bluetoothDeviceId='"
							+ session.getBluetoothDeviceId() + "' and " + timeColumn + " not in(0)";
				} else if (tag.equals("TAG_DATE_MONTH")) {
					sql = "select sum(" + timeColumn
							+ ") as num from tb_v3_heart_rate_data"
							+ " where month=" + value + " and year="
							+ currentYear + " and bluetoothDeviceId='"
							+ session.getBluetoothDeviceId() + "' and " + timeColumn + " not in(0)";
				} else if (tag.equals("TAG_DATE_YEAR")) {
					sql = "select sum(" + timeColumn
							+ ") as num from tb_v3_heart_rate_data"
							+ " where year=" + value
							+ " and bluetoothDeviceId='"
							+ session.getBluetoothDeviceId() + "' and " + timeColumn + " not in(0)";
				}

				DbModel dbModel = getDb().findDbModelBySQL(sql);

				// A missing result counts as 0, and a fractional sum is truncated toward zero.
				int totalTime = (int) (dbModel != null ? dbModel.getDouble("num") : 0);
				return totalTime;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public ArrayList<HashMap<String, Object>> queryMonthChart(String tag, String year, String month, HeartType heartType) {
		Session session = MelsaviaMyApplication.sharedInstance().getSession();

		try {
			// One row per date in the month, ordered by date, becomes one chart point per day.
			String sql = "SELECT * FROM tb_v3_heart_rate_data WHERE year=" + year + " AND month=" + month + " AND bluetoothDeviceId='" + session.getBluetoothDeviceId() + "'" + " GROUP BY date ORDER BY date";
			ArrayList<HashMap<String, Object>> list = queryChartData(tag, sql, heartType);

			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public void uploadPending() {
		// At most 100 rows whose reserved column is 0 are handed over per call, and null entries
		// are skipped.
		List<TbV3HeartRateModel> container = getDb().findAllByWhere(
				TbV3HeartRateModel.class, "reserved=0 limit 100");

		if (container != null && container.size() > 0) {
			for (TbV3HeartRateModel record : container) {
				if (record != null) {
					SyncManager2.getInstance().uploadHeartRate(record);
				}
			}
		}
	}

	public void updateRecord(TbV3HeartRateModel model) {
		try {
			// Overwrites the row with the model's id; failures are printed and swallowed.
			String whereSQL = "id=" + model.getId();
			getDb().update(model, whereSQL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ArrayList<HashMap<String, Object>> queryYearChart(String tag, String year, HeartType heartType) {
		Session session = MelsaviaMyApplication.sharedInstance().getSession();

		try {
			// Grouping by month yields up to one row per month of the year, each averaged over
			// that whole month by queryChartData.
			String sql = "SELECT * FROM tb_v3_heart_rate_data WHERE year=" + year + " AND bluetoothDeviceId='" + session.getBluetoothDeviceId() + "'" + " GROUP BY month ORDER BY month";
			ArrayList<HashMap<String, Object>> list = queryChartData(tag, sql, heartType);

			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
