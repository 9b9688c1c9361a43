/*
 * Lists the installed apps and lets the back image close the screen. The list is built off the
 * main thread, and a progress spinner shows until it is ready. Each time the screen is created, it
 * also switches the notification listener service component off and on again.
 */
package com.lanvolia.heart.activity.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.adapter.AppInfoAdapter;
import com.lanvolia.heart.service.MyNotificationListenerService;
import com.lanvolia.heart.util.AppInfoUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;

public class APPListActivity extends Activity {
    private ListView listView;
    private ProgressBar progressBar;

    /**
     * The component is disabled and then enabled so that the system rebinds the listener service;
     * the reverse order would leave it disabled. DONT_KILL_APP keeps this app's process alive
     * through both changes.
     */
    private void toggleNotificationListener() {
        //禁用后重新启用通知监听服务，使其重新绑定
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(MelsaviaMyApplication.sharedInstance().getApplicationContext(), MyNotificationListenerService.class), 
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);  
        pm.setComponentEnabledSetting(new ComponentName(MelsaviaMyApplication.sharedInstance().getApplicationContext(), MyNotificationListenerService.class), 
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);  

    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_applist);
		// The spinner is shown here and hidden only once the background load has set the adapter.
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.VISIBLE);
		ImageView backImg = (ImageView) findViewById(R.id.app_back);
		backImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.app_list);
		// Querying installed apps through the package manager can be slow, so both the query and
		// the adapter construction run on a separate thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				final AppInfoAdapter adapter = new AppInfoAdapter(
						AppInfoUtil.getInstalledApps(getPackageManager()),
						APPListActivity.this);
				// Views may only be changed on the UI thread, so setting the adapter and hiding
				// the spinner are posted back to it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listView.setAdapter(adapter);
						progressBar.setVisibility(View.GONE);
						
					}
				});
			}
		}).start();
		
		// This runs at once, without waiting for the list to load, and again on every onCreate,
		// including recreation after a configuration change.
		toggleNotificationListener();
		
	}
}
