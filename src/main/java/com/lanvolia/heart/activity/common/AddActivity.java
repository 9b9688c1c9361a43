/*
 * Android screen for creating or editing one sport target and saving it. The sport type and the
 * target amount come back from SportTypeActivity and SportTypeNumAct through onActivityResult. The
 * reminder time comes from a time picker, and the repeat days come from seven checkboxes. Every
 * checkbox change and every picker result runs checkWeekRepeatValue, which rebuilds the weekRepeat
 * bitmask and the calorie goal shown on btnValue. On confirm, fillModel copies the fields into a
 * TbV3SportGroupModel. That model is updated or inserted through SportGroupManager, the per-day
 * target lists are broadcast through Facede, the alarms are reloaded, and the screen finishes.
 */
package com.lanvolia.heart.activity.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.alarm.AlarmScheduler;
import com.lanvolia.heart.dao.SportGroupManager;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3SportGroupModel;
import com.lanvolia.heart.util.ActivityRecorder;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.SportNewType;
import com.lanvolia.heart.util.TimeUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.zenkun.datetimepicker.time.RadialPickerLayout;
import com.zenkun.datetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * The layout comes from the ELayout annotation, and each EWidget field is bound to the view with
 * its id. That binding must have happened before initView calls setupViews, which dereferences
 * these fields.
 */
