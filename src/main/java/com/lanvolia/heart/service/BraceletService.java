/*
 * Connects the app's notification bus to a bracelet BLE SDK in both directions. handleNotification
 * maps integer notification types to methods that build command bytes through getCommander and
 * hand them on. The SDK callbacks onDeviceFound, onConnectionStateChanged, onDataChannelReady and
 * onResultReady carry device events back. Result parsing runs on a cached thread pool, which sends
 * data to DeviceDataHandler or to index walkers that compare device index tables with stored
 * sequence numbers and queue missing ranges in SyncManager. After a connection, finishBinding
 * starts a one-second scan timer that finishes post-connect setup once connected turns true; until
 * then it periodically disconnects and may ask for a new connection.
 */
package com.lanvolia.heart.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.dao.BraceletDeviceDao;
import com.lanvolia.heart.dao.EcgDao;
import com.lanvolia.heart.dao.EcgIndexDao;
import com.lanvolia.heart.dao.HealthDataStore;
import com.lanvolia.heart.dao.SportGroupManager;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3BraceletDeviceModel;
import com.lanvolia.heart.model.TbV3DrinkModel;
import com.lanvolia.heart.model.TbV3ECGIndexModel;
import com.lanvolia.heart.model.TbV3SportGroupModel;
import com.lanvolia.heart.model.entry.GpsToolModel;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.SyncManager;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.GpsToolStore;
import com.lanvolia.heart.util.HttpRequester;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.PreferenceUtil;
import com.melsavia.android_melsavia_ble.a.a.c;
import com.melsavia.android_melsavia_ble.a.a.e;
import com.melsavia.android_melsavia_ble.core.d;
import com.melsavia.android_melsavia_ble.model.CurrData_0x29;
import com.melsavia.android_melsavia_ble.model.FMdeviceInfo;
import com.melsavia.android_melsavia_ble.model.GnssMinData;
import com.melsavia.android_melsavia_ble.model.HealthMinData;
import com.melsavia.android_melsavia_ble.model.HeartRateDetial;
import com.melsavia.android_melsavia_ble.model.HeartRateParams;
import com.melsavia.android_melsavia_ble.model.IndexTable;
import com.melsavia.android_melsavia_ble.model.KeyModel;
import com.melsavia.android_melsavia_ble.model.Power;
import com.melsavia.android_melsavia_ble.model.Result;
import com.melsavia.android_melsavia_ble.model.SportType;
import com.melsavia.android_melsavia_ble.model.TB_v3_heartRate_data_hours;
import com.melsavia.android_melsavia_ble.model.TB_v3_sleep_data;
import com.melsavia.android_melsavia_ble.model.TB_v3_sport_data;
import com.melsavia.android_melsavia_ble.model.WristBand;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.controller.database.sqlite.DbModel;
import org.aiven.framework.controller.util.imp.log.Logs;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * Single shared instance obtained through getInstance; getCommander also passes this instance to
 * the commander on every call.
 */
public class BraceletService extends BaseContextService {

    /**
     * Created lazily on the first getInstance call; later calls reuse it whatever context they
     * pass.
     */
    private static BraceletService  _instance = null;
    /**
     * Created on first use by getVibrator and cleared by releaseResources, so the getter builds a
     * new one afterwards.
     */
    private Vibrator vibrator;
    /**
     * Created on first use by getSoundPool and released and nulled by releaseResources.
     */
    private SoundPool soundPool;
    /**
     * Set true by onDataChannelReady and by every onResultReady task, and set false by
     * disconnectDevice; the scan timer task reads it once per tick to decide whether post-connect
     * setup can run.
     */
    private boolean connected = false;
    /**
     * Last device passed to onDeviceFound; disconnectDevice and connectBracelet reset it to null,
     * after which the next found device is always announced.
     */
    private WristBand wristBand;
    /**
     * Runs each onResultReady dispatch off the callback thread; a cached pool can run several
     * results at once, so their processing order is not fixed.
     */
    ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Map with "device_id" and "device_name" from the last connectBracelet call;
     * updateDeviceAfterConnect copies it into the session and the scan timer resends it to
     * reconnect.
     */
    private HashMap<String, String> deviceInfo;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Time of the last index request round in syncDataIfDue; 0 lets the first call go through at
     * once.
     */
    long lastSyncTime = 0;
    private Timer scanTimer = null;
    private TimerTask scanTimerTask = null;
    /**
     * Addresses already announced since the last scan start; toggleScan and stopScanAndClear empty
     * it.
     */
    private ArrayList<String> scannedAddresses;
    /**
     * Ticks counted by the scan timer while not connected; reset to 0 each time it reaches 20.
     */
    private int timerTicks = 0;

