/*
 * Shows the user's sport records as swipeable pages and loads them in batches. Each request goes
 * out as a CMD_GET_ACTIVITY_DATA notification, which this fragment registers to
 * ActivityDataCommand, and each answer comes back as RES_GET_ACTIVITY_DATA. resetData starts over
 * with a new adapter, empty lists and offset 0. handleActivityData merges each reply into
 * sportModels or sportTotalModels, updates the calorie text and sport-type icons, redraws the
 * pager and may chain the next request. onPageSelected asks for more as the user nears the last
 * page, with paging rules that differ between F1/P models and the rest, while I3 models show the
 * total list.
 */
package com.lanvolia.heart.fragment.main;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.AddGpsSportAct;
import com.lanvolia.heart.activity.common.DetailActivityAct;
import com.lanvolia.heart.activity.common.IWOWNBaseFragment;
import com.lanvolia.heart.activity.common.TargetSetting;
import com.lanvolia.heart.adapter.ActivityAdapter;
import com.lanvolia.heart.adapter.ActivityViewPager;
import com.lanvolia.heart.adapter.ScalePageTransformer;
import com.lanvolia.heart.command.ActivityDataCommand;
import com.lanvolia.heart.model.SportTypeStateModel;
import com.lanvolia.heart.model.TbV3SportModel;
import com.lanvolia.heart.model.TbV3SportTotalModel;
import com.lanvolia.heart.ui.CircleRefreshLayout;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.SportNewType;
import com.lanvolia.heart.util.TimeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

/***
 *  首页 Activity 界面
 *
 */
@ELayout(Layout = R.layout.fragment_activity)
public class ActivityFragment extends IWOWNBaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, CircleRefreshLayout.OnRefreshListener {

    /**
     * Outside F1/P mode, onPageSelected asks for more records only once the list holds at least
     * this many.
     */
    private static final int INITIAL_PAGE_COUNT = 10;
    private static final int TABLE_TODAY_INDEX = 0;
    /**
     * Milliseconds that a pull-to-refresh waits before reloading.
     */
    private static final int REFRESH_DELAY = 3000;
    /**
     * Largest movement in pixels, on both axes, for a down/up pair to count as a tap rather than a
     * swipe.
     */
    private static final int TOUCH_THRESHOLD = 50;

    @EWidget(id = R.id.refresh_layout)
    private CircleRefreshLayout refreshLayout;
    @EWidget(id = R.id.btnAdd)
    private Button addButton;
    @EWidget(id = R.id.total_Calorie)
    private TextView totalCalorieView;
    @EWidget(id = R.id.page_container)
    private RelativeLayout pageContainer;
    @EWidget(id = R.id.layout_null_activity)
    private RelativeLayout nullActivityLayout;

    @EWidget(id = R.id.viewpager)
    private ActivityViewPager viewPager;
    private ActivityAdapter activityAdapter;

    @EWidget(id = R.id.img1)
    private ImageView img1;
    @EWidget(id = R.id.img2)
    private ImageView img2;
    @EWidget(id = R.id.img3)
    private ImageView img3;
    @EWidget(id = R.id.img4)
    private ImageView img4;
    @EWidget(id = R.id.img5)
    private ImageView img5;

    @EWidget(id = R.id.iv_gps_sport)
    private ImageView gpsSportImage;

    /**
     * Offset used for the first request and for day-change reloads; set to 0 by resetData and not
     * changed anywhere else here.
     */
    private int currentPage = 0;
    /**
     * sportModels size after the previous reply, so handleActivityData can tell when a reply added
     * nothing and fetch further.
     */
    private int previousSportCount;
    private int selectedPosition = 0;
    /**
     * Upper bound for F1/P paging, taken from a reply's "firstLoadId" only when that value is
     * positive, and echoed in every request.
     */
    private int firstLoadId = 0;
    /**
     * Number of F1/P records counted as loaded, raised by 10 per matching reply; the next F1/P
     * offset is loadedCount - 1.
     */
    private int loadedCount = 0;
    /**
     * Last offset sent, used to drop a repeated request for the same non-zero offset.
     */
    private int lastRequestedOffset = 0;
    /**
     * Guards both lists while replies are merged into them and while they are handed to the
     * adapter.
     */
    private final Object dataListLock = "data_list_lock";

