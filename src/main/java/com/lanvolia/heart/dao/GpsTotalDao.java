/*
 * Keeps GPS workout summaries in the tb_v3_gps_total_data table through the FinalDb held by the
 * application singleton. Callers get the one shared instance from getInstance and use it to save a
 * summary, list summaries newest first, update one by id, or push unsent rows to SyncManager2. The
 * two list methods copy each row column by column into a TbV3GpsTotalModel. uploadPending pairs
 * each summary with its GPS points from GpsDao, matched by the summary's time range and id, before
 * handing both to the sync manager.
 */
package com.lanvolia.heart.dao;

import com.lanvolia.heart.model.TbV3GpsModel;
import com.lanvolia.heart.model.TbV3GpsTotalModel;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.SyncManager2;

import java.util.ArrayList;
import java.util.List;

import org.aiven.framework.controller.database.FinalDb;
import org.aiven.framework.controller.database.sqlite.DbModel;

public class GpsTotalDao {

	/**
	 * Created on the first getInstance call and reused after that, so every caller shares one DAO.
	 */
	private static GpsTotalDao dao;

	public static GpsTotalDao getInstance() {
		if (dao == null) {
			dao = new GpsTotalDao();
		}
		return dao;
	}

	/**
	 * Looked up on every call rather than cached, so each method uses whatever database the
	 * application holds at that moment.
	 */
	private FinalDb getDb() {
		return MelsaviaMyApplication.sharedInstance()
				.getFinalDb();
	}

	/**
	 * Returns -1 when the max(id) query gives back no row model.
	 */
	private int queryLastId() {
		int lastId = -1;

		String selectSQL = "select max(id) as lastId from tb_v3_gps_total_data";
		DbModel dbModel = getDb().findDbModelBySQL(selectSQL);

		if (dbModel != null) {
			lastId = dbModel.getInt("lastId");
		}

		return lastId;
	}

	/**
	 * The max(id) lookup must run after save so that the new row is counted. For example, if rows
	 * 1 to 7 exist and the new row gets id 8, the method returns 8. It returns -1 if there is no
	 * database or if saving throws.
	 */
	public int saveTotal(TbV3GpsTotalModel model) {
		int lastId = -1;
		try {
			if (getDb() != null) {
				getDb().save(model);

				lastId = queryLastId();
			}
		} catch (Exception ex) {
			ex.printStackTrace();

		}

		return lastId;
	}

	public List<TbV3GpsTotalModel> listBySportId(int sportId) {
		List<TbV3GpsTotalModel> records = new ArrayList<TbV3GpsTotalModel>();
		// Rows are ordered by start_time descending, so the newest workout comes first.
		String selectSQL = "select * from tb_v3_gps_total_data where sportId="
				+ sportId + " order by " + "start_time desc";
		List<DbModel> container = getDb().findDbModelListBySQL(selectSQL);

		for (DbModel dbModel : container) {
			TbV3GpsTotalModel model = new TbV3GpsTotalModel();

			model.setTotalSteps(dbModel.getDouble("totalSteps"));
			model.setTotalCalories(dbModel.getDouble("totalCalories"));
			model.setTotalTime(dbModel.getDouble("totalTime"));
			model.setTotalDistance(dbModel.getDouble("totalDistance"));

			model.setSportId(dbModel.getInt("sportId"));
			model.setYear(dbModel.getInt("year"));
			model.setMonth(dbModel.getInt("month"));
			model.setDay(dbModel.getInt("day"));
			model.setWeek(dbModel.getInt("week"));
			model.setStart_time(dbModel.getLong("start_time"));
			model.setEnd_time(dbModel.getLong("end_time"));

			// A failure reading avg_pace does not drop the row: the pace is set to 0.0 and the
			// rest of the row is still added.
			try {
				model.setAvg_pace(dbModel.getDouble("avg_pace"));
			} catch (Exception ex) {
				ex.printStackTrace();

				model.setAvg_pace(0.0d);
			}

			model.setAvg_speed(dbModel.getDouble("avg_speed"));
			model.setAvg_hr(dbModel.getDouble("avg_hr"));

			model.setDate(dbModel.getLong("date"));

			records.add(model);
		}

		return records;
	}

	/**
	 * Uses the same column mapping as listBySportId, but across every sportId.
	 */
	public List<TbV3GpsTotalModel> listAll() {
		List<TbV3GpsTotalModel> records = new ArrayList<TbV3GpsTotalModel>();
		String selectSQL = "select * from tb_v3_gps_total_data order by " + "start_time desc";
		List<DbModel> container = getDb().findDbModelListBySQL(selectSQL);

		for (DbModel dbModel : container) {
			TbV3GpsTotalModel model = new TbV3GpsTotalModel();

			model.setTotalSteps(dbModel.getDouble("totalSteps"));
			model.setTotalCalories(dbModel.getDouble("totalCalories"));
			model.setTotalTime(dbModel.getDouble("totalTime"));
			model.setTotalDistance(dbModel.getDouble("totalDistance"));

			model.setSportId(dbModel.getInt("sportId"));
			model.setYear(dbModel.getInt("year"));
			model.setMonth(dbModel.getInt("month"));
			model.setDay(dbModel.getInt("day"));
			model.setWeek(dbModel.getInt("week"));
			model.setStart_time(dbModel.getLong("start_time"));
			model.setEnd_time(dbModel.getLong("end_time"));

			try {
				model.setAvg_pace(dbModel.getDouble("avg_pace"));
			} catch (Exception ex) {
				ex.printStackTrace();

				model.setAvg_pace(0.0d);
			}

			model.setAvg_speed(dbModel.getDouble("avg_speed"));
			model.setAvg_hr(dbModel.getDouble("avg_hr"));

			model.setDate(dbModel.getLong("date"));

			records.add(model);
		}

		return records;
	}

	public void updateTotal(TbV3GpsTotalModel model) {
		try {
			// The row whose id equals the model's id is overwritten; errors are printed, not
			// rethrown.
			String whereSQL = "id=" + model.getId();
			getDb().update(model, whereSQL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void uploadPending() {
		// At most 100 rows whose reserved column is 0 are taken per call.
		List<TbV3GpsTotalModel> container = getDb().findAllByWhere(
				TbV3GpsTotalModel.class, "reserved=0 limit 100");
		if (container != null && container.size() > 0) {
			for (TbV3GpsTotalModel model : container) {
				// Only GPS points inside this summary's start and end time, and tied to its id,
				// are sent along with it.
				List<TbV3GpsModel> list = GpsDao.getInstance().findGpsRecords(
						model.getStart_time(), model.getEnd_time(), model.getId());

				SyncManager2.getInstance().uploadSportGps(list, model);
			}
		}
	}
}