    /**
     * Adds the default sport group when the user has none for the current bracelet; a null or
     * empty list both count as none, so an existing group is never duplicated here.
     */
    private void syncSportGroups() {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        List<TbV3SportGroupModel> list = SportGroupManager.getInstance().listByDevice(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
        if(list == null || list.size() == 0) {
            SportGroupManager.getInstance().addDefaultGroupAndNotify();
        }
    }

    /**
     * Sends type 1048620, which handleNotification routes to readDayData, then one second later
     * type 1048577, which it routes to readSegmentData, so segment reading starts after the
     * day-data request.
     */
    private void notifyProjectReady() {
        Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048620, true));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048577, true));
            }
        }, 1000);
    }

    /**
     * Uses only the text before the first dash: a birth string with three dash-separated parts
     * gives the current year minus the first part, so a year field 40 below the current year
     * yields 40. Strings without a dash, or with another part count, give 0. A non-numeric year
     * field makes parseInt throw NumberFormatException.
     */
    private int getAge(String date) {
        int age = 0;

        if (date.contains("-")) {
            String[] strings = date.split("-");
            if (strings.length == 3) {
                age = DateUtils.getCurrentYear() - Integer.parseInt(strings[0]);
            }
        }

        return age;
    }

    /**
     * Lazy creation without locking, so first calls from two threads at once could each build an
     * instance.
     */
    public static BraceletService getInstance(Context context) {
        if (_instance == null) {
            _instance = new BraceletService(context);
        }
        return _instance;
    }

    private BraceletService(Context context) {
        super(context);
    }

    /**
     * Puts the index type (97, 98 or 100) under "key" and the table item under "value" and passes
     * the map to SyncManager.enqueueData, then also registers the item with addIndexEntity under
     * the same key.
     */
    private void saveIndexItem(int key, IndexTable.a item) {
        Map<String, Object> object = new HashMap<String, Object>();
        object.put("key", key);
        object.put("value", item);
        SyncManager.getInstance().enqueueData(object);
        SyncManager.getInstance().addIndexEntity(item, key);
    }

    /**
     * Builds the map that sendUserProfile reads: height and weight come from CommonUtil defaults,
     * "sex" is true when the session sex parses to 0 (an unparseable value also gives 0), "age"
     * holds the birth string rather than a number, and "goal" holds the step target as text. The
     * map goes out as type 1048580, which handleNotification routes to sendUserProfile; any
     * exception, such as a null session, is printed and swallowed.
     */
    private void sendPersonalInfo(Session session) {
        try {
            Logs.logPint("BraceletLog", "手环切换了....重新设置体重等信息");
            HashMap<String, Object> obj = new HashMap<String, Object>();
            obj.put("height", CommonUtil.getDefaultTargetValue(MelsaviaMyApplication.sharedInstance(), session, 10000));// 设置默认值
            obj.put("weight", CommonUtil.getDefaultTargetValue(MelsaviaMyApplication.sharedInstance(), session, 10001));//设置默认值
            obj.put("sex", CommonUtil.parseIntOr(session.getSex(), 0) == 0);
            obj.put("age", CommonUtil.orDefault(session.getBirth(), "1987-08-30"));
            obj.put("goal", session.getTargetSteps() + "");
            Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048580, obj));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores one ECG index record for the current user and bracelet, keyed by a date number built
     * from the year plus two-digit month and day; month 3 and day 7 append "0307" to the year
     * digits. A non-numeric result makes Long.parseLong throw.
     */
    private void saveEcgIndex(IndexTable.a item) {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        String date = item.a() + DateUtils.padTwoDigits(item.b()) +
                DateUtils.padTwoDigits(item.c());
        EcgIndexDao.getInstance().save(new TbV3ECGIndexModel(session.getBluetoothDeviceId(),
                session.getUid() + "", item.a(), item.b(), item.c(), item.d(), item.e(), Long.parseLong(date), 100));
    }


    /**
     * Vibrates the phone for 5000 ms.
     */
    private void vibrateDevice() {
        Vibrator vibrator = getVibrator();
        vibrator.vibrate(5000);
    }

    /**
     * The sample load and the play both post to the calling thread's Looper, so this must run on a
     * thread that has one; the 500 ms delay gives the load time to finish before play runs. Only
     * the load posting is inside the try block.
     */
    private void playFindPhoneSound() {
        try {
            new Handler(Looper.myLooper()).post(new Runnable() {
                public void run() {
                    getSoundPool().load(MelsaviaMyApplication.sharedInstance(), R.raw.song, 1);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            public void run() {
                getSoundPool().play(1, 1, 1, 0, 0, 1);
            }
        }, 500);
    }


    /**
     * Lazily creates the list so callers never see null.
     */
    private ArrayList<String> getScannedAddresses() {
        if (scannedAddresses == null) {
            scannedAddresses = new ArrayList<>();
        }
        return scannedAddresses;
    }


    /**
     * Throttles index requests: they go out only when more than 6000 ms have passed since the last
     * round and SyncManager reports no sync in progress. With a last round at t, a call at t+4000
     * does nothing and one at t+7000 runs. Math.abs lets a backwards clock change still pass.
     * Types 97, 100 and 98 are requested after enableSync, and their replies come back through
     * onResultReady cases with the same numbers.
     */
    private void syncDataIfDue() {
        if (Math.abs(System.currentTimeMillis() - lastSyncTime) > 6 * 1000
                && !SyncManager.getInstance().isSyncing()) {
            Log.d("BraceletLog", "getDayBy038: ");
            enableSync();
            requestHealthIndex();
            requestEcgIndex();
            requestGnssIndex();
            lastSyncTime = System.currentTimeMillis();
        }
    }

    private void enableSync() {
        d commander = getCommander();
        commander.b(true);
    }

    /**
     * 97 matches the onResultReady case that sends IndexTable results to sendHealthIndex.
     */
    private void requestHealthIndex() {
        d commander = getCommander();
        commander.a(new int[]{97});
    }

    /**
     * 100 matches the onResultReady case that sends IndexTable results to sendEcgIndex.
     */
    private void requestEcgIndex() {
        d commander = getCommander();
        commander.a(new int[]{100});
    }

    /**
     * 98 matches the onResultReady case that sends IndexTable results to sendGnssIndex.
     */
    private void requestGnssIndex() {
        d commander = getCommander();
        commander.a(new int[]{98});
    }

    /**
     * Runs when the SDK reports a connection: it performs the same e()/d() step as stopScan,
     * reopens binding and starts the scan timer that completes setup. After 3.5 s it sends type
     * 1048579, which handleNotification routes to syncTime.
     */
    private void finishBinding() {
        d commander = getCommander();
        if (commander.e()) {
            commander.d();
        }
        MelsaviaMyApplication.sharedInstance().getStateModel().setIsBinding(false);
        startScanTimer();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "source", 1048579, null));

            }
        }, 3500);
    }

    /**
     * Handles type 1048655, which resetDeviceQueue and connectBracelet send; besides c.a().c() it
     * stops SyncManager.
     */
    private void cleanupConnection() {
        if (getCommander() != null) {
            c.a().c();
            SyncManager.getInstance().stopSync();
            Log.d("BraceletLog", "disconnectClean: clearQueue ");
        }
    }

    /**
     * The state and notification steps are in try, but the finally block always clears wristBand
     * and connected and runs the e()/d() step, so the scan timer sees a disconnect even when a
     * step above throws. Called by the scan timer every 20 ticks, by
     * onConnectionStateChanged(false) and by type 1048612.
     */
    private void disconnectDevice() {
        try {
            MelsaviaMyApplication.sharedInstance().getStateModel().setConnect(false);

            resetDeviceQueue();

            Logs.logPint("BraceletLog", "已和手环断开...");
            Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048626, ""));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            wristBand = null;
            connected = false;
            d commander = getCommander();
            if (commander.e()) {
                commander.d();
            }
        }
    }

    /**
     * Ten rounds each call g() and send type 1048655, which handleNotification routes to
     * cleanupConnection, so cleanupConnection can run up to ten times per call.
     */
    private void resetDeviceQueue() {
        if (getCommander() != null) {
            for (int i = 0; i < 10; i++) {
                getCommander().g();
                Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048655, ""));
            }
        }
    }

    /**
     * Copies deviceInfo into the session, using the localized unknown-name string when device_name
     * is empty, then saves the session under "PARAM_SESSION". It also sets "from_where" to 214375,
     * the value onDeviceFound requires before it auto-connects. A missing device_id makes toString
     * throw NullPointerException, which the catch prints.
     */
    private void updateDeviceAfterConnect() {
        Log.d("BraceletLog", "updateDeviceAfterConnectDevice: ");
        try {
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            if (!CommonUtil.isEmpty(deviceInfo) && session != null) {
                String device_name;
                if (CommonUtil.isEmpty((Object) deviceInfo.get("device_name"))) {
                    device_name = MelsaviaMyApplication.sharedInstance().getApplicationContext().getResources().getString(R.string.unknow);
                } else {
                    device_name = CommonUtil.orDefault(deviceInfo.get("device_name"), "");
                }
                Log.d("BraceletLog", "updateDeviceAfterConnectDevice: " + device_name);
                Logs.logPint("BraceletLog", "设备已连接,正在设置蓝牙参数:" + device_name + ",地址:" + CommonUtil.orDefault(deviceInfo.get("device_id").toString(), ""));

                session.setBluetoothDeviceId(CommonUtil.orDefault(deviceInfo.get("device_id"), ""));
                session.setBluetoothDeviceName(CommonUtil.orDefault(device_name, ""));
                PrefsUtil.putObject(MelsaviaMyApplication.sharedInstance(), "PARAM_SESSION", session);// 保存session 到本地
                PrefsUtil.putInt2(MelsaviaMyApplication.sharedInstance(), "from_where", 214375);
                MelsaviaMyApplication.sharedInstance().setSession(session);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Keeps one device record enabled. For a bracelet without a record, every enabled record is
     * set to "0" and a new record with "1" and today's date is inserted. For a known bracelet, its
     * records are set to "1" and all others to "0". Example: records A enabled and B disabled;
     * connecting new C disables A and inserts C; connecting B sets B to "1" and A to "0".
     */
    private void saveBraceletDeviceRecord() {
        try {
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            if (!CommonUtil.isNullOrEmpty(session.getBluetoothDeviceId())) {
                TbV3BraceletDeviceModel entity = BraceletDeviceDao.getInstance().findByDeviceId(String
                        .valueOf(session.getUid()), session.getBluetoothDeviceId());

                if (entity == null) {// no record for this device yet
                    List<TbV3BraceletDeviceModel> list = BraceletDeviceDao.getInstance().findAll();
                    // Updates here use each record's own uid, while the other branch uses the
                    // session uid.
                    for (TbV3BraceletDeviceModel compareVO : list) {
                        if (CommonUtil.parseIntOr(compareVO.getEnable(), 0) == 1) {
                            compareVO.setEnable(String.valueOf(0));
                            BraceletDeviceDao.getInstance().updateByDeviceId(compareVO.getUid(), compareVO.getBluetoothDeviceId(), compareVO);
                        }
                    }

                    TbV3BraceletDeviceModel vo = new TbV3BraceletDeviceModel(session.getBluetoothDeviceName(),
                            session.getBluetoothDeviceId(), "", "", DateUtils.format(System.currentTimeMillis(), "yyyy-MM-dd"),
                            String.valueOf(session.getUid()), String.valueOf(1));
                    vo.setOriginalDeviceName(session.getBluetoothDeviceName());
                    BraceletDeviceDao.getInstance().save(vo);

                } else {
                    List<TbV3BraceletDeviceModel> list = BraceletDeviceDao.getInstance().findAll();
                    for (TbV3BraceletDeviceModel compareVO : list) {
                        if (compareVO.getBluetoothDeviceId().equals(entity.getBluetoothDeviceId())) {
                            compareVO.setEnable(String.valueOf(1));
                            BraceletDeviceDao.getInstance().updateByDeviceId(String.valueOf(session.getUid()), compareVO.getBluetoothDeviceId(), compareVO);
                        } else {
                            compareVO.setEnable(String.valueOf(0));
                            BraceletDeviceDao.getInstance().updateByDeviceId(String.valueOf(session.getUid()), compareVO.getBluetoothDeviceId(), compareVO);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The notification object must be an Integer, which becomes the second argument alongside 2
     * and 6; a null object sends nothing and another type throws ClassCastException.
     */
    private void sendSettingCommand(INotification arg) {
        if (arg.getObj() != null) {
            int connectionHandle = (Integer) arg.getObj();
            byte[] bytes = getCommander().a(2, connectionHandle, 6, null);
            e task = new e(MelsaviaMyApplication.sharedInstance(), bytes);
            c.a().a(task);
        }

    }


    /**
     * A cancelled Timer cannot schedule again, so any old timer and task are cancelled and new
     * ones made; ticks restart at 0 and the task runs at once and then every 1000 ms on the timer
     * thread.
     */
    private void startScanTimer() {
        try {
            if (scanTimer == null) {
                scanTimer = new Timer();
            } else {
                scanTimer.cancel();
                scanTimer = null;
                scanTimer = new Timer();
            }

            if (scanTimerTask != null) {
                scanTimerTask.cancel();
                scanTimerTask = null;
            }

            timerTicks = 0;
            scanTimerTask = new TimerTask() {
                @Override
                public void run() {
                    System.out.println("++++++++++++++++++++++++" + connected + "++++++++++++++++++++++++" + timerTicks);
                    // Once connected, setup runs in this order: profile to the bracelet, session
                    // update, connect flag, default sport group, day and segment reads, type
                    // 1048599, device record, then the timer is cancelled so this branch runs once
                    // per start.
                    if (connected) {
                        System.out.println("--------------------------------------------1");
                        Session session = MelsaviaMyApplication.sharedInstance().getSession();
                        sendPersonalInfo(session);
                        updateDeviceAfterConnect();
                        MelsaviaMyApplication.sharedInstance().getStateModel().setConnect(true);
                        syncSportGroups();
                        notifyProjectReady();
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PrefsUtil.getBoolean2(MelsaviaMyApplication.sharedInstance(), "isbind", false);
                            }
                        }, 10000);

                        Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048599, ""));
                        saveBraceletDeviceRecord();
                        cancelTimer(scanTimer, scanTimerTask);
                    } else {
                        // Counting from 0, the run that finds 20 is the 21st, about 20 s after
                        // start; it disconnects, resets to 0 and the increment below makes it 1,
                        // so later disconnects come every 20 runs while still not connected.
                        if (timerTicks == 20) {
                            disconnectDevice();
                            // Reconnects only when the last connectBracelet map has a device_id:
                            // with "isbind" true it resends the map as type 1048597, which routes
                            // to connectBracelet; otherwise the timer stops. Without a device_id
                            // the timer keeps ticking.
                            if (deviceInfo != null && !deviceInfo.isEmpty() && !CommonUtil.isNullOrEmpty(deviceInfo.get("device_id"))) {
                                System.out.println("--------------------------------------------2");
                                boolean isBind = PrefsUtil.getBoolean2(MelsaviaMyApplication.sharedInstance(), "isbind", false);
                                if (isBind) {
                                    Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048597, deviceInfo));
                                } else {
                                    cancelTimer(scanTimer, scanTimerTask);
                                }
                            }
                            timerTicks = 0;
                        }
                        timerTicks++;
                    }
                }
            };
            scanTimer.schedule(scanTimerTask, 0, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The notification object must be an ArrayList, passed with 3, 0, 0; a null object sends
     * nothing.
     */
    private void sendSegmentList(INotification arg) {
        if (arg.getObj() != null) {
            ArrayList list = (ArrayList) arg.getObj();
            byte[] bytes = getCommander().a(3, 0, 0, list);
            e task = new e(MelsaviaMyApplication.sharedInstance(), bytes);
            c.a().a(task);
        }

    }

    /**
     * Fetched from the application on first use and reused until releaseResources clears it.
     */
    public Vibrator getVibrator() {
        if (vibrator == null) {
            vibrator = ((Vibrator) MelsaviaMyApplication.sharedInstance()
                    .getSystemService(Context.VIBRATOR_SERVICE));
        }
        return vibrator;
    }


    /**
     * Forwards the six values to the commander unchanged, without the byte wrapping the other
     * senders use.
     */
    public void sendCommandParams(int index, int curHour, int sleepHours, int OnlyShowMac, int sos, int pushSwitch) {
        getCommander().a(index, curHour, sleepHours, OnlyShowMac, sos, pushSwitch);
    }


    /**
     * After the superclass call, the rest runs on the executor. Each result, whatever its ID,
     * marks connected and stores the current time under "LastSyncTime". Each case casts to the
     * type it expects, so a mismatch throws ClassCastException inside the task and ends it. IDs
     * without a case are ignored. For 97, 98 and 100 an IndexTable goes to the matching index
     * walker and any other result to DeviceDataHandler.
     */
    @Override
    public void onResultReady(final int cmdID, final Result result) {
        super.onResultReady(cmdID, result);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                connected = true;

                // "hh" makes this log prefix a 12-hour time, while the stored preference uses
                // 24-hour "HH".
                String prefix = "Sync:" + DateUtils.format(System.currentTimeMillis(), "yyyyMMdd hh:mm") + " ";
                PrefsUtil.putString2(MelsaviaMyApplication.sharedInstance().getApplicationContext(), "LastSyncTime", DateUtils.format(System.currentTimeMillis(), "dd-MM-yyyy HH:mm"));
                switch (cmdID) {
                    case 0:
                        FMdeviceInfo deviceInfo = (FMdeviceInfo) result;
                        DeviceDataHandler.getInstance().onFirmwareInfo(deviceInfo);
                        break;
                    case 1:
                        Power power = (Power) result;
                        DeviceDataHandler.getInstance().onPower(power);
                        break;
                    // The result is cast but nothing else is done with it.
                    case 26:
                        SportType sportType = (SportType) result;
                        break;
                    case 40:
                        if (result instanceof TB_v3_sleep_data) {
                            DeviceDataHandler.getInstance().onSleepData(result);
                            HttpRequester.appendToLinksmartLog(prefix + ((TB_v3_sleep_data) result).toString(), "CMD_SEGMENT_DATA_SlEEP.txt");
                        } else if (result instanceof TB_v3_sport_data) {
                            DeviceDataHandler.getInstance().onSportData(result);
                            try {
                                HttpRequester.appendToLinksmartLog(prefix + ((TB_v3_sport_data) result).toString(), "CMD_SEGMENT_DATA_SPORT.txt");

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 41:
                        CurrData_0x29 currData = (CurrData_0x29) result;
                        DeviceDataHandler.getInstance().saveDailyData(currData);
                        break;
                    case 64:
                        KeyModel model = (KeyModel) result;
                        DeviceDataHandler.getInstance().onKeyEvent(model);
                        break;
                    case 80:
                        HeartRateParams rateParams = (HeartRateParams) result;
                        DeviceDataHandler.getInstance().onHeartRateParams(rateParams);
                        break;
                    case 81:
                        HeartRateDetial heartRateDetial = (HeartRateDetial) result;
                        DeviceDataHandler.getInstance().onHeartRateDetail(heartRateDetial);
                        break;
                    case 83:
                        TB_v3_heartRate_data_hours hours = (TB_v3_heartRate_data_hours) result;
                        DeviceDataHandler.getInstance().onHeartRateHours(hours);
                        break;
                    case 96:
                        DeviceDataHandler.getInstance().onHealthDailyData(result);
                        break;
                    case 97:
                        if (result instanceof IndexTable) {
                            sendHealthIndex((IndexTable) result);
                        } else if (result instanceof HealthMinData) {
                            DeviceDataHandler.getInstance().onHealthMinData(result);
                        }
                        break;
                    case 98:
                        if (result instanceof IndexTable) {
                            sendGnssIndex((IndexTable) result);
                        } else if (result instanceof GnssMinData) {
                            DeviceDataHandler.getInstance().onGnssData(result);
                        }
                        break;
                    case 100:
                        if (result instanceof IndexTable) {
                            sendEcgIndex((IndexTable) result);
                        } else {
                            DeviceDataHandler.getInstance().onEcgData(result);
                        }
                        break;
                }
            }
        });


    }

    /**
     * Adds nothing beyond the superclass handling.
     */
    @Override
    public void onDataReceived(final int cmdID, final byte[] data) {
        super.onDataReceived(cmdID, data);
    }

    /**
     * Walks the table items from last to first. Both ends above 4095 lose 4096, so 4100 becomes 4.
     * A stored sequence of -1 skips the item; a positive one moves the start to one past it; 0
     * leaves the start as sent. Example: start 10, end 50, stored 30 gives 31 to 50. Only items
     * whose start and end still differ are queued as type 97; any exception ends the whole walk.
     */
    public void sendHealthIndex(IndexTable item) {

        try {
            if (item == null) {
                Log.i("BraceletLog1", "sendCmdByIndex: min index  null ");
                return;
            }

            HealthDataStore.getInstance().queryDayGroups(97);


            List<IndexTable.a> listIndexDesc = item.getTableItems();

            for (int i = 0; i < listIndexDesc.size(); i++) {
                IndexTable.a item2 = listIndexDesc.get(listIndexDesc.size() - 1 - i);

                int seq = HealthDataStore.getInstance().queryLastSeq(item2);
                Log.i("BraceletLog1", "IndexTable: date " + item2.b()
                        + " " + item2.c()
                        + " ------ " + item2.d() + "--" + item2.e() + " 97");
                if (item2.d() > 4095) {
                    item2.d(item2.d() - 4096);
                }

                if (item2.e() > 4095) {
                    item2.e(item2.e() - 4096);
                }

                // -1 from queryLastSeq means the item is not requested at all.
                if(seq == -1) {
                    continue;
                }
                if (seq > 0) {
                    seq++;
                    item2.d(seq);
                }
                Log.i("BraceletLog1", "sendCmdByIndex: item " + item2.d() + "--" + item2.e() + " 97");
                if (item2.d() != item2.e()) {
                    saveIndexItem(97, item2);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A device is announced as type 1048596 when no device was seen before, or when its address
     * differs from the last one and has not been announced since the scan started. Example: after
     * a reset, A, B, A announces A and B only. Then, if a bracelet id is saved, "isbind" is true,
     * "from_where" is 214375 (also the default) and the address matches with no binding in
     * progress, type 1048597 asks connectBracelet to connect to the saved device.
     */
    @Override
    public void onDeviceFound(WristBand dev) {
        super.onDeviceFound(dev);


        if (dev != null) {

            System.out.println("TEST 扫描到设备dev：" + dev.b() + "; RSSI:" + dev.a() + "; Address:" + dev.c());
            if (wristBand == null || (wristBand != null && !wristBand.c().equals(dev.c()) && !getScannedAddresses().contains(dev.c()))) {
                Logs.logPint("BraceletLog", "扫描成功了...." + dev.b());
                getScannedAddresses().add(dev.c());
                Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048596, dev));
            }
            wristBand = dev;
            String bluetoothDeviceId = MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId();
            int from_where = PrefsUtil.getInt2(MelsaviaMyApplication.sharedInstance(), "from_where", 214375);
            if (!CommonUtil.isNullOrEmpty(bluetoothDeviceId)
                    && PrefsUtil.getBoolean2(MelsaviaMyApplication.sharedInstance(), "isbind", false)
                    && from_where == 214375) {
                Logs.logPint("BraceletLog", "扫描成功后,正在开始自动连接" + dev.b());
                System.out.println("bluetoothDeviceId == " + bluetoothDeviceId);
                System.out.println("address == " + dev.c());
                System.out.println(bluetoothDeviceId.equals(dev.c()));
                if (bluetoothDeviceId.equals(dev.c()) && !MelsaviaMyApplication.sharedInstance().getStateModel().isBinding()) {
                    final HashMap<String, String> device = new HashMap<String, String>();
                    device.put("device_id", bluetoothDeviceId);
                    device.put("device_name", MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceName());
                    Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048597, device));
                }
            }
        }
    }

    /**
     * Cancels both the timer and the task and prints any exception; the fields still point at the
     * cancelled objects until startScanTimer replaces them.
     */
    public void cancelTimer(Timer timer, TimerTask timerTask) {
        try {
            if (timer != null) {
                timer.cancel();
            }
            if (timerTask != null) {
                timerTask.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Maps each notification type to one method; unknown types are ignored. 1048578 and 1048620
     * both read day data, three push types share sendPushMessage, and 256 resends the profile
     * built from the current session.
     */
    public void handleNotification(INotification notification) {
        int notiType = notification.getType();
        switch (notiType) {
            case 1048576:
                toggleScan(notification);
                break;

            case 1048578:
            case 1048620:
                readDayData(notification);
                break;
            case 1048577:
                readSegmentData(notification);
                break;
            case 1048579:
                syncTime(notification);
                Log.d("BraceletLog", "handleBraceletDataResult: " + notification.getMediatorName());
                break;
            case 1048632:
                requestBattery();
                break;
            case 1048617:
                requestSdkVersion();
                break;
            case 1048618:
                requestDeviceInfo();
                break;
            case 1048621:
                requestFirmwareUpgrade();
                break;
            case 1048581:
                sendGeneralSettings(notification);
                break;
            case 1048597:
                connectBracelet(notification);
                break;
            case 1048611:
                stopScan(notification);
                break;
            case 1048616:
                stopScanAndClear(notification);
                break;
            case 1048612:
                disconnectDevice();
                break;

            case 1048593:
            case 1048622:
            case 1048623:
                sendPushMessage(notification);
                break;
            case 1048628:
                requestSupportedSports(notification);
                break;
            case 1048629:
                sendSportGoals(notification);
                break;
            case 1048630:
                requestHeartRateSync(notification);
                break;

            case 1048644:
                requestHourlyHeartRate(notification);
                break;

            case 1048631:
                setHeartRateParams(notification);
                break;
            case 1048633:
                requestSportGoal();
                break;
            case 1048655:
                cleanupConnection();
                break;
            case 1048592:
                sendCameraMode(notification);
                break;
            case 1048595:
                findPhone(notification);
                break;
            case 1048646:
                sendSegmentList(notification);
                break;
            case 1048647:
                sendSettingCommand(notification);
                break;
            case 1048584:
                sendCalendarEvent(notification);
                break;
            case 1048583:
                sendAlarm(notification);
                break;
            case 1048582:
                sendSitAlarm(notification);
                break;
            case 1048610:
                sendWeather(notification);
                break;
            case 1048585:
                sendAlarmRemove(notification);
                break;
            case 10000:
                sendDrinkReminder(notification);
                break;
            case 1048580:
                sendUserProfile(notification);
                break;
            case 256:
                sendPersonalInfo(MelsaviaMyApplication.sharedInstance().getSession());
                break;
        }
    }

    /**
     * A connection finishes binding and starts the setup timer; a disconnection runs the full
     * disconnect cleanup.
     */
    @Override
    public void onConnectionStateChanged(boolean isConnected) {
        super.onConnectionStateChanged(isConnected);

        if (isConnected) {
            finishBinding();
        } else {
            disconnectDevice();
        }
    }


    /**
     * Built on first use with room for five streams on the system stream, and reused until
     * releaseResources.
     */
    public SoundPool getSoundPool() {
        if (soundPool == null) {
            soundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 5);
        }
        return soundPool;
    }


    /**
     * Same walk as sendHealthIndex for type 98, but the skip comes from the stored day groups.
     * When queryDayGroups returns null, no seq adjustment happens, and the item is queued if d()
     * differs from e().
     */
    public void sendGnssIndex(IndexTable item) {

        // Read before the try block, so the device id stored with each GPS record comes from the
        // session at call time.
        Session session = MelsaviaMyApplication.sharedInstance().getSession();

        try {
            if (item == null) {
                Log.i("BraceletLog1", "sendCmdByIndex: gnss index  null ");
                return;
            }

            // Each returned row carries a day as "year", "month" and "day" plus the stored "seq"
            // for that day.
            List<DbModel> list = HealthDataStore.getInstance().queryDayGroups(98);

            List<IndexTable.a> listIndexDesc = item.getTableItems();

            // The label lets a match in the inner loop skip the whole outer item.
            items:
            for (int i = 0; i < listIndexDesc.size(); i++) {
                IndexTable.a item2 = listIndexDesc.get(listIndexDesc.size() - 1 - i);
                Log.i("BraceletLog1", "IndexTable Index: date " + item2.b()
                        + " " + item2.c()
                        + " ---- " + item2.d() + "--" + item2.e() + " 98");
                // Values above 2047 lose 2047, not 2048, so 2050 becomes 3. This happens once per
                // item, before the stored groups are compared.
                if (item2.d() > 2047) {
                    item2.d(item2.d() - 2047);
                }
                if (item2.e() > 2047) {
                    item2.e(item2.e() - 2047);
                }

                // For the first stored group with the same day: end within 1 of seq skips the
                // item; end at least 2 above seq starts at seq+1; a seq above the end leaves the
                // range unchanged. Example: end 40 with seq 39 skips, seq 30 gives 31 to 40, seq
                // 45 keeps the original range.
                if (list != null) {
                    for (DbModel model : list) {
                        int seq = model.getInt("seq");
                        int year, month, day;
                        year = model.getInt("year");
                        month = model.getInt("month");
                        day = model.getInt("day");

                        if (item2.a() == year
                                && item2.b() == month
                                && item2.c() == day) {
                            Log.i("BraceletLog1", "sendGNSSByIndex: seq " + seq);

                            // already up to date for this day: skip the item
                            if (Math.abs(item2.e() - seq) < 2) {
                                continue items;
                            }
                            if (Math.abs(item2.e() - seq) >= 2
                                    && item2.e() >= seq) {
                                seq++;
                                item2.d(seq);
                            }

                            break;
                        } else {
                            continue;
                        }
                    }
                }

                Log.i("BraceletLog1", "sendCmdByIndex: item " + item2.d() + "--" + item2.e() + " 98");
                // Each queued range is also stored as a GPS record with its start, end, date key
                // and bracelet id, plus false and the current time.
                if (item2.d() != item2.e()) {
                    saveIndexItem(98, item2);
                    String date = item2.a() + CommonUtil.padTwoDigits(item2.b()) +
                            CommonUtil.padTwoDigits(item2.c());
                    GpsToolStore.getInstance().saveGpsTool(
                            new GpsToolModel(item2.d(), item2.e(), Long.parseLong(date), session.getBluetoothDeviceId(), false, System.currentTimeMillis()),
                            MelsaviaMyApplication.sharedInstance());
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a map with "key" and "data_value"; an unparseable key falls back to type 1. Messages
     * containing the localized push_shield text are dropped, and other object types send nothing.
     * A missing entry makes toString throw NullPointerException, which is not caught here.
     */
    public void sendPushMessage(INotification arg) {
        Logs.logPint("BraceletLog", "带字库版本...发送通知...");
        if (arg.getObj() instanceof HashMap) {
            HashMap obj = (HashMap) arg.getObj();
            int type = CommonUtil.parseIntOr(obj.get("key").toString(), 1);
            String data_value = CommonUtil.orDefault(obj.get("data_value").toString(), "");

            if (data_value.contains(MelsaviaMyApplication.sharedInstance().getResources().getString(R.string.push_shield))) {//屏蔽手环推送内容
                return;
            }
            getCommander().a(MelsaviaMyApplication.sharedInstance(), type, data_value);
        }
    }


    /**
     * Created on first use; getDefaultAdapter returns null on hardware without Bluetooth, and
     * connectBracelet calls getState on the result.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public BluetoothAdapter getBluetoothAdapter() {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return bluetoothAdapter;
    }


    /**
     * Resets SyncManager counters, then walks items from last to first. Each item is saved to the
     * ECG index before its end is adjusted, so stored values are as the device sent them. Ends
     * above 1279 lose 1279; starts are not adjusted. Ranges whose samples are not yet stored add
     * to the total and are queued as type 100.
     */
    public void sendEcgIndex(IndexTable item) {

        if (item == null) {
            Log.i("BraceletLog1", "sendCmdByIndex: ecg index  null ");
            return;
        }
        List<IndexTable.a> list = item.getTableItems();

        SyncManager.getInstance().resetCounters();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                IndexTable.a itemAll = list.get(list.size() - 1 - i);
                saveEcgIndex(itemAll);
                Log.i("BraceletLog1", "sendCmdByIndex:  itemAll " + itemAll.d() + "--" + itemAll.e() + " 100");
                if (itemAll.e() > 1279) {
                    itemAll.e(itemAll.e() - 1279);
                }

                if (itemAll.d() != itemAll.e()) {

                    String date = itemAll.a() + DateUtils.padTwoDigits(itemAll.b()) +
                            DateUtils.padTwoDigits(itemAll.c());

                    if (!EcgDao.getInstance().hasEnoughEcgSamples(itemAll.d(), itemAll.e(), date)) {
                        int a = itemAll.e() - itemAll.d();
                        // Counts samples across the wrap: start 5, end 50 adds 45; start 1200 with
                        // end 1300 becomes end 21, giving -1179 and 1279-1179 = 100.
                        SyncManager.getInstance().addTotal(a > 0 ? a : 1279 + a);

                        saveIndexItem(100, itemAll);
                    }
                }

            }
        }

    }

    /**
     * The notification object must be a Boolean; null sends nothing.
     */
    public void sendCameraMode(INotification arg) {
        if (arg.getObj() != null) {
            boolean mode = (boolean) arg.getObj();
            Logs.logPint("BraceletLog", "触发拍照模式开启...." + mode);
            // Like the other senders, the command bytes are wrapped in an e with the application
            // context and passed to c.a().a.
            byte[] bytes = getCommander().a(mode);
            e task = new e(MelsaviaMyApplication.sharedInstance(), bytes);
            c.a().a(task);
        }
    }

    /**
     * Each call fetches the commander with the application and passes this singleton to it before
     * returning, and every command path uses this; methods that call it several times repeat that
     * step each time.
     */
    public d getCommander() {
        d commander = d.a(MelsaviaMyApplication.sharedInstance());
        commander.a(getInstance(MelsaviaMyApplication.sharedInstance()));
        return commander;
    }

    /**
     * Plays the sound and vibrates; playFindPhoneSound needs the calling thread to have a Looper.
     */
    public void findPhone(INotification arg) {
        Logs.logPint("BraceletLog", "触发找手机功能....");
        playFindPhoneSound();
        vibrateDevice();
    }

    public void requestSdkVersion() {
        Logs.logPint("BraceletLog", "获取sdk版本号...");
        com.melsavia.android_melsavia_ble.c.c.a();
    }

    /**
     * Only checks that the object is non-null; all values come from stored preferences. Flags are
     * read per bracelet id, while the language code comes from the global "target_language" key
     * with a model-based default: 5 for P1J2, 13 for P1J4, 17 for P1J5, 255 otherwise. Eleven
     * flags fill slots 0 to 10, with slot 7 always false and slot 9 always true.
     */
    public void sendGeneralSettings(INotification arg) {

        if (arg.getObj() != null) {
            Logs.logPint("BraceletLog", "触发设置通用控制....");
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            boolean isDoubleEnable = PreferenceUtil.getFlag(MelsaviaMyApplication.sharedInstance()
                    , CommonUtil.orDefault(session.getBluetoothDeviceId(), ""), "target_light");
            boolean isChangeinterface = PreferenceUtil.getFlag(MelsaviaMyApplication.sharedInstance()
                    , CommonUtil.orDefault(session.getBluetoothDeviceId(), ""), "target_gesture");
            boolean isTwinEnable = PreferenceUtil.getFlagOrDefault(MelsaviaMyApplication.sharedInstance()
                    , CommonUtil.orDefault(session.getBluetoothDeviceId(), ""), "target_check_sport", true);

            boolean istimeEnable = PreferenceUtil.getFlagOrDefault(MelsaviaMyApplication.sharedInstance()
                    , CommonUtil.orDefault(session.getBluetoothDeviceId(), ""), "target_sleep", true);

            boolean isDial24 = PreferenceUtil.getFlag(MelsaviaMyApplication.sharedInstance()
                    , CommonUtil.orDefault(session.getBluetoothDeviceId(), ""), "target_hour");
            boolean repeatEnabled = PreferenceUtil.getFlag(MelsaviaMyApplication.sharedInstance()
                    , CommonUtil.orDefault(session.getBluetoothDeviceId(), ""), "target_yingzhi");
            boolean ynXinlv = PreferenceUtil.getFlag(MelsaviaMyApplication.sharedInstance()
                    , CommonUtil.orDefault(session.getBluetoothDeviceId(), ""), "target_colorscreen");
            boolean ynZdxl = PreferenceUtil.getFlag(MelsaviaMyApplication.sharedInstance()
                    , CommonUtil.orDefault(session.getBluetoothDeviceId(), ""), "target_language");
            int language_flag;
            if (CommonUtil.isP1J2Model() || CommonUtil.isP1J4Model()) {
                if (CommonUtil.isP1J2Model()) {
                    language_flag = PrefsUtil.getInt2(MelsaviaMyApplication.sharedInstance(), "target_language", 5);
                } else {
                    language_flag = PrefsUtil.getInt2(MelsaviaMyApplication.sharedInstance(), "target_language", 13);
                }
            } else {
                if (CommonUtil.isP1J5Model()) {
                    language_flag = PrefsUtil.getInt2(MelsaviaMyApplication.sharedInstance(), "target_language", 17);
                } else {
                    language_flag = PrefsUtil.getInt2(MelsaviaMyApplication.sharedInstance(), "target_language", 255);
                }

            }

            boolean isSportgoal = PreferenceUtil.getFlagOrDefault(MelsaviaMyApplication.sharedInstance()
                    , CommonUtil.orDefault(session.getBluetoothDeviceId(), ""), "TARGET_FORMAT", true);

            // Normalizes the language: 255 becomes 0 unless the model is I6, 2 becomes 0 on P1J2,
            // and 5 becomes 0 on models outside isF1OrPModel. Example: a model matching none of
            // these checks with nothing stored gets 255 and sends 0; an I6 model keeps 255.
            if (!CommonUtil.isI6Model() && language_flag == 255) {
                language_flag = 0;
            } else if (CommonUtil.isP1J2Model() && language_flag == 2) {
                language_flag = 0;
            }

            if (!CommonUtil.isF1OrPModel() && language_flag == 5) {
                language_flag = 0;
            }

            SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();
            sparseBooleanArray.put(0, isDoubleEnable);
            sparseBooleanArray.put(1, isChangeinterface);
            sparseBooleanArray.put(2, repeatEnabled);
            sparseBooleanArray.put(3, isDial24);
            sparseBooleanArray.put(4, istimeEnable);
            sparseBooleanArray.put(5, ynXinlv);
            sparseBooleanArray.put(6, ynZdxl);
            sparseBooleanArray.put(7, false);
            sparseBooleanArray.put(8, isSportgoal);
            sparseBooleanArray.put(9, true);
            sparseBooleanArray.put(10, isTwinEnable);

            byte[] bytes = getCommander().a(sparseBooleanArray, 0, 0, language_flag, 0, 24);

            e syncTask = new e(MelsaviaMyApplication.sharedInstance(), bytes);
            c.a().a(syncTask);
        }
    }

    public void requestDeviceInfo() {
        Logs.logPint("BraceletLog", "获取手环基本信息...");
        byte[] bytes = getCommander().k();
        e task = new e(MelsaviaMyApplication.sharedInstance(), bytes);
        c.a().a(task);
    }

    /**
     * The notification is not read. After the day-data command, syncDataIfDue may also request the
     * three index tables, subject to its 6 s throttle.
     */
    public void readDayData(INotification arg) {

        Logs.logPint("BraceletLog", "触发读取日数据手环数据....");
        byte[] bytes = getCommander().a(1);
        e task = new e(MelsaviaMyApplication.sharedInstance(), bytes);
        c.a().a(task);
        syncDataIfDue();
    }

    public void requestFirmwareUpgrade() {
        Logs.logPint("BraceletLog", "下发固件升级命令...");
        byte[] bytes = getCommander().o();
        e task = new e(MelsaviaMyApplication.sharedInstance(), bytes);
        c.a().a(task);
    }

    /**
     * The notification is not read; the arguments 1, true, 0 are fixed.
     */
    public void readSegmentData(INotification arg) {
        Logs.logPint("BraceletLog", "触发读取分段手环数据....");
        byte[] bytes = getCommander().a(1, true, 0);
        e task = new e(MelsaviaMyApplication.sharedInstance(), bytes);
        c.a().a(task);
    }

    public void requestBattery() {
        Logs.logPint("BraceletLog", "获取手环电量信息...");
        byte[] bytes = getCommander().j();
        e task = new e(MelsaviaMyApplication.sharedInstance(), bytes);
        c.a().a(task);
    }

    public void syncTime(INotification arg) {
        Logs.logPint("BraceletLog", "触发同步手环和设备的时间命令....");
        byte[] bytes = getCommander().l();
        e task = new e(MelsaviaMyApplication.sharedInstance(), bytes);
        c.a().a(task);
    }

    public void requestSportGoal() {
        try {
            Logs.logPint("BraceletLog", "获取某一个运动目标...");
            ArrayList<Byte> arrByte = new ArrayList<>();
            arrByte.add(0, (byte) 1);

            arrByte.add((byte) 0x10);
            arrByte.add((byte) 0x27);
            arrByte.add((byte) 1);
            byte[] bytes = getCommander().b(3);
            e task = new e(MelsaviaMyApplication.sharedInstance(), bytes);
            c.a().a(task);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * When e() reports true, d() runs before c(); otherwise only c() runs. Either way the
     * announced addresses are cleared, so onDeviceFound can announce every device again.
     */
    public void toggleScan(INotification arg) {
        if (getCommander().e()) {
            getCommander().d();
            Logs.logPint("BraceletLog", "停止扫描了....马上开始");
            getCommander().c();
        } else {
            getCommander().c();
            Logs.logPint("BraceletLog", "开始扫描了....");
        }
        getScannedAddresses().clear();
    }

    /**
     * Setting connected here lets the scan timer run post-connect setup on its next tick.
     */
    @Override
    public void onDataChannelReady() {
        super.onDataChannelReady();
        connected = true;
        Logs.logPint("BraceletLog", "数据通道建立成功,准备下发数据....");
    }


    /**
     * Same check as stopScan, plus clearing the announced addresses; the notification is not read.
     */
    public void stopScanAndClear(INotification arg) {
        if (getCommander().e()) {
            getCommander().d();
        }
        getScannedAddresses().clear();
    }

    /**
     * Stops vibration, frees the sound pool and cancels the scan timer; the getters build new
     * objects on next use.
     */
    public void releaseResources() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        cancelTimer(scanTimer, scanTimerTask);
    }

    /**
     * Map keys are read as text with fallbacks: weekday 0, start hour 8, end hour 23. A missing
     * key makes toString throw NullPointerException.
     */
    public void sendSitAlarm(INotification arg) {

        if (arg.getObj() != null) {
            HashMap obj = (HashMap) arg.getObj();
            int week = CommonUtil.parseIntOr(obj.get("alerm_week_day").toString(), 0);
            int startTime = CommonUtil.parseIntOr(obj.get("START_HOUR").toString(), 8);
            int endTime = CommonUtil.parseIntOr(obj.get("END_HOUR").toString(), 23);
            Logs.logPint("BraceletLog", "触发就坐闹钟提醒...." + "week:" + week + ",startHour:" + startTime + ",endHour:" + endTime);
            getCommander().a(week, startTime, endTime);
        }
    }

    /**
     * Fields go through parseIntSkipZero with fallback 0, except the hour, which falls back to the
     * current hour of day; the alarm text is always two spaces.
     */
    public void sendAlarm(INotification arg) {
        if (arg.getObj() != null) {
            Calendar instance = Calendar.getInstance();
            HashMap obj = (HashMap) arg.getObj();
            int alermId = CommonUtil.parseIntSkipZero(obj.get("alermId").toString(), 0);
            int week = CommonUtil.parseIntSkipZero(obj.get("alerm_week_day").toString(), 0);

            int hour = CommonUtil.parseIntSkipZero(obj.get("ALERM_HOUR").toString(), instance.get(Calendar.HOUR_OF_DAY));
            int minue = CommonUtil.parseIntSkipZero(obj.get("ALERM_MINUE").toString(), 0);
            Log.d("8888", "触发闹钟设置...." + "alarmId:" + alermId + ",week:" + week + ",time:" + hour + ":" + minue);
            getCommander().a(alermId, week, hour, minue, "  ");
        }
    }

    /**
     * The notification object must be an int id; it is sent with weekday, hour and minute all 0
     * through the same five-argument call as sendAlarm.
     */
    public void sendAlarmRemove(INotification arg) {

        if (arg.getObj() != null) {
            int alermId = (int) arg.getObj();
            getCommander().a(alermId, 0, 0, 0, "  ");
        }
    }


    /**
     * Hour falls back to the current hour and the other fields to 0; ALERM_CONTENT is passed as
     * the event text, and a missing key throws NullPointerException.
     */
    public void sendCalendarEvent(INotification arg) {
        if (arg.getObj() != null) {
            Calendar instance = Calendar.getInstance();
            HashMap obj = (HashMap) arg.getObj();
            int hour = CommonUtil.parseIntSkipZero(obj.get("ALERM_HOUR").toString(), instance.get(Calendar.HOUR_OF_DAY));
            int minue = CommonUtil.parseIntSkipZero(obj.get("ALERM_MINUE").toString(), 0);
            int year = CommonUtil.parseIntSkipZero(obj.get("ALERM_YEAR").toString(), 0);
            int month = CommonUtil.parseIntSkipZero(obj.get("ALERM_MONTH").toString(), 0);
            int day = CommonUtil.parseIntSkipZero(obj.get("ALERM_DAY").toString(), 0);
            String calenderString = obj.get("ALERM_CONTENT").toString();
            Logs.logPint("BraceletLog", "触发日程设置...." + "alermId:" + "," + "year:" + year + ",time:" + hour + ":" + minue);
            getCommander().a(year, month, day, hour, minue, calenderString);

        }

    }

    /**
     * Each of the four fields falls back to 0 when it cannot be parsed; any exception, including a
     * missing key, is printed and nothing is sent.
     */
    public void sendWeather(INotification arg) {

        try {
            if (arg.getObj() != null) {
                HashMap obj = (HashMap) arg.getObj();
                int unitType = CommonUtil.parseIntOr(obj.get("unitType").toString(), 0);
                int temperature = CommonUtil.parseIntOr(obj.get("temperature").toString(), 0);
                int weather = CommonUtil.parseIntOr(obj.get("weather").toString(), 0);
                int pm = CommonUtil.parseIntOr(obj.get("pm").toString(), 0);
                Log.i("BraceletLog", "天气推送...." + ":,"
                        + "unitType:" + unitType + ","
                        + "temperature:" + temperature + "："
                        + "weather:" + weather + "："
                        + "pm:" + pm);
                getCommander().a(unitType, temperature, weather, pm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * The object must be a TbV3DrinkModel; its date and time fields are passed in the order year,
     * month, day, hour, minute.
     */
    public void sendDrinkReminder(INotification arg) {

        if (arg.getObj() != null) {
            Calendar instance = Calendar.getInstance();
            TbV3DrinkModel model = (TbV3DrinkModel) arg.getObj();

            int hour = model.getHour();
            int minue = model.getMinute();
            int year = model.getYear();
            int month = model.getMonth();
            int day = model.getDay();
            String calenderString = model.getPushContent();
            Logs.logPint("BraceletLog", "触发日程设置...." + "alermId:" + "," + "year:" + year + ",time:" + hour + ":" + minue);
            getCommander().a(year, month, day, hour, minue);

        }

    }

    /**
     * Reads the map built by sendPersonalInfo. Height and weight are parsed as doubles and
     * truncated, so "172.8" sends 172, with fallbacks 150 and 60. "sex" must be a Boolean; true is
     * logged as male. The birth string becomes an age through getAge, and the step goal falls back
     * to 10000.
     */
    public void sendUserProfile(INotification arg) {
        HashMap obj = (HashMap) arg.getObj();
        if (!CommonUtil.isEmpty(obj)) {
            Logs.logPint("BraceletLog", "触发向手环写入个人信息....");
            int height = (int) CommonUtil.parseDoubleOr(obj.get("height").toString(), 150.0);// 设置默认值

            int weight = (int) CommonUtil.parseDoubleOr(obj.get("weight").toString(), 60.0);// 设置默认值

            boolean sex = (boolean) obj.get("sex");

            String birth = CommonUtil.orDefault(obj.get("age").toString(), "1987-08-30");

            int goal = CommonUtil.parseIntOr(obj.get("goal").toString(), 10000);// 设置默认值

            int age = getAge(birth);
            byte[] bytes = getCommander().a(height, weight, sex, age, goal);
            Logs.logPint("身高和体重设置---->", "height:" + height + ",weight:" + weight + ",sex:" + (sex ? "male" : "female") + ",age:" + birth + ",goal:" + goal);
            e task = new e(MelsaviaMyApplication.sharedInstance(), bytes);
            c.a().a(task);
        }

    }

    /**
     * Stops scanning, then needs a map with "device_id" and "device_name". The binding flag
     * refuses a second request while set; a Handler on the calling thread's Looper clears it after
     * 10 s even if no connection was made. With Bluetooth on, the steps are: g(), type 1048655
     * (cleanupConnection), a 500 ms sleep on the calling thread, a(dev), and "sdk_version" reset
     * to 0. Then b(dev) runs only when f() returns false. wristBand is cleared either way.
     */
    @SuppressLint("WrongConstant")
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public void connectBracelet(INotification arg) {

        stopScan(null);
        Logs.logPint("BraceletLog", "主动发起连接手环:" + arg.getObj());
        if (arg.getObj() != null) {
            Logs.logPint("BraceletLog", "==============连接手环中1==============");
            if (!CommonUtil.isEmpty(arg.getObj())) {
                Logs.logPint("BraceletLog", "==============连接手环中2==============");
                deviceInfo = (HashMap<String, String>) arg.getObj();
                Logs.logPint("BraceletLog", "==============连接手环中3==============");
                String device_id = deviceInfo.get("device_id").toString();
                String device_name = deviceInfo.get("device_name").toString();

                if (device_id != null) {
                    Logs.logPint("BraceletLog", "==============连接手环中4==============");
                    if (!MelsaviaMyApplication.sharedInstance().getStateModel().isBinding()) {
                        MelsaviaMyApplication.sharedInstance().getStateModel().setIsBinding(true);
                        if (getBluetoothAdapter().getState() == BluetoothAdapter.STATE_ON) {

                            WristBand dev = new WristBand();
                            dev.b(device_id);
                            dev.a(device_name);
                            if (getCommander() != null) {
                                getCommander().g();
                                Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048655, ""));
                                try {
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                getCommander().a(dev);

                                PrefsUtil.putInt2(MelsaviaMyApplication.sharedInstance().getApplicationContext(), "sdk_version", 0);


                            }
                            d commander = getCommander();
                            if (!commander.f()) {
                                commander.b(dev);
                            }
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //开放绑定通道
                                MelsaviaMyApplication.sharedInstance().getStateModel().setIsBinding(false);
                            }
                        }, 10000);
                    } else {

                        Logs.logPint("BraceletLog", "============正在绑定中，停止再次连接===========");

                    }

                    wristBand = null;
                    Logs.logPint("BraceletLog", "==============连接手环中5=======状态=======" + getBluetoothAdapter().getState());


                }


            }
        }


    }

    /**
     * The notification is not read, which lets connectBracelet pass null.
     */
    public void stopScan(INotification arg) {
        if (getCommander().e()) {
            getCommander().d();
            Logs.logPint("BraceletLog", "停止扫描了....");
        }

    }


    /**
     * Sends one command per map entry. The key is a day index as text and the value is a list of
     * sport groups. The payload starts with the day byte, then three bytes per group: target low
     * byte, target bits 8 to 15, sport type. Steps come from getSportSteps for type 1, calories
     * truncated to int otherwise. Example: day "2" with a 10000-step goal of type 1 gives 2, 0x10,
     * 0x27, 1. A null list sends only the day byte.
     */
    public void sendSportGoals(INotification arg) {
        if (arg.getObj() instanceof HashMap) {
            HashMap hashMap = (HashMap) arg.getObj();
            if (hashMap != null && !hashMap.isEmpty()) {
                Set set = hashMap.keySet();
                if (set != null && set.size() > 0) {
                    Iterator iterator = set.iterator();
                    while (iterator.hasNext()) {
                        String day = (String) iterator.next();
                        ArrayList<Byte> arrByte = new ArrayList<Byte>();
                        arrByte.add(0, (byte) (CommonUtil.parseIntOr(day, 0) & 0xff));
                        if (hashMap.get(day) != null) {
                            List<TbV3SportGroupModel> list = (List<TbV3SportGroupModel>) hashMap.get(day);
                            for (TbV3SportGroupModel sportGroupModel : list) {
                                int sportType = sportGroupModel.getSportType();
                                int target = 0;
                                if (sportType == 1) {
                                    // 步
                                    target = sportGroupModel.getSportSteps();
                                } else {
                                    // 卡路里，,其他运动
                                    target = (int) sportGroupModel.getMonGoalCal();
                                }
                                arrByte.add((byte) (target & 0xff));
                                // Only bits 8 to 15 survive the byte cast, so targets above 65535
                                // lose their upper bits.
                                arrByte.add((byte) (target >>> 8));
                                arrByte.add((byte) (sportType));
                                System.out.println("sportType:" + sportType + "," + "target:" + target);
                            }
                        }
                        byte[] bytes = getCommander().a(arrByte);
                        e task = new e(MelsaviaMyApplication.sharedInstance(), bytes);
                        c.a().a(task);
                    }
                }
            }
        }
    }

    public void requestSupportedSports(INotification arg) {
        Logs.logPint("BraceletLog", "获取手环支持的运动类型...");
        byte[] bytes = getCommander().i();
        e task = new e(MelsaviaMyApplication.sharedInstance(), bytes);
        c.a().a(task);
    }

    /**
     * The notification is not read; the argument 1 is fixed.
     */
    public void requestHeartRateSync(INotification arg) {
        Logs.logPint("BraceletLog", "心率同步了哦...............");
        byte[] sync = getCommander().c(1);
        e task = new e(MelsaviaMyApplication.sharedInstance(), sync);
        c.a().a(task);
    }


    /**
     * The notification is not read; the argument 1 is fixed.
     */
    public void requestHourlyHeartRate(INotification arg) {
        Logs.logPint("BraceletLog", "小时心率同步了哦...............");
        byte[] sync = getCommander().d(1);
        e task = new e(MelsaviaMyApplication.sharedInstance(), sync);
        c.a().a(task);
    }

    /**
     * The notification is not read; the arguments 0, 0, 1 are fixed.
     */
    public void setHeartRateParams(INotification arg) {
        Logs.logPint("BraceletLog", "心率参数设置了哦...............");
        byte[] bytes = getCommander().b(0, 0, 1);
        e task = new e(MelsaviaMyApplication.sharedInstance(), bytes);
        c.a().a(task);
    }


}
