/*
 * Downloads an update APK and prompts the user to install it, showing progress in notification
 * 120001. onCreate starts the download, which writes to external storage when available and
 * otherwise to internal storage. FileDownLoad callbacks post their work through Handlers. When the
 * download succeeds, onDownloadComplete checks the file with isSignedLikeThisApp and opens the
 * installer only when the package name and signatures match the installed app. On a mismatch or a
 * failure the file or notification is discarded and the service stops.
 */
package com.lanvolia.heart.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.aiven.framework.controller.net.file.filedown.FileDownLoad;
import org.aiven.framework.controller.net.file.http.AjaxCallBack;
import org.aiven.framework.controller.util.imp.SDCardUtils;

/**
 * 下载安装包并提示安装的服务
 */
public class DownService extends Service {

	/**
	 * Binding is not supported; the service works only when started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		startDownload();
	}

	/**
	 * Shared by startDownload, the callbacks and the completed notification's install intent.
	 */
	private String downloadPath = "";
	/**
	 * 执行下载服务
	 */
	private void startDownload() {
		downloadPath = "";
		// The external path is used only when the SD card reports available and the storage root
		// exists.
		if(SDCardUtils.sdIsAvailable()&& Environment.getExternalStorageDirectory().exists()){
			downloadPath = MelsaviaMyApplication.DATA_BASE_SAVE_PATH+File.separator+"app_update.apk";
		}else{
			downloadPath = getApplicationContext().getFilesDir().getAbsolutePath()+"app_update.apk";
		}
		File file = new File(downloadPath);
		try {
			// Parent directories are made, any old file is deleted and an empty one is created so
			// the download starts clean; an IOException is only printed and the download still
			// proceeds.
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		showProgressNotification("正在下载",0);
		FileDownLoad fileDownLoad = new FileDownLoad();
		fileDownLoad.download("http://download.example/apk/app.apk",downloadPath, true, new AjaxCallBack() {
			public void onDownloadComplete(File t) {
				super.onSuccess(t);
				new Handler().post(new Runnable() {
					@Override
					public void run() {

						File apk = new File(downloadPath);
						// A file that fails the check is deleted and its notification cancelled
						// before the service stops, so no install prompt appears.
						if (!isSignedLikeThisApp(apk)) {
							apk.delete();
							((NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE)).cancel(120001);
							//停止服务
							stopSelf();
							return;
						}
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File(downloadPath)),
								"application/vnd.android.package-archive");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						//停止服务
						stopSelf();
					}
				});
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						((NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE)).cancel(120001);
						//停止服务
						stopSelf();
					}
				});
			}
			
			@Override
			public void onLoading(final long count, final long current) {
				super.onLoading(count, current);
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						//更新下载进度
						showProgressNotification("正下下载",(int)((float)current/(float)count*100));
					}
				});
				
			}
			
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(Object response) {
				// Every success is routed to onDownloadComplete, which calls super.onSuccess
				// itself.
				onDownloadComplete((File)response);
			}

			@Override
			public AjaxCallBack<File> progress(boolean progress, int rate) {
				return super.progress(progress, rate);
			}
		});

	}

	private boolean isSignedLikeThisApp(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		// An unparsable archive, or one with no signatures, is rejected outright.
		if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Accepted only when the package names match and the signature arrays are equal
			// element by element; if this app's own package cannot be found, the result is false.
			return getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 显示下载通知
	 * @param title
	 * @param progress
	 */
	private void showProgressNotification(String title,int progress){
		// A new notification is built on each call under the same id, so it replaces the previous
		// one; FLAG_NO_CLEAR keeps it from being swiped away.
		NotificationManager manager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(R.drawable.ic_launcher_alpha, title, when);
		RemoteViews remoteViews = new RemoteViews(getPackageName(),R.layout.ui_notivication_view);
		
		remoteViews.setTextViewText(R.id.tv, title);
		remoteViews.setTextViewText(R.id.tvGress, progress+"/100");
		remoteViews.setProgressBar(R.id.gress, 100, progress, false);
		
		notification.flags |= Notification.FLAG_NO_CLEAR;
		// At exactly 100 the notification also auto-cancels, hides the progress container and
		// opens the installer when tapped; for example 2048 of 2048 bytes reaches this branch.
		if(progress == 100){
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			remoteViews.setViewVisibility(R.id.container, View.GONE);
			remoteViews.setTextViewText(R.id.tv, "下载完毕,点击安装");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(downloadPath)),
					"application/vnd.android.package-archive");
			PendingIntent pendInt = PendingIntent.getActivity(this, 0, intent, 0);
			notification.contentIntent = pendInt;
		}
		notification.contentView = remoteViews;
		manager.notify(120001,notification);
	}
	
}
