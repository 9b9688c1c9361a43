/*
 * Shows a full-screen three-page introduction in a ViewPager, with dot indicators below it.
 * onCreate marks the screen as full screen before the base class sets up the window. initView
 * builds the pages and the pager adapter, and a page-change listener updates the dots. The screen
 * registers no commands, listens to no notifications and ignores errors passed to handleException.
 */
package com.lanvolia.heart.activity.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.fragment.guide.GuideOneFragment;
import com.lanvolia.heart.fragment.guide.GuideTreeFragment;
import com.lanvolia.heart.fragment.guide.GuideTwoFragment;

import java.util.ArrayList;
import java.util.List;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * Description:引导页
 */
@ELayout(Layout = R.layout.activity_guide)
public class GuideAct extends IWOWNBaseAct {
    @EWidget(id = R.id.viewPager)
    private ViewPager viewPager;
    private int currentPage = 0;
    private List<Fragment> fragments = null;
    /**
     * The three indicator views in page order; the list is filled once and reused if initActiveX
     * runs again.
     */
    private List<View> dotViews = null;

    @Override
    public void registNotifications() {
    }

    @Override
    public void removeNotifications() {
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{

        };
    }

    @Override
    public void handleException(SoftException e) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate because IWOWNBaseAct.onCreate reads it to turn off the
        // translucent status bar and both bar tints; the title bar and full-screen flags are also
        // applied before the base onCreate runs.
        fullScreen = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void handNotification(INotification notification) {
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        initActiveX();
    }


    public void initActiveX() {
        // The fragment list is rebuilt on every call, while the dot list is created only while it
        // is still null.
        fragments = new ArrayList<Fragment>();
        //添加引导页
        GuideOneFragment oneFragment = GuideOneFragment.newInstance("guide01");
        Fragment twoFragment = GuideTwoFragment.newInstance("guide02");
        GuideTreeFragment treeFragment = GuideTreeFragment.newInstance("guide03");
        fragments.add(oneFragment);
        fragments.add(twoFragment);
        fragments.add(treeFragment);
        if (dotViews == null) {
            dotViews = new ArrayList<View>();
            dotViews.add(findViewById(R.id.v_dot0));
            dotViews.add(findViewById(R.id.v_dot1));
            dotViews.add(findViewById(R.id.v_dot2));
        }
        //适配器
        FragmentPagerAdapter fragmentPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }
        };
        //设置适配器
        viewPager.setAdapter(fragmentPagerAdapter);
        //设置当前显示
        viewPager.setCurrentItem(0);
        //设置滑动监听事件
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
                //arg0取值为1表示在滑动，arg0取值2表示滑动结束了，arg0取值0表示什么都没做
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                //切换图片背景：当选中图片时，下方对应位置的填充图片也会长生改变
                if (position == 2) {
                    dotViews.get(0).setVisibility(View.GONE);
                    dotViews.get(1).setVisibility(View.GONE);
                    dotViews.get(2).setVisibility(View.GONE);
                } else {
                    dotViews.get(0).setVisibility(View.VISIBLE);
                    dotViews.get(1).setVisibility(View.VISIBLE);
                    dotViews.get(2).setVisibility(View.VISIBLE);
                    switch (position) {
                        // Page 0 highlights the first dot with the green focused drawable and page
                        // 1 highlights the second with dot_focused_flue; the third dot stays
                        // normal on both pages.
                        case 0:
                            //填充图片
                            dotViews.get(0).setBackgroundResource(R.drawable.dot_focused_green);
                            //没有被选中时的图片
                            dotViews.get(1).setBackgroundResource(R.drawable.dot_normal);
                            break;
                        case 1:
                            //填充的图片
                            dotViews.get(0).setBackgroundResource(R.drawable.dot_normal);
                            //没有被选中的图片
                            dotViews.get(1).setBackgroundResource(R.drawable.dot_focused_flue);
                            break;
                        default:
                            // Positions above 2 cannot occur with three pages; returning here also
                            // skips the third-dot reset.
                            return;
                    }
                    dotViews.get(2).setBackgroundResource(R.drawable.dot_normal);
                }
            }
        });

    }

}
