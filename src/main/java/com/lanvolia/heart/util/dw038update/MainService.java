/*
 * Runs as a foreground service that connects the app to the wearable library. onCreate first makes
 * sure the stored notification app map holds both required apps, then calls registerService.
 * registerService posts the persistent notification, registers the action receiver, attaches
 * listeners to e.a(), LeProfileManager and the notification classes, and starts call and
 * notification listening. State is split between static fields (serviceInstance, running,
 * notificationReceiver) and instance fields. startCallService reads the static running flag so it
 * can start the service itself when it is not yet running. onDestroy unregisters the receivers and
 * detaches the listeners that registerService attached.
 */
package com.lanvolia.heart.util.dw038update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.SplshAct;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.dw038update.leprofiles.LeProfileManager;
import com.lanvolia.heart.util.dw038update.notification.CallStateListener;
import com.lanvolia.heart.util.dw038update.notification.NotificationConfig;
import com.lanvolia.heart.util.dw038update.notification.NotificationListener;
import com.lanvolia.heart.util.dw038update.notification.NotificationReceiver;
import com.lanvolia.heart.util.dw038update.notification.SmsService;
import com.lanvolia.heart.util.dw038update.notification.SystemNotificationService;
import com.lanvolia.heart.util.PrefsUtil;
import com.mediatek.wearable.d;
import com.mediatek.wearable.e;

import java.util.Arrays;
import java.util.Map;

public final class MainService extends Service {
	private static final String TAG = "AppManager/MainService";
	private static MainService serviceInstance; // singleton
	/**
	 * Resolved when the class loads, from MelsaviaMyApplication.sharedInstance(), so the
	 * application object must exist before this class is first touched.
	 */
	private static final Context appContext = MelsaviaMyApplication.sharedInstance().getApplicationContext();
	/**
	 * Static, so it outlives an instance: true from onCreate until onDestroy, and read by
	 * startCallService to decide whether the service must be started.
	 */
	private static boolean running = false;
	private boolean callRegistered = false;
	private boolean callListening = false;
	private boolean bleReady = false;

	private SmsService smsService = null;
	private SystemNotificationService systemNotificationService = null;
	private CallStateListener callStateListener = null;
	private NotificationListener notificationListener = null;
	private int mode = -1;


	private static NotificationReceiver notificationReceiver = null;
	public static void setNotificationReceiver(NotificationReceiver nr) { notificationReceiver = nr; }
	public static void clearNotificationReceiver() { notificationReceiver = null; }
	public static boolean enabled = false;

	public MainService() {
		Log.i(TAG, "MainService(), MainService in construction!");
	}

