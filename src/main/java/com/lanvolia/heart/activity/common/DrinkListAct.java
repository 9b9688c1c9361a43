/*
 * Lists the water-drinking reminders from the database and lets the user add, edit, swipe-delete
 * or clear all of them. initView creates the list and the adapter once. onResume, and every
 * deletion, call showGuideOverlay, which refills that same list from DrinkDao and refreshes the
 * adapter. Each deletion removes the matching record from BleManager as well as from the database,
 * so the two stay in step.
 */
package com.lanvolia.heart.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.adapter.DrinkAdapter;
import com.lanvolia.heart.adapter.RightClickAdapter;
import com.lanvolia.heart.dao.DrinkDao;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3DrinkModel;
import com.lanvolia.heart.ui.SwipeListView;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.melsavia.android_melsavia_ble.core.BleManager;

import java.util.ArrayList;
import java.util.List;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * 喝水管理的时候
 * 显示喝水的信息
 */

@ELayout(Layout = R.layout.activity_drink_list)
public class DrinkListAct extends IWOWNBaseAct implements View.OnClickListener, AdapterView.OnItemClickListener, RightClickAdapter.OnRightClickListener{

  @EWidget(id=R.id.goBack)
  private ImageView goBackButton;

  @EWidget(id=R.id.clearall)
  private TextView clearAllButton;

  @EWidget(id=R.id.title)
  private TextView titleView;
  @EWidget(id=R.id.tvRight)
  private TextView addDrinkButton;
  @EWidget(id=R.id.listView)
  private SwipeListView drinkListView;

  private DrinkAdapter drinkAdapter = null;
  private List<TbV3DrinkModel> drinks = null;
  /**
   * This app-wide BleManager holds the reminder records, and they are removed alongside the
   * database rows.
   */
  BleManager recordManager = BleManager.getInstance(MelsaviaMyApplication.sharedInstance());

  public DrinkListAct() {
      }
    //加载喝水提醒列表
    private void showGuideOverlay() {
          // The list object handed to the adapter in initView is refilled in place rather than
          // reassigned. This method therefore needs initView to have created both drinks and
          // drinkAdapter first.
          if(drinks!=null){
              drinks.clear();
              Log.d("loadData","loadData1: " + drinks);
          }
          List<TbV3DrinkModel> drinkList= DrinkDao.getInstance().findByEnable(2);
        Log.d("loadData","loadData666: " + drinkList);
          // A null query result leaves the list empty, and the adapter is still notified so old
          // rows disappear.
          if(drinkList!=null){
              drinks.addAll(drinkList);
              Log.d("loadData","loadData2: " + drinks);
          }
          drinkAdapter.notifyDataSetChanged();
      }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
      this.drinks = new ArrayList<TbV3DrinkModel>();
      Session session = MelsaviaMyApplication.sharedInstance().getSession();
        // The target_hour flag is read per device id, and a null id is replaced by "" before the
        // lookup.
        boolean isTargetHour = PreferenceUtil.getBoolean(MelsaviaMyApplication.sharedInstance(), CommonUtil.orDefault(session.getBluetoothDeviceId(), ""),"target_hour");
      this.drinkAdapter = new DrinkAdapter(this, this.drinks, this.drinkListView.getRightViewWidth(), this,isTargetHour);
      this.drinkListView.setAdapter(this.drinkAdapter);
    /*标题栏定义各按钮相应事件*/
      this.goBackButton.setOnClickListener(this);
      this.drinkListView.setOnItemClickListener(this);//设置喝水列表的点击事件

       //标题栏左键返回的图片和字段的大小设定
      String temp = getResources().getConfiguration().locale.getCountry();
      // The two literals differ, so this branch always runs. The title size depends only on
      // whether the locale's country code ends with "ES": 6 dp converted to sp if it does, 8
      // otherwise.
      if (!"com.lanvolia.heart.activefit".equals("active")) {
          if (temp.endsWith("ES")){
              this.titleView.setTextSize(CommonUtil.dpToSp(this,6.0F));
          } else {
              this.titleView.setTextSize(CommonUtil.dpToSp(this,8.0F));
          }
      }
      this.titleView.setText(R.string.push_drink);//标题栏为喝水提醒
      /*标题栏定义各按钮相应事件*/
      this.addDrinkButton.setText(R.string.add_drink);
      this.addDrinkButton.setVisibility(View.VISIBLE);
      this.addDrinkButton.setOnClickListener(this);//添加喝水的点击事件
      this.clearAllButton.setOnClickListener(this);//清除所有信息
    }

    @Override
    public void handNotification(INotification notification) {

    }

    @Override
    public String[] listNotificationInterests() {
        return new String[0];
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvRight:
                //进入添加喝水提醒页面
                this.startActivity(new Intent(this, AddDrinkAct.class));
                break;
            case R.id.goBack:
                this.finish();
                break;
            case R.id.clearall:
                //点击将所有的喝水提醒的信息都清除
                DrinkDao.getInstance().deleteAll();
                this.recordManager.clearRecords();
                this.drinks.clear();
                this.drinkAdapter.notifyDataSetChanged();
                super.showToast(R.string.clear_success);
                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //在喝水的列表效果中，可以点击单个确定的列表进入编辑页面进行修改
        TbV3DrinkModel drink = (TbV3DrinkModel) parent.getItemAtPosition(position);
        // A null item is ignored. Otherwise the same AddDrinkAct as the add button is opened,
        // carrying the chosen model under "data_value".
        if (drink != null) {
            Intent intent = new Intent(this, AddDrinkAct.class);
            intent.putExtra("data_value", drink);
            this.startActivity(intent);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up reminders added or edited in AddDrinkAct. It also
        // performs the first load after initView has built the list.
        showGuideOverlay();
    }

    @Override
    public void onRightClick(View v, final int position) {
        // Positions outside the current list are ignored, so a stale index cannot remove the wrong
        // reminder.
        if (position >= 0 && position < this.drinks.size()) {
            this.drinkListView.closeOpenedItems();
            TbV3DrinkModel drink = this.drinks.get(position);
            // The BLE record is located by the reminder's year, month, day, hour and minute. It is
            // removed before the database row, the DAO cache is refreshed, and then the list is
            // reloaded.
            this.recordManager.deleteRecord(drink.getYear(),drink.getMonth(),drink.getDay(),drink.getHour(),drink.getMinute());
            DrinkDao.getInstance().delete(drink);
            //触发缓存更新
            DrinkDao.getInstance().refreshCache();
            showGuideOverlay();
        }
    }
}
