/*
 * Binds one sport record per pager page from one of two data sets. On I3 models it reads the total
 * records and hides two side layouts; otherwise it reads the per-session records, which add an end
 * time and a distance parsed from each record's JSON detail. setData replaces both lists together
 * and triggers a rebind through the recycling base class, which passes recycled pages back into
 * getView as convertView. Dates are compared in a packed year*10000+month*100+day form to label
 * today's entry.
 */
package com.lanvolia.heart.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.model.TbV3SportModel;
import com.lanvolia.heart.model.TbV3SportTotalModel;
import com.lanvolia.heart.ui.RoundProgressBar;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.SportNewType;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAdapter extends RecyclingPagerAdapter {
    /**
     * Per-session records used outside I3 mode; getCount reports this list's size in both modes.
     */
    private final List<TbV3SportModel> sportList = new ArrayList<TbV3SportModel>();
    /**
     * Total records read only in I3 mode, indexed by the same pager position.
     */
    private List<TbV3SportTotalModel> sportTotalList = new ArrayList<TbV3SportTotalModel>();

    private final Context context;

    public ActivityAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        SportViewHolder holder;
        View v = convertView;
        // A recycled page already carries its holder in its tag, so the findViewById lookups run
        // only once per inflated page.
        if (v != null) {
            holder = (SportViewHolder) v.getTag();
        } else {
            v = View.inflate(context, R.layout.my_ui_item, null);
            holder = new SportViewHolder(v);
            v.setTag(holder);
        }
        View.inflate(context, R.layout.my_ui_item, null);
        // Rotates the page view from 0 to 180 degrees over 1 ms, so on every bind it is shown
        // turned half a turn.
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "rotation", 0f, 180f);
        animator.setDuration(1);
        animator.start();
        if(CommonUtil.isI3Model()) {
            holder.hideLayoutLeft.setVisibility(View.GONE);
            holder.hideLayoutRight.setVisibility(View.GONE);
            TbV3SportTotalModel model = sportTotalList.get(position);
            SportNewType type = CommonUtil.getSportTypeByValue(model.getSportType());
            if (type != null) {
                holder.sportIcon.setImageResource(type.getSportRes());
                holder.sportName.setText(type.getSportName());
            }
            Calendar calendar= Calendar.getInstance();// 获得当前时间
            long year = calendar.get(Calendar.YEAR);
            long month =  calendar.get(Calendar.MONTH) + 1;
            long day = calendar.get(Calendar.DAY_OF_MONTH);
            // Year Y, month M and day D pack to Y*10000+M*100+D, the integer form model.getDate()
            // is compared against. The +1 on the month is needed because Calendar months start at
            // zero.
            long today_date = year *10000 + month * 100 +day;
            if (model.getDate() == today_date) {
                holder.dayText.setText(R.string.today);
                // Only today's I3 entry gets an end time, and that time is the current clock time.
                holder.endTime.setText(DateUtils.getCurrentTime());
            } else {
                // Other days turn the packed integer back into text by parsing its decimal string
                // through DateUtils.
                holder.dayText.setText(DateUtils.formatDate(DateUtils.parseDate(model.getDate() + "")));
            }
            // The start time is a minute count split into hours and minutes: 125 becomes 2 and 5
            // before padTwoDigits.
            holder.startTime.setText(
                    CommonUtil.padTwoDigits(model.getStart_time() / 60) +
                            ":" + CommonUtil.padTwoDigits(model.getStart_time() % 60));
            holder.calorie.setText(context.getString(R.string.calerie, model.getSportCalories() + ""));
            holder.progressBar.setProgress((int) (model.getComplete_progress()));
            // Sport type 7 replaces whatever getSportTypeByValue chose with the running label and
            // icon. On I3 it also sets the progress bar to 10000.
            if (model.getSportType() == 7) {
                holder.sportName.setText(context.getString(R.string.running));
                holder.sportIcon.setImageResource(R.drawable.run_icon);
                holder.progressBar.setProgress(10000);
            }
        }else {
            holder.hideLayoutLeft.setVisibility(View.VISIBLE);
            holder.hideLayoutRight.setVisibility(View.VISIBLE);
            TbV3SportModel model = sportList.get(position);
            SportNewType type = CommonUtil.getSportTypeByValue(model.getSport_type());
            if (type != null) {
                holder.sportIcon.setImageResource(type.getSportRes());
                holder.sportName.setText(type.getSportName());
            }
            Calendar calendar= Calendar.getInstance();// 获得当前时间
            long year = calendar.get(Calendar.YEAR);
            long month =  calendar.get(Calendar.MONTH) + 1;
            long day = calendar.get(Calendar.DAY_OF_MONTH);
            long today_date = year *10000 + month * 100 +day;
            if (model.getDate() == today_date) {
                holder.dayText.setText(R.string.today);
            } else {
                holder.dayText.setText(DateUtils.formatDate(DateUtils.parseDate(model.getDate() + "")));
            }
            holder.startTime.setText(
                    CommonUtil.padTwoDigits(model.getStart_time() / 60) +
                            ":" + CommonUtil.padTwoDigits(model.getStart_time() % 60));
            holder.endTime.setText(
                    CommonUtil.padTwoDigits(model.getEnd_time() / 60) +
                            ":" + CommonUtil.padTwoDigits(model.getEnd_time() % 60));
            holder.calorie.setText(context.getString(R.string.calerie, model.getCalorie() + ""));
            holder.progressBar.setProgress((int) (model.getComplete_progress()));
            if (model.getSport_type() == 7) {
                holder.sportName.setText(context.getString(R.string.running));
                holder.sportIcon.setImageResource(R.drawable.run_icon);
            }
            // Type 1 keeps the looked-up icon but swaps in the walking label.
            if (model.getSport_type() == 1 ) {
                holder.sportName.setText(context.getString(R.string.sport_walking));
            }
            try {
                // The detail string must be JSON holding a numeric "distance". A missing key or
                // bad JSON throws JSONException, which is only printed, and the distance text
                // keeps whatever the page showed before.
                JSONObject jsonObject = new JSONObject(model.getDetail_data());
                double distance = jsonObject.getDouble("distance");
                // This per-device flag, keyed by the connected bluetooth device id, selects the
                // imperial branch.
                if (PreferenceUtil.getBoolean(MelsaviaMyApplication.sharedInstance(), MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId(),"target_yingzhi")){
                    // Values above 100 are divided by 1000 before display, while 100 or below stay
                    // as they are. For example, 2500 becomes 2.5 before conversion and 80 stays
                    // 80.
                    if(distance>100) {
                        double distance2 = distance / 1000;
                        // kmToMiles takes and returns text, so its result is parsed back with 0 as
                        // the fallback before roundToScale applies scale 2.
                        double  distance3 = CommonUtil.parseDoubleOr(CommonUtil.kmToMiles(""+ distance2), 0);
                        double distance4 = CommonUtil.roundToScale(distance3, 2, 0);
                        holder.distance.setText( distance4 + " " +context.getResources().getString(R.string.unit_distance_km));
                    }else {
                        // Small values are multiplied by 3.2808 and labelled in feet: 80 gives
                        // 262.464 before rounding.
                        double distance2 = distance* 3.2808 ;
                        double distance3 = CommonUtil.parseDoubleOr("" + distance2, 0);
                        double distance4 = CommonUtil.roundToScale(distance3, 2, 0);
                        holder.distance.setText( distance4 + " "  +context.getResources().getString(R.string.unit_distance_ft));
                    }
                }else {
                    if (distance > 100) {
                        double distance2 = distance / 1000;
                        // In metric mode 2500 is shown as 2.5 through the distance string.
                        holder.distance.setText(context.getResources().getString(R.string.distance, "" + CommonUtil.roundToScale(CommonUtil.parseDoubleOr("" + distance2, 0), 2, 0)));
                    } else {
                        // Values of 100 or less are rounded as they are and shown through the
                        // distance_m string.
                        holder.distance.setText(context.getResources().getString(R.string.distance_m, "" + CommonUtil.roundToScale(CommonUtil.parseDoubleOr("" + distance, 0), 2, 0)));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return v;
    }

    @Override
    public Object instantiateItem(View view, int position) {
        return super.instantiateItem(view, position);
    }

    /**
     * Both lists are cleared and refilled before notifyDataSetChanged, so both modes update
     * together. Callers must pass two non-null lists.
     */
    public void setData(List<TbV3SportModel> list, List<TbV3SportTotalModel> list2) {
        sportList.clear();
        sportList.addAll(list);
        sportTotalList.clear();
        sportTotalList.addAll(list2);
        notifyDataSetChanged();
    }

    /**
     * Holds one page's child views, found once at inflation and stored in the page's tag.
     */
    private class SportViewHolder {
        TextView sportName;
        ImageView sportIcon;
        TextView startTime;
        TextView endTime;
        TextView distance;
        TextView calorie;
        TextView dayText;
        RoundProgressBar progressBar;
        LinearLayout hideLayoutLeft;
        LinearLayout hideLayoutRight;

        public SportViewHolder(View container) {
            sportName = (TextView) container.findViewById(R.id.tvSportTypeName);
            sportIcon = (ImageView) container.findViewById(R.id.ivSportType);
            startTime = (TextView) container.findViewById(R.id.tvClockStartTime);
            endTime = (TextView) container.findViewById(R.id.tvClockEndTime);
            calorie = (TextView) container.findViewById(R.id.tvCalorie);
            dayText = (TextView) container.findViewById(R.id.dayTime);
            hideLayoutLeft = (LinearLayout) container.findViewById(R.id.hidefori3_1);
            hideLayoutRight = (LinearLayout) container.findViewById(R.id.hidefori3_2);
            progressBar = (RoundProgressBar) container.findViewById(R.id.roundProgressBar);
            distance = (TextView) container.findViewById(R.id.tvDistance);
        }
    }

    @Override
    public int getCount() {
        return sportList.size();
    }
}
