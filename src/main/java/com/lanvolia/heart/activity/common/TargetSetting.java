/*
 * Shows the current user's sport goals for the connected band as a two-line list, reloads them on
 * every resume, and hands editing and adding to AddActivity. The groups list is the adapter's
 * backing store, so loadGroups refills it in place and notifies the adapter rather than replacing
 * it. Deleting removes the database row first. It then rebuilds, for each weekday the goal
 * repeated on, the list of goals left on that day and sends them.
 */
package com.lanvolia.heart.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.dao.SportGroupManager;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3SportGroupModel;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.SportNewType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * 运动目标列表：点击编辑（AddActivity，flag 1），右上角新增，长按删除并把受影响的星期重新发给手环（1048629）。
 */
@ELayout(Layout = R.layout.activity_target_setting)
public class TargetSetting extends IWOWNBaseAct implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    @EWidget(id = R.id.goBack)
    private ImageView backButton;
    @EWidget(id = R.id.title)
    private TextView titleText;
    @EWidget(id = R.id.tvRight)
    private TextView addButton;
    @EWidget(id = R.id.listView)
    private ListView listView;
    @EWidget(id = R.id.not_data)
    private TextView emptyText;

    /**
     * Shared with the adapter, which holds this same list, so it must be changed in place and
     * never reassigned.
     */
    private final List<TbV3SportGroupModel> groups = new ArrayList<>();
    private ArrayAdapter<TbV3SportGroupModel> adapter;

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        titleText.setText(R.string.label_target);
        addButton.setText(R.string.tv_add_activity);
        addButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        final String[] days = getResources().getStringArray(R.array.dayArrays);
        // Each row shows the sport name and icon on line one and the goal plus repeat days on line
        // two; an unknown sport type gets an empty name and no icon.
        adapter = new ArrayAdapter<TbV3SportGroupModel>(this, android.R.layout.simple_list_item_2, android.R.id.text1, groups) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView fills text1 with the item's toString, which is overwritten just
                // below.
                View row = super.getView(position, convertView, parent);
                TbV3SportGroupModel group = getItem(position);
                SportNewType type = CommonUtil.getSportTypeByValue(group.getSportType());
                TextView name = (TextView) row.findViewById(android.R.id.text1);
                name.setText(type == null ? "" : getString(type.getSportName()));
                name.setCompoundDrawablesWithIntrinsicBounds(type == null ? 0 : type.getSportRes(), 0, 0, 0);
                String goal;
                // Walking goals are always shown in steps; other sports show a count when one is
                // set, otherwise minutes.
                if (type == SportNewType.SPORT_TYPE_WALKING) {
                    goal = group.getSportSteps() + " " + getString(R.string.tv_sport_step);
                } else if (group.getCount() > 0) {
                    goal = group.getCount() + " " + getString(R.string.tv_sport_count);
                } else {
                    goal = getString(R.string.minute_value, String.valueOf(group.getDuration()));
                }
                // Monday is bit 6 and Sunday bit 0, the order of dayArrays.
                StringBuilder repeat = new StringBuilder();
                // For example, weekRepeat 65 (bits 6 and 0) lists the first and last dayArrays
                // entries, joined by a comma.
                for (int i = 0; i < days.length; i++) {
                    if (CommonUtil.isBitSet(6 - i, group.getWeekRepeat())) {
                        repeat.append(repeat.length() > 0 ? "," : "").append(days[i]);
                    }
                }
                ((TextView) row.findViewById(android.R.id.text2)).setText(goal + "  " + repeat);
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AddActivity saves before it finishes, so the list is read again on return.
        loadGroups();
    }

    /**
     * Reads goals for the session's uid and band id; a null result is treated as empty, and the
     * empty-state text shows whenever there are no rows. It uses adapter, so it must not run
     * before initView.
     */
    private void loadGroups() {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        List<TbV3SportGroupModel> list = SportGroupManager.getInstance().listByDeviceOrdered(
                String.valueOf(session.getUid()), session.getBluetoothDeviceId());
        groups.clear();
        if (list != null) {
            groups.addAll(list);
        }
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void deleteGroup(TbV3SportGroupModel group) {
        // The row goes first so that listByDeviceAndDay below returns only the goals still left on
        // each affected day.
        SportGroupManager.getInstance().deleteById(group.getId());
        // Same body as AddActivity sends on save: each repeat day with that day's remaining goals.
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        HashMap<String, List<TbV3SportGroupModel>> params = new HashMap<>();
        ArrayList<Integer> weekRepeats = CommonUtil.listSetBits(group.getWeekRepeat());
        // A null from listSetBits is treated as no days; the notification is then sent with an
        // empty map.
        for (int i = 0; weekRepeats != null && i < weekRepeats.size(); i++) {
            int weekday = weekRepeats.get(i);
            params.put(String.valueOf(weekday), SportGroupManager.getInstance().listByDeviceAndDay(
                    String.valueOf(session.getUid()), session.getBluetoothDeviceId(), weekday));
        }
        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048629, params));
        // Reload so the deleted row disappears from the list.
        loadGroups();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goBack:
                finish();
                break;
            case R.id.tvRight:
                startActivity(new Intent(this, AddActivity.class));
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, AddActivity.class);
        // Passing the group with flag 1 opens AddActivity on this row; the add button starts it
        // with no extras.
        intent.putExtra("mGroupModel", groups.get(position));
        intent.putExtra("flag", 1);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Captured before the dialog, so the confirm handler deletes the row that was long-pressed
        // even if the list reloads meanwhile.
        final TbV3SportGroupModel group = groups.get(position);
        showTipDialog(getString(R.string.target_delete_tip), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTipDialog().dismiss();
                deleteGroup(group);
            }
        });
        // Returning true consumes the long press, so onItemClick is not also fired.
        return true;
    }

    @Override
    public void handNotification(INotification notification) {

    }

    @Override
    public String[] listNotificationInterests() {
        // Registers no notification names; handNotification has nothing to handle.
        return new String[0];
    }
}
