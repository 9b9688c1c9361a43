/*
 * Drives the home screen: a day navigator over a yyyyMMdd date key, three tabs that swap child
 * fragments in one container, and a sync status bar. User clicks go through onClick to date
 * stepping, tab switching, detail screens or a refresh. Framework notifications arrive in
 * handNotification and are dispatched by type to date restore, sync progress or heart tab
 * visibility. Two pieces of state are shared. currentTime is the selected day, and the day buttons
 * and a date response all end in loadDefaultDate, which clamps it to today and sends it on.
 * mBootomFragmentTag picks the shown child, the detail activity and the refresh broadcast's extra.
 */
package com.lanvolia.heart.fragment.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.DetailHeartAct;
import com.lanvolia.heart.activity.common.DetailSportAct;
import com.lanvolia.heart.activity.common.IWOWNBaseFragment;
import com.lanvolia.heart.activity.common.SleepStatusAct;
import com.lanvolia.heart.fragment.main.home.DailySleepStatusFragment;
import com.lanvolia.heart.fragment.main.home.HomeBottomHeartFragment;
import com.lanvolia.heart.fragment.main.home.HomeBottomSportFragment;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.ActivityRecorder;
import com.lanvolia.heart.util.CommonUtil;

import java.util.HashMap;
import java.util.Map;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * initView uses the EWidget fields without looking them up, so each must already be bound to the
 * view with its id before initView runs.
 */
@ELayout(Layout = R.layout.fragment_home)
public class HomeFragment extends IWOWNBaseFragment implements View.OnClickListener {
    @EWidget(id = R.id.refresh_data)
    private ImageView mIvRefresh;
    @EWidget(id = R.id.preButton)
    private ImageView mIvPre;
    @EWidget(id = R.id.nextButton)
    private ImageView mIvNext;
    @EWidget(id = R.id.ivRight)
    private ImageView mIvRight;

    @EWidget(id = R.id.title)
    private TextView mTvDate;
    @EWidget(id = R.id.rbSportRadioButton)
    private RadioButton mRbSport;
    @EWidget(id = R.id.rbSleepRadioButton)
    private RadioButton mRbSleep;
    @EWidget(id = R.id.rbHeartRadioButton)
    private RadioButton mRbHeart;
    /**
     * Shown only while a sync progress notification reports value true; hidden when one reports
     * false.
     */
    @EWidget(id = R.id.sync_bar)
    private LinearLayout mLlSyncBar;
    @EWidget(id = R.id.sync_data)
    private TextView mTvSyncData;

    private HomeBottomSportFragment mHomeBottomSportFragment;
    private DailySleepStatusFragment mDailySleepStatusFragment;
    private HomeBottomHeartFragment mHomeBottomHeartFragment;

    /**
     * Holds one of the three TAG_BOTTOM_ strings and starts on sport. onSaveInstanceState stores
     * it under "key", initView restores it from there, and handleDateResponse can overwrite it.
     */
    private String mBootomFragmentTag = "TAG_BOTTOM_SPORT";
    /**
     * Selected day as yyyyMMdd digits. Empty means unset, and loadDefaultDate replaces it with
     * today.
     */
    public String currentTime = "";


    /**
     * Parses today as an int (0 if it can't be parsed) and fills an empty currentTime with today.
     * It then clamps the day before setting the title and sending the request, so neither ever
     * shows a day after today.
     */
    private void loadDefaultDate() {
        String str = DateUtils.formatTime(System.currentTimeMillis(), "yyyyMMdd");
        int currentsyncday = CommonUtil.parseIntOr(str, 0);
        if (CommonUtil.isEmpty(currentTime)) {
            currentTime = String.valueOf(currentsyncday);
        }
        //Display the current date to prohibit the user from viewing the distant future
        if (CommonUtil.parseIntOrZero(currentTime) >= currentsyncday) {
            currentTime = String.valueOf(currentsyncday);
            mIvNext.setVisibility(View.GONE);
        } else {
            mIvNext.setVisibility(View.VISIBLE);
        }
        // The ivRight handler parses this title text back into a day value, so toTitleDate and
        // fromTitleDate must stay inverse to each other.
        mTvDate.setText(DateUtils.toTitleDate(DateUtils.formatDay(currentTime)));

        sendDateRequest(currentTime);

    }

