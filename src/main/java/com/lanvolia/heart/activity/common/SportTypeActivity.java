/*
 * Lets the user pick a sport type and hands it back to the caller. initView restores any saved
 * list, and showGuideOverlay builds the list from SportNewType, trims it by the current band's
 * model and binds it to the adapter. A tap returns the chosen value with RESULT_OK under the extra
 * "key" and closes the screen. onSaveInstanceState stores the filtered array under the same key,
 * so a recreated screen shows the same list without looking up the device again.
 */
package com.lanvolia.heart.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.adapter.SportTypeAdapter;
import com.lanvolia.heart.dao.BraceletDeviceDao;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3BraceletDeviceModel;
import com.lanvolia.heart.util.SportNewType;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.ArrayList;
import java.util.List;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_sport_type)
public class SportTypeActivity extends IWOWNBaseAct implements View.OnClickListener, AdapterView.OnItemClickListener {

    @EWidget(id = R.id.goBack)
    private ImageView backButton;
    @EWidget(id = R.id.title)
    private TextView titleView;

    @EWidget(id = R.id.listView)
    private ListView listView;

    private BaseAdapter adapter;
    /**
     * Stays null until the list is built or restored. Its order matches the adapter rows, and
     * onItemClick relies on that.
     */
    private SportNewType[] sportTypes = null;

    @Override
    public String[] listNotificationInterests() {
        return new String[0];
    }

    @Override
    public void handNotification(INotification notification) {

    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            sportTypes = (SportNewType[]) savedInstanceState.getSerializable("key");
        }

        showGuideOverlay();
    }

    /**
     * Looks up the band for the session's uid and Bluetooth id. When none is found, no branch
     * below matches and the full list is kept.
     */
    private void showGuideOverlay() {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        TbV3BraceletDeviceModel currentSession = BraceletDeviceDao.getInstance().findByDeviceId(String.valueOf(session.getUid()), session.getBluetoothDeviceId());


        // Filtering runs only when nothing was restored. The indexes are positions in
        // SportNewType.values(), so reordering or adding constants changes which sports each model
        // shows. The branches are tested in order and only the first match applies.
        if (sportTypes == null) {
            sportTypes = SportNewType.values();
            // 按手环型号筛选支持的运动类型
            if (currentSession != null && (currentSession.getBluetoothDeviceModel().equals("I6HR")
                    || currentSession.getBluetoothDeviceModel().equals("I6NH")
                    || currentSession.getBluetoothDeviceModel().equals("I6H9"))) {
                // I6HR, I6NH and I6H9 drop positions 1, 2 and 4 and the second-to-last one. With
                // 25 constants, positions 1, 2, 4 and 23 are removed, leaving 21.
                List<SportNewType> sportTypeList = new ArrayList<SportNewType>();
                for (int i = 0; i < sportTypes.length; i++) {
                    if (i != 4 && i != 1 && i != 2 && i != sportTypes.length - 2) {
                        sportTypeList.add(sportTypes[i]);
                    }
                }
                sportTypes = sportTypeList.toArray(new SportNewType[sportTypeList.size()]);
            } else if (currentSession != null && (currentSession.getBluetoothDeviceModel().equals("Z100")
                    || currentSession.getBluetoothDeviceModel().contains("I5H"))
            ) {
                // Z100, or a model containing I5H, keeps at most the twelve listed positions, in
                // their original order.
                List<SportNewType> sportTypeList = new ArrayList<SportNewType>();
                for (int i = 0; i < sportTypes.length; i++) {
                    if (i == 0 || i == 3 || i == 6 || i == 7 || i == 8 || i == 9 || i == 11 || i == 13 || i == 14 || i == 18 || i == 20 || i == 21) {
                        sportTypeList.add(sportTypes[i]);
                    }
                }
                sportTypes = sportTypeList.toArray(new SportNewType[sportTypeList.size()]);
            } else if (currentSession != null && (currentSession.getBluetoothDeviceModel().contains("I5+5")
                    || currentSession.getBluetoothDeviceModel().contains("I7"))) {
                // I5+5 or I7 drops only the second-to-last type, so 25 constants become 24.
                List<SportNewType> sportTypeList = new ArrayList<SportNewType>();
                for (int i = 0; i < sportTypes.length; i++) {
                    if (i != sportTypes.length - 2) {
                        sportTypeList.add(sportTypes[i]);
                    }
                }
                sportTypes = sportTypeList.toArray(new SportNewType[sportTypeList.size()]);
            } else if (currentSession != null && (currentSession.getBluetoothDeviceModel().contains("P1")
                    || currentSession.getBluetoothDeviceModel().contains("F1"))) {
                // P1 or F1 drops the nine listed positions and keeps all others.
                List<SportNewType> sportTypeList = new ArrayList<SportNewType>();
                for (int i = 0; i < sportTypes.length; i++) {
                    if (i != 2
                            && i != 4
                            && i != 5
                            && i != 12
                            && i != 16
                            && i != 17
                            && i != 20
                            && i != 22
                            && i != 23
                    ) {
                        sportTypeList.add(sportTypes[i]);
                    }
                }
                sportTypes = sportTypeList.toArray(new SportNewType[sportTypeList.size()]);
            }

        }

        titleView.setText(R.string.tv_sport_type);
        // A new adapter is made on each call, over whichever array was restored or filtered.
        adapter = new SportTypeAdapter(this, sportTypes);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goBack:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // Ignores a tap that arrives before the list exists or whose position is outside it.
        if (sportTypes == null) {
            return;
        }

        if (position < 0 || position >= sportTypes.length) {
            return;
        }

        SportNewType sportType = sportTypes[position];

        Intent intent = new Intent();
        // An enum is Serializable, so the caller reads the value back under "key".
        intent.putExtra("key", sportType);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The array is saved only after it is built. initView casts it back to SportNewType[].
        if (sportTypes != null) {
            outState.putSerializable("key", sportTypes);
        }
    }

}