	/**
	 * On API 26 and later, startForegroundService obliges the started service to call
	 * startForeground soon after. registerService does that from onCreate.
	 */
	private static void startMainService() {
		Log.i(TAG, "startMainService()");
		Intent i = new Intent(appContext, MainService.class);
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			appContext.startForegroundService(i);
		}else {
			appContext.startService(i);
		}

	}

	private void updateConnectState() {

	}

    private d modeListener = new d() {

    	@Override
    	public void a(BluetoothDevice device) {

    	}

    	@Override
		public void b(BluetoothDevice device) {

    	}

    	@Override
    	public void a(int mode) {
    		Log.d(TAG, "onModeSwitch newMode = " + mode);
    	}
    	// Receives an old and a new value and always forwards to onConnectChanged first. e.a().c()
    	// runs only when the new value is 3, e.a().h() is true, and the is038update preference is
    	// false or missing (the default is false).
    	@Override
		public void a(int oldMode, int newMode) {
    		MainService.this.onConnectChanged();
    		if (newMode == 3 && e.a().h() && !PrefsUtil.getBoolean(MelsaviaMyApplication.sharedInstance(), "is038update", false)) {
    			e.a().c();
    		}
    	}
    };

	private com.lanvolia.heart.util.dw038update.leprofiles.listener.LeProfileCallback leProfileCallback = new com.lanvolia.heart.util.dw038update.leprofiles.listener.LeProfileCallback() {

	};

	public void onConnectChanged() {
		this.updateConnectState();
	}

	/**
	 * Creates a fresh listener on every call and hands it to com.mediatek.ctrl.notification.a.a.
	 * stopNotificationService passes null to the same method, and the two are meant to be used as
	 * a pair.
	 */
	public void startNotificationService() {
		Log.i(TAG, "startNotificationService()");
		this.notificationListener = new NotificationListener();
		com.mediatek.ctrl.notification.a.a(this.notificationListener);
	}

	public void stopNotificationService() {
		Log.i(TAG, "stopNotificationService()");
		com.mediatek.ctrl.notification.a.a((com.mediatek.ctrl.notification.b)null);
		this.notificationListener = null;
	}

	/**
	 * One receiver instance is registered under three separate filters, so the single
	 * unregisterReceiver call in onDestroy removes all three registrations.
	 */
	void registerSystemReceivers() {
		this.systemNotificationService = new SystemNotificationService();
		IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_LOW");
		this.registerReceiver(this.systemNotificationService, filter);
		filter = new IntentFilter("android.intent.action.ACTION_POWER_CONNECTED");
		this.registerReceiver(this.systemNotificationService, filter);
		filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
		this.registerReceiver(this.systemNotificationService, filter);
	}

	/**
	 * The CallStateListener is created only once and reused on later calls, so repeated calls
	 * re-register the same listener object instead of adding new ones.
	 */
	public void startCallService() {
		Log.i(TAG, "startCallService()");
		if (this.running == false) {
			startMainService();
		}

		if (this.callStateListener == null) {
			this.callStateListener = new CallStateListener(this.appContext);
		}

		((TelephonyManager)this.appContext.getSystemService(this.TELEPHONY_SERVICE)).listen(this.callStateListener, 32);
		this.callListening = true;
	}

    public IBinder onBind(Intent intent) {

        return null;
    }

    public void onCreate() {
    	Log.i(TAG, "onCreate()");
        super.onCreate();

        // Must be set before registerService runs, because registerService uses serviceInstance to
        // reach the notification manager and to build the notification.
        this.serviceInstance = this;
        this.running = true;
        // "MaxApp" holds the last index used in the notification app table
        Map appMap = NotificationConfig.getInstance().getAppMap();
        if (appMap.size() == 0) {
            appMap.put("MaxApp", Integer.valueOf(3));
            appMap.put(Integer.valueOf(3), NotificationConfig.REQUIRED_APP_FIRST);
            appMap.put(Integer.valueOf(3), NotificationConfig.REQUIRED_APP_SECOND);
            NotificationConfig.getInstance().saveAppMap(appMap);
        }

        // Appends the missing required entry under the next index. For example, with MaxApp at 3
        // the entry goes under key 4, MaxApp becomes 4, and the map is saved at once. This relies
        // on the map already holding a MaxApp entry.
        if (!appMap.containsValue(NotificationConfig.REQUIRED_APP_FIRST)) {
            int maxApp = Integer.parseInt(appMap.get("MaxApp").toString());
            maxApp = maxApp + 1;
            appMap.remove("MaxApp");
            appMap.put("MaxApp", Integer.valueOf(maxApp));
            appMap.put(Integer.valueOf(maxApp), NotificationConfig.REQUIRED_APP_FIRST);
            NotificationConfig.getInstance().saveAppMap(appMap);
        }

        // Same append as above, run after the first one so it sees the updated MaxApp. If both
        // required entries were missing from a map with MaxApp 3, they end up under keys 4 and 5.
        if (!appMap.containsValue(NotificationConfig.REQUIRED_APP_SECOND)) {
            int maxApp = Integer.parseInt(appMap.get("MaxApp").toString());
            maxApp = maxApp + 1;
            appMap.remove("MaxApp");
            appMap.put("MaxApp", Integer.valueOf(maxApp));
            appMap.put(Integer.valueOf(maxApp), NotificationConfig.REQUIRED_APP_SECOND);
            NotificationConfig.getInstance().saveAppMap(appMap);
        }
        this.registerService();
    }



    private void registerService() {
    	Log.i(TAG, "registerService()");
        // The channel must exist before the notification that names "hinteen_noti" is posted on
        // API 26 and later. SearchConnectService builds the same channel and uses the same
        // notification id, 1995.
        NotificationManager notificationManager = (NotificationManager) serviceInstance.getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("hinteen_noti", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLightColor(getResources().getColor(R.color.color_gray_base));

            notificationChannel.setDescription(getString(R.string.server_name));    //设置description

//创建通知渠道
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent notificationIntent = new Intent(this, SplshAct.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Resources res = MelsaviaMyApplication.sharedInstance().getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
        Notification notification = new NotificationCompat.Builder(serviceInstance)
                 .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_launcher_alpha)
                .setTicker(getString(R.string.app_name))
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText((CharSequence) getResources().getString(R.string.server_name))
                .setLargeIcon(bitmap)
                .setContentIntent(pendingIntent)
                .setChannelId("hinteen_noti")
                .build();

        startForeground(1995, notification);

			// Every action listed here is routed to actionReceiver, whose branches decide which of
			// them depend on the e.a().h() check.
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mtk.QUERY_MTK_BLUETOOTH_CONNECTION");
			filter.addAction("com.mtk.ACTOIN_QUERY_SMARTWATCH_SYNC_DATA");
			filter.addAction("com.mtk.ACTION_BLUETOOTH_SEND_EXCD_CMD");
			filter.addAction("com.mtk.ACTION_BLUETOOTH_SEND_EXCD_DATA");
			filter.addAction("com.mtk.ACTION_BLUETOOTH_SEND_MREE_CMD");
			filter.addAction("com.mtk.ACTION_BLUETOOTH_SEND_MREE_DATA");
			filter.addAction("com.mtk.shake_hand_fail");
			filter.addAction("Wearable.action.ReceiveCMD");
			filter.addAction("Wearable.ReadDataParser.Error");
			this.registerReceiver(this.actionReceiver, filter);

		e.a().a(com.mediatek.ctrl.notification.a.a(this.appContext));
		e.a().a(com.mediatek.ctrl.a.b.a());
		FeatureConfig.isFeatureEnabled();

		e.a().a(modeListener);
		LeProfileManager.getInstance().setListener(this.leProfileCallback);
		com.mediatek.ctrl.b.a.a.a(this.appContext);

		this.registerSystemReceivers();

		// Each start call has its own try block, so a failure in call listening still lets
		// notification listening start and does not abort onCreate.
		try {
			startCallService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			startNotificationService();
		} catch (Exception e) {
			e.printStackTrace();
		}

    }

	/**
	 * The sync-data action is ignored. The handshake-failure and parser-error actions are handled
	 * unconditionally. Every other listed action is handled only while e.a().h() is true; when it
	 * is false, any of them is answered with a QUERY_BLUETOOTH_CONNECTION_FALSE broadcast.
	 */
	private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "MainService onReceive action = " + action);
			if ("com.mtk.ACTOIN_QUERY_SMARTWATCH_SYNC_DATA".equals(action)) {
				;
			} else {
				Toast mtoast = null;
				if ("com.mtk.shake_hand_fail".equals(action)) {
					mtoast = Toast.makeText(appContext, "action_shake_hand_fail", Toast.LENGTH_SHORT);
					mtoast.show();
				} else if ("Wearable.action.ReceiveCMD".equals(action)) {
					String receivedCmd = intent.getStringExtra("ReceiveCMD");

				} else {
					if ("Wearable.ReadDataParser.Error".equals(action)) {
						String errorLog = intent.getStringExtra("ErrorLog");
						mtoast = Toast.makeText(appContext, errorLog, Toast.LENGTH_LONG);
						mtoast.show();
					} else if (e.a().h()) {
						// Answers the connection query positively, since this branch is reached
						// only when e.a().h() is true.
						if ("com.mtk.QUERY_MTK_BLUETOOTH_CONNECTION".equals(action)) {
							intent = new Intent();
							intent.setAction("com.mtk.QUERY_BLUETOOTH_CONNECTION_TRUE");
							appContext.sendBroadcast(intent);
						} else if ("com.mtk.ACTION_BLUETOOTH_SEND_EXCD_CMD".equals(action)) {
							String head = new String();
							String body = new String();

							try {
								// A missing EXTRA_DATA makes the String constructor throw, and the
								// catch below absorbs it. For the text "a b c d e xyz", the head
								// is "a b c d e " with its five spaces and the body is "xyz". With
								// fewer than five spaces, the body stays empty.
								byte[] data = intent.getByteArrayExtra("EXTRA_DATA");
								String text = new String(data);
								Log.i(TAG, "GET EXCD CMD FROM THRIDPARTY:" + Arrays.toString(data));
								int spaces = 0;
								// everything after the fifth space is the body
								for (int index = 0; index < text.length(); index++) {
									char ch = text.charAt(index);
									if (spaces == 5) {
										body = body + ch;
									} else {
										head = head + ch;
										if (ch == ' ') {
											spaces++;
										}
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else if ("com.mtk.ACTION_BLUETOOTH_SEND_EXCD_DATA".equals(action)) {
							Log.i(TAG, "GET EXCD DATA FROM THRIDPARTY: RETURN");
						} else if ("com.mtk.ACTION_BLUETOOTH_SEND_MREE_CMD".equals(action)) {
							try {
								byte[] data = intent.getByteArrayExtra("EXTRA_DATA");
								Log.i(TAG, "GET MREE CMD FROM THRIDPARTY:" + Arrays.toString(data));
								// Both buffers are sized to the whole input, because either part
								// may take every byte. The loop mirrors the text split above, with
								// byte 32 being the ASCII space.
								byte[] headBuffer = new byte[data.length];
								byte[] bodyBuffer = new byte[data.length];
								int spaces = 0;
								int headLength = 0;
								int bodyLength = 0;

								// everything after the fifth space is the body
								for (int index = 0; index < data.length; index++) {
									if (spaces == 5) {
										bodyBuffer[bodyLength] = data[index];
										bodyLength++;
									} else {
										headBuffer[headLength] = data[index];
										headLength++;
										if (data[index] == 32) {
											spaces++;
										}
									}
								}

								// Trims the two oversized buffers to the counted lengths, so
								// headBytes and bodyBytes hold exactly the split parts.
								byte[] headBytes = new byte[headLength];
								byte[] bodyBytes = new byte[bodyLength];
								System.arraycopy(headBuffer, 0, headBytes, 0, headLength);
								System.arraycopy(bodyBuffer, 0, bodyBytes, 0, bodyLength);
								String command = new String(headBytes);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else if ("com.mtk.ACTION_BLUETOOTH_SEND_MREE_DATA".equals(action)) {
							Log.i(TAG, "GET MREE DATA FROM THRIDPARTY: TETURN");
						}
					} else {
						// Reached for any remaining action while e.a().h() is false, so the
						// connection query and every send action all get the FALSE broadcast.
						intent = new Intent();
						intent.setAction("com.mtk.QUERY_BLUETOOTH_CONNECTION_FALSE");
						appContext.sendBroadcast(intent);
					}

				}
			}
		}
	};

	public void onDestroy() {
		Log.i(TAG, "onDestroy()");

		// Unregisters actionReceiver and detaches the listeners attached in registerService, so
		// that no callback reaches this destroyed instance.
		this.unregisterReceiver(this.actionReceiver);

		e.a().b(com.mediatek.ctrl.notification.a.a(this.appContext));
		FeatureConfig.isFeatureEnabled();

		e.a().b(this.modeListener);
		LeProfileManager.getInstance().clearListener();
		// Clearing the static flag means a later startCallService call will start the service
		// again.
		this.running = false;
		this.unregisterReceiver(this.systemNotificationService);
		this.systemNotificationService = null;
		this.stopNotificationService();

	}

}