    /**
     * Packs the day under data_value together with a fixed YEAR entry and sends it on
     * CMD_PROJECT_PUBLIC with this fragment's mediatorName. loadDefaultDate calls this each time
     * it runs.
     */
    public void sendDateRequest(String date) {
        HashMap<String, String> maps = new HashMap<>();
        maps.put("data_value", date);
        maps.put("YEAR", "2017");
        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048637, maps));
    }

    /**
     * Expects a HashMap payload with data_value and an optional key; any other payload type
     * throws, and handNotification catches it. The tab is switched only when key is present. The
     * date is then run through loadDefaultDate, so an empty value becomes today and a future one
     * is clamped.
     */
    public void handleDateResponse(INotification notification) {
        HashMap<String, String> maps = (HashMap<String, String>) notification.getObj();
        currentTime = maps.get("data_value");
        mBootomFragmentTag = maps.get("key");
        if (mBootomFragmentTag != null) {
            showBottomFragment(mBootomFragmentTag);
        }

        loadDefaultDate();
    }


    /**
     * Reads a map payload whose Boolean value decides show or hide. When it is true, it also reads
     * an Integer progress, a String date and an int type. A missing or wrongly typed entry throws,
     * handNotification swallows the exception, and the bar keeps its last state.
     */
    private void showSyncProgress(INotification notification) {
        if (notification == null) {
            return;
        }
        Object obj = (Map) notification.getObj();
        if ((obj == null) || (!(obj instanceof Map))) {
            return;
        }
        boolean isSyncing = ((Boolean) ((Map) obj).get("value")).booleanValue();
        if (isSyncing) {
            int i = ((Integer) ((Map) obj).get("progress")).intValue();
            String date = (String) ((Map) obj).get("date");
            int type = (int)((Map) obj).get("type");

            mLlSyncBar.setVisibility(View.VISIBLE);


            // The type picks the label. 0x61 shows the formatted day plus sync_health_data, and
            // 0x62 shows the day plus sync_gps_data. Any other type shows sync_ecg_data with no
            // day. For example, type 0x62 with progress 40 gives the formatted day, the GPS label,
            // then " 40% ".
            if (type == 0x61){
                mTvSyncData.setText(DateUtils.formatDay(date)+getResources().getString(R.string.sync_health_data)+ " " + i + "% ");
            }else if (type == 0x62)
            {
                mTvSyncData.setText(DateUtils.formatDay(date)+getResources().getString(R.string.sync_gps_data)+ " " + i + "% ");
            } else
            {
                mTvSyncData.setText(getResources().getString(R.string.sync_ecg_data) + " " + i + "% ");
            }
        } else {
              mLlSyncBar.setVisibility(View.GONE);

        }
    }

    private void reloadData() {
        requestDataSync();
    }

    /**
     * Going back a day always leaves a later day to return to, so the next button is shown before
     * loadDefaultDate runs its own check.
     */
    private void previousDay() {
        currentTime = DateUtils.getPreviousDay(currentTime, "yyyyMMdd");
        mIvNext.setVisibility(View.VISIBLE);
        loadDefaultDate();
    }

    /**
     * Runs in a single transaction. On first use it creates the tag's child with arguments
     * tempDate=currentTime and key=tag, then adds it to bottomLayout under the tag. It shows that
     * child and hides the others, so children keep their state across tab changes. tempDate
     * reaches a child only when it is created. An unknown or null tag commits an empty transaction
     * and leaves the current visibility as it was.
     */
    private void showBottomFragment(String tag) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("tempDate", currentTime);
        // add, show the selected page, hide the others
        if ("TAG_BOTTOM_SPORT".equals(tag)) {
            if (mHomeBottomSportFragment == null) {
                mHomeBottomSportFragment = new HomeBottomSportFragment();
                bundle.putString("key", "TAG_BOTTOM_SPORT");
                mHomeBottomSportFragment.setArguments(bundle);
                transaction.add(R.id.bottomLayout, mHomeBottomSportFragment, "TAG_BOTTOM_SPORT");
            }
            transaction.show(mHomeBottomSportFragment);
            // Only children attached to this child manager are hidden; hiding one that was never
            // added would fail.
            if (mHomeBottomHeartFragment != null && mHomeBottomHeartFragment.isAdded()) {
                transaction.hide(mHomeBottomHeartFragment);
            }
            if (mDailySleepStatusFragment != null && mDailySleepStatusFragment.isAdded()) {
                transaction.hide(mDailySleepStatusFragment);
            }
        } else if ("TAG_BOTTOM_SLEEP".equals(tag)) {
            if (mDailySleepStatusFragment == null) {
                mDailySleepStatusFragment = new DailySleepStatusFragment();
                bundle.putString("key", "TAG_BOTTOM_SLEEP");
                mDailySleepStatusFragment.setArguments(bundle);
                transaction.add(R.id.bottomLayout, mDailySleepStatusFragment, "TAG_BOTTOM_SLEEP");
            }
            transaction.show(mDailySleepStatusFragment);
            if (mHomeBottomSportFragment != null && mHomeBottomSportFragment.isAdded()) {
                transaction.hide(mHomeBottomSportFragment);
            }
            if (mHomeBottomHeartFragment != null && mHomeBottomHeartFragment.isAdded()) {
                transaction.hide(mHomeBottomHeartFragment);
            }
        } else if ("TAG_BOTTOM_HEART".equals(tag)) {
            if (mHomeBottomHeartFragment == null) {
                mHomeBottomHeartFragment = new HomeBottomHeartFragment();
                bundle.putString("key", "TAG_BOTTOM_HEART");
                mHomeBottomHeartFragment.setArguments(bundle);
                transaction.add(R.id.bottomLayout, mHomeBottomHeartFragment, "TAG_BOTTOM_HEART");
            }
            transaction.show(mHomeBottomHeartFragment);
            if (mHomeBottomSportFragment != null && mHomeBottomSportFragment.isAdded()) {
                transaction.hide(mHomeBottomSportFragment);
            }
            if (mDailySleepStatusFragment != null && mDailySleepStatusFragment.isAdded()) {
                transaction.hide(mDailySleepStatusFragment);
            }
        }
        // commit schedules the change rather than applying it at once. It throws
        // IllegalStateException if called after the host's state has been saved.
        transaction.commit();
    }

    /**
     * Steps forward, then clamps to today and hides the next button. loadDefaultDate repeats the
     * same clamp afterwards.
     */
    private void nextDay() {
        currentTime = DateUtils.getNextDay(currentTime, "yyyyMMdd");
        String date = DateUtils.formatTime(System.currentTimeMillis(), "yyyyMMdd");
        int currentsyncday = CommonUtil.parseIntOr(date, 0);
        if (CommonUtil.parseIntOr(currentTime, 0) >= currentsyncday) {
            currentTime = String.valueOf(currentsyncday);
            mIvNext.setVisibility(View.GONE);
        }
        loadDefaultDate();
    }


    /**
     * initView calls this after any restore, so a recreated screen always starts on today rather
     * than the saved day.
     */
    private void setToday() {
        currentTime = DateUtils.formatTime(System.currentTimeMillis(), "yyyyMMdd");
    }

    private void requestPublicInfo() {
        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048618, null));
    }

    /**
     * The heart tab appears only for heart-rate models. It is rechecked on unhide, on resume and
     * on notification type 1048657, because the model can change while the screen is alive.
     */
    private void updateHeartUI() {
        if (CommonUtil.isHeartRateModel()) {
            mRbHeart.setVisibility(View.VISIBLE);
        } else {
            mRbHeart.setVisibility(View.GONE);
        }
    }

    /**
     * The first notification is always sent. The other two go out only when the state model
     * reports a connection.
     */
    private void requestConnectedData() {
        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048620, true));
        if (MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()) {
            sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048644, 1));
            sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048630, 1));
        }
    }

    private void requestDataSync() {
        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048577, true));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updateHeartUI();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refresh_data:
                startRefresh();
                break;
            case R.id.rbSportRadioButton:
                // The sport child is reloaded before it is shown again, unlike heart, which is
                // only shown.
                mHomeBottomSportFragment.reloadSportData();
                mBootomFragmentTag = "TAG_BOTTOM_SPORT";
                showBottomFragment(mBootomFragmentTag);
                break;
            case R.id.rbSleepRadioButton:
                if (mDailySleepStatusFragment != null)
                    mDailySleepStatusFragment.reloadSleepData();
                mBootomFragmentTag = "TAG_BOTTOM_SLEEP";
                showBottomFragment(mBootomFragmentTag);
                break;
            case R.id.rbHeartRadioButton:
                mBootomFragmentTag = "TAG_BOTTOM_HEART";
                showBottomFragment(mBootomFragmentTag);

                break;
            case R.id.preButton:
                //previous day
                previousDay();
                break;
            case R.id.nextButton:
                //next day
                nextDay();
                break;

            case R.id.ivRight: {
                Intent intent = null;
                // The detail activity follows the current tab. Any other tag returns without
                // starting anything.
                if (mBootomFragmentTag.equals("TAG_BOTTOM_HEART")) {
                    intent = new Intent(getActivity(), DetailHeartAct.class);
                } else if (mBootomFragmentTag.equals("TAG_BOTTOM_SLEEP")) {
                    intent = new Intent(getActivity(), SleepStatusAct.class);
                } else if (mBootomFragmentTag.equals("TAG_BOTTOM_SPORT")) {
                    intent = new Intent(getActivity(), DetailSportAct.class);
                } else {
                    return;
                }
                // The day is read back from the title text, not from currentTime, so the detail
                // screen gets exactly the day the user sees.
                intent.putExtra("datevalue", DateUtils.toDayValue(DateUtils.fromTitleDate(mTvDate.getText().toString())));
                startActivity(intent);
            }
            break;
            default:
                // Other clicks re-show the current tab.
                showBottomFragment(mBootomFragmentTag);
                break;
        }
    }

    /**
     * Stores the tag and a reference to each added child. initView can then fetch the existing
     * children back instead of creating duplicates that would stack in bottomLayout.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("key", mBootomFragmentTag);
        FragmentManager fm = getChildFragmentManager();
        if (mHomeBottomSportFragment != null && mHomeBottomSportFragment.isAdded())
            fm.putFragment(outState, "TAG_BOTTOM_SPORT", mHomeBottomSportFragment);
        if (mDailySleepStatusFragment != null && mDailySleepStatusFragment.isAdded())
            fm.putFragment(outState, "TAG_BOTTOM_SLEEP", mDailySleepStatusFragment);
        if (mHomeBottomHeartFragment != null && mHomeBottomHeartFragment.isAdded())
            fm.putFragment(outState, "TAG_BOTTOM_HEART", mHomeBottomHeartFragment);
    }

    @Override
    public void initView(View mParentView, Bundle savedInstanceState) {
        FragmentManager fm = getChildFragmentManager();
        if (savedInstanceState != null) {
            mBootomFragmentTag = savedInstanceState.getString("key");
            mHomeBottomSportFragment = (HomeBottomSportFragment) fm.getFragment(savedInstanceState, "TAG_BOTTOM_SPORT");
            mDailySleepStatusFragment = (DailySleepStatusFragment) fm.getFragment(savedInstanceState, "TAG_BOTTOM_SLEEP");
            mHomeBottomHeartFragment = (HomeBottomHeartFragment) fm.getFragment(savedInstanceState, "TAG_BOTTOM_HEART");

        }

        setToday();
        mIvRefresh.setOnClickListener(this);
        mRbSport.setOnClickListener(this);
        mRbSleep.setOnClickListener(this);
        mRbHeart.setOnClickListener(this);
        mIvPre.setOnClickListener(this);
        mIvNext.setOnClickListener(this);
        mIvRight.setOnClickListener(this);

        loadDefaultDate();
        showBottomFragment(mBootomFragmentTag);

        updateHeartUI();
        // The delayed sync request and the info request go out only if a connection already exists
        // when the view is built.
        if (MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()) {
            scheduleSyncRequest();

            requestPublicInfo();
        }


    }

    /**
     * new Handler() binds to the calling thread's looper, so this must run on a thread that has
     * one, as initView does. The request is sent after 1000 ms through the Facede singleton rather
     * than this fragment's sendNotification.
     */
    private void scheduleSyncRequest() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048579, null));

            }
        }, 1000);
    }

    /**
     * Only RES_PROJECT_PUBLIC reaches handNotification; it separates responses by type.
     */
    @Override
    public String[] listNotificationInterests() {
        String[] path = new String[]{
                "RES_PROJECT_PUBLIC",
        };
        return path;
    }

    /**
     * Each type goes to its handler. Any exception is printed and dropped, so a malformed payload
     * leaves the screen running.
     */
    @Override
    public void handNotification(INotification notification) {
        if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            try {
                switch (notification.getType()) {
                    case 1048598:
                        reloadData();
                        break;
                    case 1048641:
                        handleDateResponse(notification);
                        break;
                    case 1048656:
                        showSyncProgress(notification);
                        break;
                    case 1048657:
                        updateHeartUI();
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The connected-data requests go out before the activity check, so they are sent even when the
     * fragment is detached. The icon then spins and stays unclickable for 4000 ms, which blocks
     * repeated refreshes. The re-enable is posted to the main looper. Finally a broadcast carries
     * the current tab, and any failure in the activity recorder is ignored.
     */
    private void startRefresh() {
        requestConnectedData();
        if (getActivity() == null) {
            return;
        }
        final Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_rotate3);
        if (operatingAnim != null) {
            mIvRefresh.startAnimation(operatingAnim);
            mIvRefresh.setClickable(false);
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mIvRefresh.clearAnimation();
                mIvRefresh.setClickable(true);
            }
        }, 4000);

        Intent intent = new Intent();
        intent.putExtra("tag",mBootomFragmentTag);
        intent.setAction("com.hinteen.time.broadcast");
        getActivity().sendBroadcast(intent);

        try {
            ActivityRecorder record = new ActivityRecorder();
            record.recordActivity(getContext(), record.actCode1);
        } catch (Exception e) {

        }
    }

    /**
     * A hidden fragment skips the refresh, and onHiddenChanged handles its heart tab later. A
     * visible one refreshes on every resume. The heart tab is rechecked either way.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            startRefresh();
        }
        updateHeartUI();
    }
}