    private ArrayList<TbV3SportModel> sportModels = null;
    private ArrayList<TbV3SportTotalModel> sportTotalModels = null;
    private int touchDownX, touchDownY;
    private int touchUpX, touchUpY;

    /**
     * Icon slots for sport types, filled in list order by handleActivityData.
     */
    private List<ImageView> typeImageViews = new ArrayList<>();

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void initView(View rootView, Bundle savedInstanceState) {

        // This order sets the fill order, so the first sport type lands in img3, then img2, img4,
        // img1, img5.
        typeImageViews.add(img3);
        typeImageViews.add(img2);
        typeImageViews.add(img4);
        typeImageViews.add(img1);
        typeImageViews.add(img5);

        updateAddButton();
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnClickListener(this);

        gpsSportImage.setOnClickListener(this);


        // Turns the page container by 180 degrees over 1 ms, which is near instant; the
        // empty-state layout gets the same turn just below.
        ObjectAnimator viewLeftToRight = ObjectAnimator.ofFloat(pageContainer,
                "rotation", 0.0F, 180F);
        viewLeftToRight.setDuration(1L);
        viewLeftToRight.start();

        ObjectAnimator viewLeftToRight2 = ObjectAnimator.ofFloat(nullActivityLayout,
                "rotation", 0.0F, 180F);
        viewLeftToRight2.setDuration(1L);
        viewLeftToRight2.start();


        viewPager.setPageTransformer(true,   new ScalePageTransformer());
        // Touches on the surrounding container are passed to the pager, so swipes there also move
        // the pages.
        pageContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch (View v, MotionEvent event){

                return viewPager.dispatchTouchEvent(event);
            }
        });

        viewPager.setOnPageChangeListener(this);
        // touchListener returns false, so the pager still handles every event it sees.
        viewPager.setOnTouchListener(touchListener);

        resetData();
    }


    /**
     * 轻触 ViewPager 时触发 事件
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Tap detection, for example down at (100,200) and up at (130,220) gives moves of 30 and
        // 20, both under 50, so it counts as a tap. On F1/P models a tap opens DetailActivityAct
        // with the record at the current page.
        @Override

        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = (int) event.getX();

                    touchDownY = (int) event.getY();

                    break;
                case MotionEvent.ACTION_UP:
                    touchUpX = (int) event.getX();

                    touchUpY = (int) event.getY();

                    if (Math.abs(touchUpX - touchDownX) < TOUCH_THRESHOLD
                            && Math.abs(touchUpY - touchDownY) < TOUCH_THRESHOLD) {
                        // Any exception here is ignored, so a tap where no record exists at the
                        // current index opens nothing.
                        try {
                            int currentItem = viewPager.getCurrentItem();
                            if (CommonUtil.isF1OrPModel()) {
                                Intent intent = new Intent(getActivity(), DetailActivityAct.class);
                                intent.putExtra("sportModel", (Serializable) sportModels.get(currentItem));
                                getActivity().startActivity(intent);
                            }
                        } catch (Exception ex) {

                        }

                    }

                    break;
            }

            return false;
        }
    };




    /**
     * Drops all loaded pages and paging state and requests offset 0; lastRequestedOffset is left
     * as it is, since requestActivityData always sends offset 0.
     */
    private void resetData() {


        initAdapter();


        currentPage = TABLE_TODAY_INDEX;


        selectedPosition = TABLE_TODAY_INDEX;


        firstLoadId = 0;


        loadedCount = 0;
        //获取运动数据
        requestActivityData(currentPage);
    }

    /**
     * I3 models hide the add button, and all other models show it and route its clicks to onClick.
     */
    private void updateAddButton() {
        if (CommonUtil.isI3Model()) {
            addButton.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(this);
        }
    }

    private void openTargetSetting() {
        Intent intent = new Intent(getActivity(), TargetSetting.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnAdd) {
            openTargetSetting();
        } else if (id == R.id.iv_gps_sport) {
            Intent intent = new Intent(getActivity(), AddGpsSportAct.class);
            startActivity(intent);
        }
    }

    @Override
    public void onRefreshComplete() {

    }

    @Override
    public void onRefresh() {
        // Runs on the main looper after REFRESH_DELAY (3 s), then reloads and stops the refresh
        // spinner.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                resetData();
                refreshLayout.finishRefreshing();
            }
        }, REFRESH_DELAY);
    }


    /**
     * The offscreen limit equals the record count, so every page stays built, using the total list
     * on I3 models.
     */
    private void refreshViewPager() {
        if (CommonUtil.isI3Model())
            viewPager.setOffscreenPageLimit(sportTotalModels.size());
        else {
            viewPager.setOffscreenPageLimit(sportModels.size());
        }
        synchronized (dataListLock) {
            activityAdapter.setData(sportModels, sportTotalModels);
        }

        // On the first page with data, it jumps to page 1 and back to 0 and shifts scrollX by one
        // pixel, so the first page is laid out and drawn again with the new data.
        if (selectedPosition == 0 && (sportModels.size() > 0 || sportTotalModels.size() > 0)) {

            viewPager.setCurrentItem(1);

            viewPager.setCurrentItem(0);

            viewPager.setScrollX(1);

            viewPager.invalidate();

        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }


    /**
     * F1/P example with 10 records: selecting position 8 gives 8 + 2 < 10 false, so it loads
     * offset loadedCount - 1 unless loadedCount already exceeds firstLoadId. Other models with 12
     * records and position 10 request offset 12, the current list size.
     */
    @Override
    public void onPageSelected(int position) {

        selectedPosition = position;

        Log.d("8888", "onPageSelected: " + position);

        Log.d("8888", "onPageSelected mDataList size: " + sportModels.size());


        if (CommonUtil.isF1OrPModel()) {

            if (sportModels.size() <= 0 || position + 2 < sportModels.size() || loadedCount > firstLoadId)
                return;
            Log.d("hinteen2", "onPageSelected: loadData");
            int offset = loadedCount - 1;

            requestActivityData(offset);


        } else {

            if (sportModels.size() < INITIAL_PAGE_COUNT || position + 2 < sportModels.size())
                return;

            int offset = sportModels.size();

            requestActivityData(offset);

        }
    }


    /**
     * Type 1048599 rebuilds the adapter, reloads and reapplies the add-button rule, while type
     * 1048625 is passed to handleDayChanged.
     */
    @Override
    public void handNotification(INotification note) {
        if ("RES_GET_ACTIVITY_DATA".equals(note.getName())) {
            handleActivityData(note);
        } else if ("RES_PROJECT_PUBLIC".equals(note.getName())) {
            int type = note.getType();
            switch (type) {
                case 1048599:
                    activityAdapter = new ActivityAdapter(getActivity());
                    viewPager.setAdapter(activityAdapter);
                    resetData();
                    updateAddButton();
                    break;
                case 1048625:
                    handleDayChanged(note);
                    break;
            }
        }
    }


    /**
     * Acts only when the payload's "date" equals today's yyyyMMdd. After 500 ms, and only if the
     * fragment is visible, non-F1/P models reload fully, while F1/P models re-request currentPage
     * (offset 0) and keep the pages they have.
     */
    private void handleDayChanged(INotification note) {
        if (note.getObj() instanceof HashMap) {
            HashMap<String, Object> responseMap = (HashMap<String, Object>) note.getObj();
            String dateStr = TimeUtil.formatTime(System.currentTimeMillis(), "yyyyMMdd");
            if (responseMap.get("date").toString().equals(dateStr)) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isVisible() && !CommonUtil.isF1OrPModel())
                            resetData();
                        else if (isVisible())
                            requestActivityData(currentPage);
                    }
                }, 500);
            }
        }
    }


    /**
     * Any failure in parsing the reply is printed and skipped, and the finally block still ends
     * the refresh spinner.
     */
    private void handleActivityData(INotification note) {
        try {

            HashMap<String, Object> responseMap = (HashMap<String, Object>) note

                    .getObj();

            // data_value is checked against the offset this fragment would have sent, so it tells
            // which request the reply answers.
            int requestDataValue = (Integer) responseMap.get("data_value");

            if (responseMap.containsKey("sportCalories") && responseMap.get("sportCalories") != null) {
                double sportCalories = (Double) responseMap.get("sportCalories");
                // The double is truncated before display, so 123.9 shows as 123.
                totalCalorieView.setText(getString(R.string.calerie, "" + (int) sportCalories));
            }

            if (responseMap.containsKey("sportNewTypeArrayList") && responseMap.get("sportNewTypeArrayList") != null) {
                ArrayList<SportTypeStateModel> sportNewTypeArrayList = (ArrayList<SportTypeStateModel>) responseMap
                        .get("sportNewTypeArrayList");

                if (sportNewTypeArrayList != null && sportNewTypeArrayList.size() != 0) {


                    // All five slots are hidden first, so slots not used by this reply don't keep
                    // old icons.
                    for (int i = 0; i < typeImageViews.size(); i++) {
                        ImageView imageView = typeImageViews.get(i);
                        imageView.setVisibility(View.INVISIBLE);
                    }



                    // Entry j fills slot j, so the type list must hold at most five entries, the
                    // number of slots.
                    for (int j = 0; j < sportNewTypeArrayList.size(); j++) {

                        SportTypeStateModel sportTypeStateModel = sportNewTypeArrayList.get(j);
                        SportNewType sportNewType = sportTypeStateModel.getmSportNewType();


                        ImageView imageView = typeImageViews.get(j);
                        imageView.setVisibility(View.VISIBLE);  // 执行哪个图标显示的动作



                        CommonUtil.setSportIcon(imageView, sportNewType.getSportRes());


                        if (sportTypeStateModel.isCompleate()) {

                            Log.d("beautiful", ": " + sportTypeStateModel.getmSportNewType());

                        }


                    }

                }
            }


            if (responseMap.get("firstLoadId") != null) {

                int firstLoadId2 = (Integer) responseMap.get("firstLoadId");
                if (firstLoadId2 > 0)
                    firstLoadId = firstLoadId2;
            }

            if (responseMap.get("dataList") != null) {

                ArrayList<TbV3SportModel> dataList = (ArrayList<TbV3SportModel>) responseMap
                        .get("dataList");  // 运动数据
                // Starts empty; on I3 models it is the same "dataList" entry read as total models.
                ArrayList<TbV3SportTotalModel> dataList2 = new ArrayList<TbV3SportTotalModel>();
                if (CommonUtil.isI3Model())
                    dataList2 = (ArrayList<TbV3SportTotalModel>) responseMap
                            .get("dataList");

                if (CommonUtil.isF1OrPModel()) {
                    // Each F1/P response for the expected offset counts as 10 records, whatever the
                    // size of dataList.
                    if (requestDataValue == Math.max(loadedCount - 1, 0))
                        loadedCount += 10;

                    // Walks backwards so that removing index i doesn't shift entries not yet
                    // checked. It drops records whose end_time minus start_time is 0, and type-1
                    // records where that difference is at most 10.
                    for (int i = dataList.size() - 1; i >= 0; i--) {

                        if (dataList.get(i).getEnd_time() - dataList.get(i).getStart_time() == 0
                                || (dataList.get(i).getSport_type() == 1 && dataList.get(i)

                                .getEnd_time() - dataList.get(i).getStart_time() <= 10)) {
                            dataList.remove(i);

                        }

                    }
                }

                // F1/P replies are merged without duplicates. Other models append only when the
                // reply's offset equals the current list size, so with 10 records only a reply for
                // offset 10 is kept and a late reply for an older offset is dropped.
                synchronized (dataListLock) {
                    if (CommonUtil.isF1OrPModel()) {
                        mergeSportList(sportModels, dataList);
                    } else {
                        if (requestDataValue == sportModels.size())
                            sportModels.addAll(dataList);
                        if (requestDataValue == sportTotalModels.size())
                            sportTotalModels.addAll(dataList2);
                    }
                }

                if (sportModels.size() == 0 && !CommonUtil.isI3Model()) {
                    nullActivityLayout.setVisibility(View.VISIBLE);
                    nullActivityLayout.invalidate();
                } else if (sportTotalModels.size() == 0 && CommonUtil.isI3Model()) {
                    nullActivityLayout.setVisibility(View.VISIBLE);
                    nullActivityLayout.invalidate();
                } else {
                    nullActivityLayout.setVisibility(View.GONE);
                    nullActivityLayout.invalidate();
                }

                // The pager is redrawn only when the reply carried records.
                if (dataList.size() > 0 || dataList2.size() > 0) {
                    refreshViewPager();
                }


                // loadedCount grows only in F1/P mode, so both branches apply only there. Example:
                // loadedCount 10, firstLoadId 50 and a reply that left the size unchanged lead to
                // a request for offset 9, so batches filtered down to nothing don't stall paging.
                if (sportModels.size() < 2 && loadedCount <= firstLoadId && firstLoadId != 0 && loadedCount > 8) {
                    Log.d("hinteen2", "onPageSelected: loadData");
                    int offset = loadedCount - 1;
                    requestActivityData(offset);
                } else if (previousSportCount == sportModels.size() && loadedCount <= firstLoadId && firstLoadId != 0 && loadedCount > 0) {
                    int offset = loadedCount - 1;
                    requestActivityData(offset);
                }

                previousSportCount = sportModels.size();

            }

        } catch (Exception ex) {

            ex.printStackTrace();

        } finally {

            refreshLayout.finishRefreshing();

        }


    }

    /**
     * Appends entries from newList that have no entry in dataList with the same date, start time
     * and sport type. Entries within newList are not checked against each other. An empty dataList
     * takes newList whole, and a null dataList is left untouched.
     */
    private void mergeSportList(List<TbV3SportModel> dataList, List<TbV3SportModel> newList) {
        // Every new entry is compared with every held entry, so the cost is the product of the two
        // sizes.
        if (dataList != null && dataList.size() > 0 && newList != null && newList.size() > 0) {
            List<TbV3SportModel> addList = new ArrayList<TbV3SportModel>();
            for (TbV3SportModel model : newList) {
                boolean isExist = false;
                for (TbV3SportModel model2 : dataList) {
                    if (model2.getDate() == model.getDate() && model2.getStart_time() == model.getStart_time() && model2.getSport_type() == model.getSport_type()) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    addList.add(model);
                }
            }
            dataList.addAll(addList);
        } else if (dataList != null && dataList.size() == 0) {
            dataList.addAll(newList);
        }


    }


    /**
     * Sends unless the offset is non-zero and equal to the last one sent. Two page selections that
     * both compute offset 9 therefore send one request, while offset 0 is never suppressed.
     * Failures while sending are printed only.
     */
    private void requestActivityData(int offset) {
        if (offset == 0 || lastRequestedOffset != offset) {
            lastRequestedOffset = offset;
            try {
                HashMap<String, Object> requestMap = new HashMap<>();
                requestMap.put("offset", offset);
                requestMap.put("firstLoadId", firstLoadId);
                sendNotification(new Notification("CMD_GET_ACTIVITY_DATA", mediatorName, requestMap));

            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }
    }


    /**
     * The new lists reach the adapter only when refreshViewPager calls setData.
     */
    private void initAdapter() {
        activityAdapter = new ActivityAdapter(getActivity());
        viewPager.setAdapter(activityAdapter);

        sportModels = new ArrayList<TbV3SportModel>();

        sportTotalModels = new ArrayList<TbV3SportTotalModel>();

    }

    @Override
    public String[] listNotificationInterests() {

        // Notification names answered by handNotification.
        return new String[]{"RES_GET_ACTIVITY_DATA", "RES_PROJECT_PUBLIC"};

    }

    @Override
    public void registNotifications() {
        // Hooks ActivityDataCommand to the request name; removeNotifications unhooks it.
        registNotification("CMD_GET_ACTIVITY_DATA", new ActivityDataCommand());
    }


    @Override
    public void onResume() {
        super.onResume();

        // Every resume discards the loaded pages and reloads from offset 0.
        resetData();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);

    }


    @Override
    public void removeNotifications() {
        removeNotification("CMD_GET_ACTIVITY_DATA");
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