@ELayout(Layout = R.layout.activity_add)
public class AddActivity extends IWOWNBaseAct implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Request code for the sport type picker. onActivityResult uses it to read back a SportNewType
	 * under "key".
	 */
	public static final int JUMP_TO_SPORT_NEW_TYPE = 0x123;
	/**
	 * Request code for the amount picker. onActivityResult uses it to read back an int under
	 * "key".
	 */
	public static final int JUMP_TO_SPORT_NEW_TYPE_NUM = 0x124;

	@EWidget(id = R.id.goBack)
	private ImageView iv_goBack;
	
	@EWidget(id = R.id.title)
	private TextView tvTitle;
	
	@EWidget(id = R.id.layoutSportType)
	private RelativeLayout layoutSportType;
	
	@EWidget(id = R.id.tvSportTitle)
	private TextView tvSportTitle;
	
	@EWidget(id = R.id.ivSportType)
	private ImageView ivSportType;
	
	@EWidget(id = R.id.layoutSportTime)
	private RelativeLayout layoutSportTime;
	
	@EWidget(id = R.id.tvSportTimeValue)
	private TextView tvSportTimeValue;
	
	@EWidget(id = R.id.ivSportRemindRight)
	private CheckBox ivSportRemindRight;
	
	@EWidget(id = R.id.layoutRemind)
	private RelativeLayout layoutRemind;
	
	@EWidget(id = R.id.tvRemindTimeValue)
	private TextView tvRemindTimeValue;

	@EWidget(id = R.id.layoutMonday)
	private LinearLayout layoutMonday;

	@EWidget(id = R.id.btnMonday)
	private CheckBox btnMonday;

	@EWidget(id = R.id.layoutTuesday)
	private LinearLayout layoutTuesday;

	@EWidget(id = R.id.btnTuesday)
	private CheckBox btnTuesday;

	@EWidget(id = R.id.layoutWednesday)
	private LinearLayout layoutWednesday;

	@EWidget(id = R.id.btnWednesday)
	private CheckBox btnWednesday;

	@EWidget(id = R.id.layoutThursday)
	private LinearLayout layoutThursday;

	@EWidget(id = R.id.btnThursday)
	private CheckBox btnThursday;

	@EWidget(id = R.id.layoutFriday)
	private LinearLayout layoutFriday;

	@EWidget(id = R.id.btnFriday)
	private CheckBox btnFriday;

	@EWidget(id = R.id.layoutSaturday)
	private LinearLayout layoutSaturday;

	@EWidget(id = R.id.btnSaturday)
	private CheckBox btnSaturday;

	@EWidget(id = R.id.layoutSunday)
	private LinearLayout layoutSunday;

	@EWidget(id = R.id.btnSunday)
	private CheckBox btnSunday;

	@EWidget(id = R.id.btnSure)
	private Button btnSure;

	@EWidget(id = R.id.btnValue)
	private Button btnValue;

	/**
	 * hour and minute are the reminder time of day. They are stored on the model as hour * 60 +
	 * minute, so 7:30 becomes 450.
	 */
	int hour = 0;// 小时
	int minute = 0;// 分钟
	/**
	 * Bitmask of repeat days: Monday uses bit index 6, Tuesday 5, and so on down to Sunday at 0.
	 * checkWeekRepeatValue rebuilds it from the checkboxes.
	 */
	int weekRepeat = 0;// 重复

	private SportNewType sportType = null;
	/**
	 * Picks which amount the value row holds (steps, count or time). It is passed to
	 * SportTypeNumAct when the value row is tapped.
	 */
	private SportTypeNumAct.SportNumType numType = null;
	/**
	 * Read in setupViews from a per-device preference keyed by the Bluetooth device id. Every
	 * reminder time text is formatted with it.
	 */
	private boolean use24Hour;
	private Context context = this;
	
	/**
	 * Null while adding a new target. It is non-null while editing one passed in the intent or
	 * restored from saved state. The save methods branch on it to update or insert.
	 */
	private TbV3SportGroupModel groupModel = null;
	
	// When editing an existing target the sport type is locked; a walking target also keeps its days.
	private void showGuideOverlay() {
		if (groupModel == null) {
			return;
		}
		layoutSportType.setEnabled(false);
		// Only walking targets lock their days here. Other sport types keep their day rows
		// editable while editing.
		if (sportType != null && sportType == SportNewType.SPORT_TYPE_WALKING) {
			layoutMonday.setEnabled(false);
			btnMonday.setEnabled(false);
			layoutTuesday.setEnabled(false);
			btnTuesday.setEnabled(false);
			layoutWednesday.setEnabled(false);
			btnWednesday.setEnabled(false);
			layoutThursday.setEnabled(false);
			btnThursday.setEnabled(false);
			layoutFriday.setEnabled(false);
			btnFriday.setEnabled(false);
			layoutSaturday.setEnabled(false);
			btnSaturday.setEnabled(false);
			layoutSunday.setEnabled(false);
			btnSunday.setEnabled(false);
		}
	}
	
	/**
	 * Sends the current amount kind to the picker under "key". A null kind means no sport type has
	 * been chosen yet, so a toast is shown instead.
	 */
	private void openNumPicker(SportTypeNumAct.SportNumType _sportType) {
		if (_sportType != null) {
			Intent newIntent = new Intent(AddActivity.this, SportTypeNumAct.class);
			newIntent.putExtra("key", _sportType);
			startActivityForResult(newIntent, JUMP_TO_SPORT_NEW_TYPE_NUM);
		} else {
			showToast(R.string.please_choosen_sport_type);
		}
		
	}
	
	/**
	 * Fills the screen from a stored target. The sport category picks which stored amount is
	 * shown: steps for walking, count for sit-ups, pull-ups, push-ups and jump, duration for
	 * everything else. Nothing happens if the model or its sport type cannot be resolved.
	 */
	private void showModel(TbV3SportGroupModel _groupModel) {
		if (_groupModel != null) {
			sportType = CommonUtil.getSportTypeByValue(_groupModel.getSportType());
			if (sportType != null) {
				ivSportType.setImageResource(sportType.getSportRes());
				if (sportType == SportNewType.SPORT_TYPE_WALKING) {
					tvSportTitle.setText(R.string.tv_sport_step);
					numType = SportTypeNumAct.SportNumType.SPORT_NUM_STEPS;
					tvSportTimeValue.setText(CommonUtil.orDefault(String.valueOf(_groupModel.getSportSteps()), "0"));
				} else if (sportType == SportNewType.SPORT_TYPE_SITUP
						|| sportType == SportNewType.SPORT_TYPE_PULLUP
						|| sportType == SportNewType.SPORT_TYPE_PUSHUP
						|| sportType == SportNewType.SPORT_TYPE_JUMP){
					tvSportTitle.setText(R.string.tv_sport_count);
					numType = SportTypeNumAct.SportNumType.SPORT_NUM_COUNT;
					tvSportTimeValue.setText(CommonUtil.orDefault(String.valueOf(_groupModel.getCount()), "0"));
				} else {
					tvSportTitle.setText(R.string.tv_sport_time);
					numType = SportTypeNumAct.SportNumType.SPORT_NUM_TIME;
					tvSportTimeValue.setText(CommonUtil.orDefault(String.valueOf(_groupModel.getDuration()), "0"));
				}
				// A clock switch value of 1 means the reminder is on. Any other value hides the
				// time row.
				if (_groupModel.getClockSwitch() == 1) {
					tvRemindTimeValue.setVisibility(View.VISIBLE);
				    ivSportRemindRight.setChecked(true);
				} else {
					tvRemindTimeValue.setVisibility(View.GONE);
					ivSportRemindRight.setChecked(false);
				}
				int clockTime = _groupModel.getClockTime();
				Log.d("8888", "initOtherModel: " + _groupModel);
				String timeText = TimeUtil.formatClockTime(clockTime, use24Hour);
				tvRemindTimeValue.setText(timeText);
				weekRepeat = _groupModel.getWeekRepeat();
				// setWeekChecks only ever checks boxes. Each setChecked fires onCheckedChanged, so
				// weekRepeat and btnValue are recomputed here before the stored calorie goal
				// overwrites them on the next lines.
				setWeekChecks(weekRepeat);
				btnValue.setText(getString(R.string.calerie, "" + _groupModel.getGoalCalorie()));
				// The tag holds the goal as a Double because fillModel casts the tag back to
				// Double.
				btnValue.setTag(Double.valueOf(_groupModel.getGoalCalorie()));// 目标卡路里
			}
		}
	}

	/**
	 * Called after a new sport type is picked. It sets the matching label and amount kind, then
	 * empties the value text so an amount from the old type is not reused.
	 */
	private void updateSportType(SportNewType _sportType) {
		if (_sportType == null) return;
		SportTypeNumAct.SportNumType _numType = null;
		if (_sportType == SportNewType.SPORT_TYPE_WALKING) {
			tvSportTitle.setText(R.string.tv_sport_step);
			_numType = SportTypeNumAct.SportNumType.SPORT_NUM_STEPS;
		} else if (_sportType == SportNewType.SPORT_TYPE_SITUP
				|| _sportType == SportNewType.SPORT_TYPE_PULLUP
				|| _sportType == SportNewType.SPORT_TYPE_PUSHUP
				|| _sportType == SportNewType.SPORT_TYPE_JUMP){
			tvSportTitle.setText(R.string.tv_sport_count);
			_numType = SportTypeNumAct.SportNumType.SPORT_NUM_COUNT;
		} else {
			tvSportTitle.setText(R.string.tv_sport_time);
			_numType = SportTypeNumAct.SportNumType.SPORT_NUM_TIME;
		}
		numType = _numType;
		ivSportType.setImageResource(_sportType.getSportRes());
		tvSportTimeValue.setText("");
	}
	
	/**
	 * 获取数据模型
	 */
	private TbV3SportGroupModel fillModel(TbV3SportGroupModel _groupModel){
		// Copies the screen state onto the given model and returns the same instance. Any
		// exception, such as a null sportType at getSportValue, is printed, and the model is
		// returned only partly filled.
		try {
			_groupModel.setClockSwitch(ivSportRemindRight.isChecked()? 1 : 0);
			// Example: 21:05 is stored as 21 * 60 + 5 = 1265.
			_groupModel.setClockTime(hour * 60 + minute);// 闹钟时间设置
			if (btnValue.getTag() != null) {
				_groupModel.setGoalCalorie((Double)btnValue.getTag());// 目标卡路里
			} else {
				_groupModel.setGoalCalorie(0.0d);
			}
			if (sportType != null) {
				// The same per-day goal goes on every weekday: the sport's energy times the
				// entered amount, truncated to int. If the energy were 0.5 and the amount 30, each
				// day would get 15.0. Unparsable text counts as 0.
				double goalCal = (int) (sportType.getEnergy()
						* CommonUtil.parseIntOr(tvSportTimeValue.getText().toString(), 0));
				_groupModel.setMonGoalCal(goalCal);// 星期一消耗的卡路里
				_groupModel.setTueGoalCal(goalCal);// 星期二消耗的卡路里
				_groupModel.setWedGoalCal(goalCal);// 星期三消耗的卡路里
				_groupModel.setThurGoalCal(goalCal);// 星期四消耗的卡路里
				_groupModel.setFriGoalCal(goalCal);// 星期五消耗的卡路里
				_groupModel.setSatGoalCal(goalCal);// 星期六消耗的卡路里
				_groupModel.setSunGoalCal(goalCal);// 星期日消耗的卡路里
			} else {
				_groupModel.setMonGoalCal(0.0d);// 星期一消耗的卡路里
				_groupModel.setTueGoalCal(0.0d);// 星期二消耗的卡路里
				_groupModel.setWedGoalCal(0.0d);// 星期三消耗的卡路里
				_groupModel.setThurGoalCal(0.0d);// 星期四消耗的卡路里
				_groupModel.setFriGoalCal(0.0d);// 星期五消耗的卡路里
				_groupModel.setSatGoalCal(0.0d);// 星期六消耗的卡路里
				_groupModel.setSunGoalCal(0.0d);// 星期日消耗的卡路里
			}
			// The owner fields come from the current application session, so the stored target
			// belongs to that user and that Bluetooth device.
			Session session = MelsaviaMyApplication.sharedInstance().getSession();
			_groupModel.setUid(String.valueOf(session.getUid()));
			_groupModel.setBluetoothDeviceId(session.getBluetoothDeviceId());
			_groupModel.setSportType(sportType.getSportValue());
			_groupModel.setWeekRepeat(weekRepeat);
			// The one entered value goes into exactly one of steps, count or duration, chosen by
			// sport category. The other two are zeroed.
			if (sportType == SportNewType.SPORT_TYPE_WALKING) {
				_groupModel.setDuration(0);
				_groupModel.setCount(0);
				_groupModel.setSportSteps(CommonUtil.parseIntOr(tvSportTimeValue.getText().toString(), 0));
			} else {
				if (sportType == SportNewType.SPORT_TYPE_SITUP
						|| sportType == SportNewType.SPORT_TYPE_PULLUP
						|| sportType == SportNewType.SPORT_TYPE_PUSHUP
						|| sportType == SportNewType.SPORT_TYPE_JUMP){
					_groupModel.setDuration(0);
					_groupModel.setCount(CommonUtil.parseIntOr(tvSportTimeValue.getText().toString(), 0));
				} else {
					_groupModel.setDuration(CommonUtil.parseIntOr(tvSportTimeValue.getText().toString(), 0));
					_groupModel.setCount(0);
				}
				_groupModel.setSportSteps(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return _groupModel;
	}

	/**
	 * Wires the listeners and sets the starting reminder time. It ends by calling showModel, so
	 * that edited targets overwrite the default labels set here.
	 */
	private void setupViews() {
		int flag = getIntent().getIntExtra("flag", 0);
		Session session = MelsaviaMyApplication.sharedInstance().getSession();
		// The empty string stands in when the session has no device id.
		use24Hour = PreferenceUtil.getBoolean2(MelsaviaMyApplication
				.sharedInstance(), CommonUtil.orDefault(session.getBluetoothDeviceId(), ""), "target_hour");
		showGuideOverlay();
		layoutSportType.setOnClickListener(this);
		layoutRemind.setOnClickListener(this);
		layoutSportTime.setOnClickListener(this);
		iv_goBack.setOnClickListener(this);

		tvTitle.setText(R.string.tv_add_activity);// 设置标题
		tvSportTitle.setText(R.string.tv_sport_step);
		ivSportRemindRight.setOnCheckedChangeListener( this );
		btnMonday.setOnCheckedChangeListener(this);
		btnTuesday.setOnCheckedChangeListener(this);
		btnWednesday.setOnCheckedChangeListener(this);
		btnThursday.setOnCheckedChangeListener(this);
		btnFriday.setOnCheckedChangeListener(this);
		btnSaturday.setOnCheckedChangeListener(this);
		btnSunday.setOnCheckedChangeListener(this);
		btnSure.setOnClickListener(this);
		// With flag 1 the reminder starts from the edited model's clock time, so 450 gives 7 and
		// 30. Otherwise it starts from the current time of day.
		if (flag == 1) {
			hour = groupModel.getClockTime() / 60;// 小时
			minute = groupModel.getClockTime() % 60;// 分钟
		} else {
			hour = TimeUtil.getTimeField(System.currentTimeMillis(), Calendar.HOUR_OF_DAY);
			minute = TimeUtil.getTimeField(System.currentTimeMillis(), Calendar.MINUTE);
		}
		// Each day row toggles its checkbox. Checking is refused with a toast when
		// SportGroupManager reports true for that day's bit index (6 for Monday down to 0 for
		// Sunday). Unchecking is always allowed.
		layoutMonday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				if (!btnMonday.isChecked()) {
					if (!SportGroupManager.getInstance().hasAtLeastFiveGroupsOnDay(6)) {
						btnMonday.setChecked(true);
					} else {
						showToast(R.string.day_max_targets);
						btnMonday.setChecked(false);
					}
				} else {
					btnMonday.setChecked(false);
				}
            }
        });
		layoutTuesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				if (!btnTuesday.isChecked()) {
					if (!SportGroupManager.getInstance().hasAtLeastFiveGroupsOnDay(5)) {
						btnTuesday.setChecked(true);
					} else {
						showToast(R.string.day_max_targets);
						btnTuesday.setChecked(false);
					}
				} else {
					btnTuesday.setChecked(false);
				}
            }
        });
		layoutWednesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				if (!btnWednesday.isChecked()) {
					if (!SportGroupManager.getInstance().hasAtLeastFiveGroupsOnDay(4)) {
						btnWednesday.setChecked(true);
					} else {
						showToast(R.string.day_max_targets);
						btnWednesday.setChecked(false);
					}
				} else {
					btnWednesday.setChecked(false);
				}
            }
        });
		layoutThursday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				if (!btnThursday.isChecked()) {
					if (!SportGroupManager.getInstance().hasAtLeastFiveGroupsOnDay(3)) {
						btnThursday.setChecked(true);
					} else {
						showToast(R.string.day_max_targets);
						btnThursday.setChecked(false);
					}
				} else {
					btnThursday.setChecked(false);
				}
            }
        });
		layoutFriday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				if (!btnFriday.isChecked()) {
					if (!SportGroupManager.getInstance().hasAtLeastFiveGroupsOnDay(2)) {
						btnFriday.setChecked(true);
					} else {
						showToast(R.string.day_max_targets);
						btnFriday.setChecked(false);
					}
				} else {
					btnFriday.setChecked(false);
				}
            }
        });
		layoutSaturday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				if (!btnSaturday.isChecked()) {
					if (!SportGroupManager.getInstance().hasAtLeastFiveGroupsOnDay(1)) {
						btnSaturday.setChecked(true);
					} else {
						showToast(R.string.day_max_targets);
						btnSaturday.setChecked(false);
					}
				} else {
					btnSaturday.setChecked(false);
				}
            }
        });
		layoutSunday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				if (!btnSunday.isChecked()) {
					if (!SportGroupManager.getInstance().hasAtLeastFiveGroupsOnDay(0)) {
						btnSunday.setChecked(true);
					} else {
						showToast(R.string.day_max_targets);
						btnSunday.setChecked(false);
					}
				} else {
					btnSunday.setChecked(false);
				}
            }
        });
		showModel(groupModel);
	}

	/**
	 * Maps bit index 6 to Monday down to 0 to Sunday, the same order checkWeekRepeatValue uses to
	 * write the mask. With only bits 6 and 0 set, just Monday and Sunday get checked.
	 */
	private void setWeekChecks(final int _weekRepeat) {
		if (CommonUtil.isBitSet(6, _weekRepeat) ) {
			btnMonday.setChecked(true);
		}
		if (CommonUtil.isBitSet(5, _weekRepeat) ) {
			btnTuesday.setChecked(true);
		}
		if (CommonUtil.isBitSet(4, _weekRepeat) ) {
			btnWednesday.setChecked(true);
		}
		if (CommonUtil.isBitSet(3, _weekRepeat) ) {
			btnThursday.setChecked(true);
		}
		if (CommonUtil.isBitSet(2, _weekRepeat) ) {
			btnFriday.setChecked(true);
		}
		if (CommonUtil.isBitSet(1, _weekRepeat) ) {
			btnSaturday.setChecked(true);
		}
		if (CommonUtil.isBitSet(0, _weekRepeat) ) {
			btnSunday.setChecked(true);
		}
	}

	/**
	 * The result arrives in onActivityResult under JUMP_TO_SPORT_NEW_TYPE.
	 */
	private void openSportTypePicker() {
		
		Intent newIntent = new Intent(AddActivity.this, SportTypeActivity.class);
		startActivityForResult(newIntent, JUMP_TO_SPORT_NEW_TYPE);
	}
	
	/**
	 * 显示时间选择器
	 */
	private void showTimePicker(){
		// The dialog opens at the current hour and minute. Its callback formats the picked time
		// for the reminder row and stores it back into the fields.
		TimePickerDialog dialog = TimePickerDialog
				.newInstance(new TimePickerDialog.OnTimeSetListener() {


					@Override
					public void onTimeSet(RadialPickerLayout view, int hourOfDay,
							int minute) {
						int time = hourOfDay * 60 + minute;
						String timeText = TimeUtil.formatClockTime(time, use24Hour);
						tvRemindTimeValue.setText(timeText);
						AddActivity.this.hour = hourOfDay;
						AddActivity.this.minute = minute;
					}
				}, hour, minute, use24Hour);
		// These writes store the time as it was before the user picks, because the callback has
		// not run yet.
		PrefsUtil.putInt2(getBaseContext(), "hour", hour);
		PrefsUtil.putInt2(getBaseContext(), "minute", minute);
		dialog.show(getSupportFragmentManager(), "pickerDialog");
	}

	/**
	 * 保存信息
	 * 重复数据提交
	 */
	private void saveSportGroup(){
		// Saves the target and then publishes it. An edit updates the row by id, and a walking
		// edit also copies its step target into the session. A new target is refused with a toast
		// when its sport type already exists. groupModel is then reset to null, so the next tap is
		// tried as an insert again.
		try {
			if (groupModel != null) {
				groupModel = fillModel(groupModel);
				SportGroupManager.getInstance().updateById(groupModel.getId(), groupModel);
				Session session = MelsaviaMyApplication.sharedInstance().getSession();
				if (sportType == SportNewType.SPORT_TYPE_WALKING) {
					session.setTargetSteps(groupModel.getSportSteps());
					MelsaviaMyApplication.sharedInstance().setSession(session);
				}
			} else {
				groupModel = new TbV3SportGroupModel();
				groupModel = fillModel(groupModel);
				if (SportGroupManager.getInstance().existsSportType(groupModel.getSportType())) {
					showToast(R.string.not_insert_sport_type);
					groupModel = null;
					return;
				}
				SportGroupManager.getInstance().save(groupModel);
			}
			// For each entry from listSetBits on the saved mask, the params map gets the key
			// String.valueOf(weekday) and the value of that day's target list for this user and
			// device.
			Session session = MelsaviaMyApplication.sharedInstance().getSession();
			HashMap params = new HashMap();
			ArrayList<Integer> weekRepeats = CommonUtil.listSetBits(groupModel.getWeekRepeat());
			for (int i = 0; weekRepeats != null && i < weekRepeats.size(); i ++) {
				int weekday = weekRepeats.get(i);
				List<TbV3SportGroupModel> listTarget = SportGroupManager.
						getInstance().listByDeviceAndDay(String.valueOf(session.getUid()),
								session.getBluetoothDeviceId(), weekday);
				params.put(String.valueOf(weekday), listTarget);
			}
			// The per-day map is broadcast under the command name and code shown. alarms are then
			// reloaded, so they reflect the saved target before the screen closes.
			Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 0x00100035, params));
			AlarmScheduler.getInstance().loadAlarms(this);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same save, publish and alarm reload as saveSportGroup. onClick chooses this one when no
	 * reminder time is set.
	 */
	private void saveSportGroupOnly(){
		try {
			if (groupModel != null) {
				groupModel = fillModel(groupModel);
				groupModel.getClockSwitch();
				SportGroupManager.getInstance().updateById(groupModel.getId(), groupModel);
				Session session = MelsaviaMyApplication.sharedInstance().getSession();
				if (sportType == SportNewType.SPORT_TYPE_WALKING) {
					session.setTargetSteps(groupModel.getSportSteps());
					MelsaviaMyApplication.sharedInstance().setSession(session);
				}
			} else {
				groupModel = new TbV3SportGroupModel();
				groupModel = fillModel(groupModel);
				if (SportGroupManager.getInstance().existsSportType(groupModel.getSportType())) {
					showToast(R.string.not_insert_sport_type);
					groupModel = null;
					return;
				}
				SportGroupManager.getInstance().save(groupModel);
			}
			Session session = MelsaviaMyApplication.sharedInstance().getSession();
			HashMap params = new HashMap();
			ArrayList<Integer> weekRepeats = CommonUtil.listSetBits(groupModel.getWeekRepeat());
			for (int i = 0; weekRepeats != null && i < weekRepeats.size(); i ++) {
				int weekday = weekRepeats.get(i);
				List<TbV3SportGroupModel> listTarget = SportGroupManager.
						getInstance().listByDeviceAndDay(String.valueOf(session.getUid()),
								session.getBluetoothDeviceId(), weekday);
				params.put(String.valueOf(weekday), listTarget);
			}
			Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 0x00100035, params));
			AlarmScheduler.getInstance().loadAlarms(this);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Demands a sport type, a non-empty amount and at least one repeat day, showing the first
     * failure as a toast.
     */
    private boolean validateInput(){
		if (sportType == null) {
			showToast(R.string.please_choosen_sport_type);
			return false;
		}
		if (CommonUtil.isNullOrEmpty(tvSportTimeValue.getText().toString())) {
			showToast(R.string.please_choosen_type_value);
			return false;
		}
		// weekRepeat changes only in checkWeekRepeatValue, which returns early while the amount is
		// empty. Days ticked before an amount is entered are counted once the amount picker result
		// triggers that method.
		if (weekRepeat == 0) {
			showToast(R.string.please_setting_repeat_date);
			return false;
		}
		return true;
    }

	/**
	 * True only when the reminder checkbox is on and a reminder time text is present.
	 */
	private boolean hasReminderTime() {
    	if (!ivSportRemindRight.isChecked()) return false;
		return !CommonUtil.isNullOrEmpty(tvRemindTimeValue.getText().toString());
	}

	/**
	 * checkbox改变时改变内容
	 */
	public void checkWeekRepeatValue() {
		// The reminder row's visibility is updated before the early return, so toggling the
		// reminder works even with no amount or sport type yet.
		if (ivSportRemindRight.isChecked()) {
			tvRemindTimeValue.setVisibility(View.VISIBLE);
		} else {
			tvRemindTimeValue.setVisibility(View.INVISIBLE);
		}
		String energyStr = tvSportTimeValue.getText().toString();
		if (CommonUtil.isNullOrEmpty(energyStr)
				|| sportType == null) return;
		// Per-day energy is truncated to int before being multiplied by the number of checked
		// days.
		int energy = (int) (sportType.getEnergy()
				* CommonUtil.parseIntOr(energyStr, 0));
		int count = 0;
		// Each day sets or clears its own bit, so the mask always mirrors the checkboxes, and
		// count tracks how many are checked.
		if (btnMonday.isChecked()) {
			weekRepeat = CommonUtil.setBit(6, weekRepeat);
			count += 1;
		} else {
			weekRepeat = CommonUtil.clearBit(6, weekRepeat);
		}
		if (btnTuesday.isChecked()) {
			weekRepeat = CommonUtil.setBit(5, weekRepeat);
			count += 1;
		} else {
			weekRepeat = CommonUtil.clearBit(5, weekRepeat);
		}
		if (btnWednesday.isChecked()) {
			weekRepeat = CommonUtil.setBit(4, weekRepeat);
			count += 1;
		} else {
			weekRepeat = CommonUtil.clearBit(4, weekRepeat);
		}
		if (btnThursday.isChecked()) {
			weekRepeat = CommonUtil.setBit(3, weekRepeat);
			count += 1;
		} else {
			weekRepeat = CommonUtil.clearBit(3, weekRepeat);
		}
		if (btnFriday.isChecked()) {
			weekRepeat = CommonUtil.setBit(2, weekRepeat);
			count += 1;
		} else {
			weekRepeat = CommonUtil.clearBit(2, weekRepeat);
		}
		if (btnSaturday.isChecked()) {
			weekRepeat = CommonUtil.setBit(1, weekRepeat);
			count += 1;
		} else {
			weekRepeat = CommonUtil.clearBit(1, weekRepeat);
		}
		if (btnSunday.isChecked()) {
			weekRepeat = CommonUtil.setBit(0, weekRepeat);
			count += 1;
		} else {
			weekRepeat = CommonUtil.clearBit(0, weekRepeat);
		}
		// Example: a per-day energy of 15 with three days checked gives 45. That is shown on
		// btnValue and stored as its Double tag, which fillModel saves as the goal calorie.
		energy = energy * count;
		btnValue.setText(getString(R.string.calerie, "" + energy));// 重新设置卡路里值
		btnValue.setTag(Double.valueOf(energy));
	}

	@Override
	public void handNotification(INotification notification) {

	}

	/**
	 * Saved state takes priority: it restores the sport type, mask, amount kind and model.
	 * Otherwise an edited model comes from the "mGroupModel" intent extra, and its mask and sport
	 * type are read from it.
	 */
	@Override
	public void initView(View view, Bundle pSavedInstanceState) {

		if (pSavedInstanceState != null) {
			sportType = (SportNewType) pSavedInstanceState.getSerializable("key");
			weekRepeat = pSavedInstanceState.getInt("weekRepeat");
			numType = (SportTypeNumAct.SportNumType)pSavedInstanceState.
					getSerializable("numType");
			groupModel = (TbV3SportGroupModel) pSavedInstanceState.
					getSerializable("mGroupModel");
		} else {
			groupModel = (TbV3SportGroupModel) getIntent().
					getSerializableExtra("mGroupModel");
			if (groupModel != null) {
				weekRepeat = groupModel.getWeekRepeat();
				sportType = CommonUtil.getSportTypeByValue(groupModel.getSportType());
			}
		}
		setupViews();
		// setupViews has already reset hour and minute, so the saved values are applied afterwards
		// and the reminder text is reformatted from them.
		if (pSavedInstanceState != null && pSavedInstanceState.containsKey("hour")) {
			hour = pSavedInstanceState.getInt("hour");
			minute = pSavedInstanceState.getInt("minute");
			tvRemindTimeValue.setText(TimeUtil.formatClockTime(hour * 60 + minute, use24Hour));
		}

	}

	@Override
	public String[] listNotificationInterests() {

		return new String[0];
	}

	/**
	 * Only RESULT_OK results with data are handled. An unknown request code returns before
	 * checkWeekRepeatValue.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null) {
			return;
		}
		switch (resultCode) {
			case Activity.RESULT_OK:
				switch (requestCode) {
					case JUMP_TO_SPORT_NEW_TYPE:
						SportNewType sportType = (SportNewType)data.getSerializableExtra
								("key");
						this.sportType = sportType;
						// A new sport type resets the mask, clears the reminder text and unchecks
						// every day. Each uncheck fires onCheckedChanged, and updateSportType then
						// empties the amount.
						this.weekRepeat = 0;
						tvRemindTimeValue.setText("");
						updateCheckBoxState();
						updateSportType(this.sportType);
						break;
					case JUMP_TO_SPORT_NEW_TYPE_NUM:
						// 0 is used when the picker returns no amount.
						int num = data.getIntExtra("key", 0);
						tvSportTimeValue.setText(String.valueOf(num));
						break;
					default:
						return;
				}
				// Recomputes the mask and calorie goal from the new sport type or amount.
				checkWeekRepeatValue();
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean bln) {
		checkWeekRepeatValue();
	}

	/**
	 * Dispatches taps on the back button, the three picker rows and the confirm button by view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.goBack:
				finish();
				break;
			case R.id.layoutSportType:
				openSportTypePicker();
				break;
			case R.id.layoutSportTime:
				openNumPicker(numType);
				break;
			case R.id.layoutRemind:
				showTimePicker();
				break;
			case R.id.btnSure:

				// With valid input, a set reminder time goes through saveSportGroup. Without one,
				// saveSportGroupOnly runs and then finish is called.
				if (validateInput()) {
					if (this.hasReminderTime()) {
						saveSportGroup();
					} else {
						saveSportGroupOnly();
						this.finish();
					}
				} else if (validateInput()) {
					saveSportGroupOnly();
					this.finish();
				}
				// The activity is recorded on every confirm tap, whether or not input validation
				// passed.
				ActivityRecorder activityRecorder = new ActivityRecorder();
				activityRecorder.recordActivity(context, activityRecorder.actCode5);
				break;
			default:
				break;
		}
	}

	/**
	 * Each key here is read back in initView. The sport type, amount kind and model are written
	 * only when they are non-null.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (sportType != null) {
			outState.putSerializable("key", sportType);
		}
		if (numType != null) {
			outState.putSerializable("numType", numType);
		}
		if (groupModel != null) {
			outState.putSerializable("mGroupModel", groupModel);
		}
		// hour and minute are saved and put back in initView after setupViews has set them.
		outState.putInt("hour", hour);
		outState.putInt("minute", minute);
		// Restored in initView before setupViews runs. showModel can recompute it from the
		// checkboxes through onCheckedChanged.
		outState.putInt("weekRepeat", weekRepeat);
	}

	/**
	 * Unchecks all seven days. Each change runs checkWeekRepeatValue through onCheckedChanged.
	 */
	public void updateCheckBoxState() {
		btnMonday.setChecked(false);
		btnTuesday.setChecked(false);
		btnWednesday.setChecked(false);
		btnThursday.setChecked(false);
		btnFriday.setChecked(false);
		btnSaturday.setChecked(false);
		btnSunday.setChecked(false);
	}
}
