/*
 * Drives the whole app under Robolectric to check firmware updates. A local backend serves
 * firmware files that the test writes, and the app starts with a band already bound. A simulated
 * Bracelet then answers the app's GATT traffic with battery and device-info packets. Each update
 * test walks from device settings to the update screen the band's model gets and fakes the band's
 * return in update mode through the app's LE scan callbacks. It then runs the service the app
 * asked for and expects the screen to finish on the latest-version text. The last tests call the
 * firmware check directly to pin the version ordering and the once-a-day prompt rule.
 */
package com.lanvolia.heart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.DFUAct;
import com.lanvolia.heart.activity.common.DFUAidAct;
import com.lanvolia.heart.activity.common.IWOWNBaseAct;
import com.lanvolia.heart.activity.common.NewFrameAct;
import com.lanvolia.heart.dao.BraceletDeviceDao;
import com.lanvolia.heart.dfu.DfuService;
import com.lanvolia.heart.model.BluetoothDeviceModel;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3BraceletDeviceModel;
import com.lanvolia.heart.service.BluetoothService;
import com.lanvolia.heart.util.HttpRequester;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.dw038update.DeviceActivity038;
import com.lanvolia.heart.util.dw038update.SearchConnectService;
import com.lanvolia.heart.util.i6update.BleConfig;
import com.lanvolia.heart.util.i6update.DeviceActivity;

import org.aiven.framework.controller.control.imp.Facede;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/** Firmware check and prompt, the four update paths by model (J38-J42), then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareJobsTest {

    /**
     * One address used everywhere: the session, the stored device row, the Bracelet, and,
     * byte-reversed, the device-info packet, so the band the app meets is the one it has bound.
     */
    private static final String MAC = "C1:22:33:44:55:66";
    /**
     * Set by start; every helper that sends packets or reads the band's adapter needs start to
     * have run first.
     */
    private Bracelet band;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;
    /**
     * The server's files/ folder; offer writes firmware images into it and newer empties it, so
     * what the backend offers is exactly what the test last put there.
     */
    private File files;

    /** Backend replacement on a copy of stubs/server (files/ filled by the test); storage mounted; older tests' screens off the bus. */
    @Before
    public void setUp() throws Exception {
        // Facede keeps registered screens in a private map inside a singleton that outlives a
        // single test; clearing it stops screens from earlier tests reacting to this test's
        // notifications.
        Field screens = Facede.class.getDeclaredField("mediators");
        screens.setAccessible(true);
        ((Map<?, ?>) screens.get(Facede.getInstance())).clear();
        // Creates server/files under the temporary folder; its parent is the server root, which
        // gets data.json beside files/.
        files = tmp.newFolder("server", "files");
        Files.copy(new File("stubs/server/data.json").toPath(), new File(files.getParentFile(), "data.json").toPath());
        server = new BackendServer(files.getParentFile());
        // http.proxyPort is the JVM's standard HTTP proxy port property, so the app's backend
        // requests arrive at this server.
        server.start(Integer.getInteger("http.proxyPort"));
        // The downloaded firmware goes to the external cache directory, which is only usable with
        // storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Stopped after each test so the next one can listen on the same port again.
        server.stop();
    }

    /** A firmware file the server offers under its model name: bytes 0, 1, 2, ... */
    private byte[] offer(String model, String version, int size) throws Exception {
        // Byte i holds i cast to byte, so values wrap every 256 (byte 256 is 0 again), giving a
        // recognisable pattern that the chunk test compares end to end.
        byte[] image = new byte[size];
        for (int i = 0; i < size; i++) {
            image[i] = (byte) i;
        }
        // Named firmware_<model>_<version>.zip, e.g. firmware_I6HR_1.0.0.2.zip; the image is
        // returned so callers can compare what reached the band.
        Files.write(new File(files, "firmware_" + model + "_" + version + ".zip").toPath(), image);
        return image;
    }

    /** The app started with a band bound by a previous run; the host runs BluetoothService; the band connects, reports 1.0.0.1. */
    private NewFrameAct start(String model) throws Exception {
        // Seeds the state a previous run would have left: the user, the bound address and name,
        // and a device row at version 1.0.0.1.
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        session.setUid(1001);
        session.setBluetoothDeviceId(MAC);
        session.setBluetoothDeviceName(model);
        MelsaviaMyApplication.sharedInstance().setSession(session);
        BraceletDeviceDao.getInstance().save(new TbV3BraceletDeviceModel(model, MAC, model, "1.0.0.1", "2024-01-01", "1001", "1"));
        // Skips the guide and marks the band as bound, so the splash goes straight to the main
        // frame.
        PrefsUtil.putBoolean2(AppHost.app(), "PARAM_GUIDE_SETTING_DONE", true);
        PrefsUtil.putBoolean2(AppHost.app(), "isbind", true);
        // The Bracelet must exist before the app starts, since the service connects to its device
        // right away.
        band = new Bracelet(model, MAC);
        Activity splash = AppHost.launch();
        AppHost.allowPermissions(splash);
        // Lets the splash delay elapse before following it to the main frame.
        AppHost.idle(2000);
        NewFrameAct frame = (NewFrameAct) AppHost.follow();
        // Robolectric does not start services by itself, so the test plays the host and runs
        // BluetoothService.
        Robolectric.buildService(BluetoothService.class).create().startCommand(0, 1);
        // Waits until the app has opened a GATT link to the band; only then can accept and send
        // act on it.
        until(() -> !shadowOf(band.device).getBluetoothGatts().isEmpty());
        band.accept();
        band.send(deviceInfo(model, 1));
        until(() -> MelsaviaMyApplication.sharedInstance().getStateModel().isConnect());
        return frame;
    }

    /** The device-info answer (0x00): model, OAD mode, version 1.0.0.last, the address low byte first. */
    private static byte[] deviceInfo(String model, int last) {
        // 18 payload entries: the model's characters from entry 2, entries 7 and 8 set to 1, entry
        // 11 the last version part, entries 12 to 17 the address. A model longer than five
        // characters would run into entry 7; the models used here have four or fewer.
        int[] p = new int[18];
        for (int i = 0; i < model.length(); i++) {
            p[2 + i] = model.charAt(i);
        }
        p[7] = 1;
        p[8] = 1;
        p[11] = last;
        String[] mac = MAC.split(":");
        for (int i = 0; i < 6; i++) {
            // i = 0 puts 0xC1 in entry 17 and i = 5 puts 0x66 in entry 12, so the address's last
            // octet comes first.
            p[17 - i] = Integer.parseInt(mac[i], 16);
        }
        return Bracelet.packet(0x00, p);
    }

    /** Lets time pass until the app's threads and timers have done what is awaited (10 s at most). */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds; each sleeps 50 ms of real time so the app's background threads
        // progress, then runs the main looper 100 ms forward for its timers.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            AppHost.idle(100);
        }
        // Asserting after the loop makes a timeout fail the test instead of letting it go on with
        // the condition unmet.
        assertTrue(done.getAsBoolean());
    }

    private static PopupWindow prompt() {
        // Only the latest popup is checked, and a dismissed one counts as none, so callers can
        // both wait for the prompt and assert that it is gone.
        PopupWindow popup = shadowOf(AppHost.app()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    /** Waits for the screen's tip dialog and taps its OK. */
    private static void confirm(Activity screen) throws InterruptedException {
        // The screen must be an IWOWNBaseAct; its tip dialog may open after a delay, hence the
        // wait.
        until(() -> ((IWOWNBaseAct) screen).getTipDialog().isShowing());
        tap(((IWOWNBaseAct) screen).getTipDialog().getWindow().getDecorView(), AppHost.app().getString(android.R.string.ok));
        AppHost.idle(0);
    }

    /**
     * Depth-first search for the first TextView whose text is exactly the given one. If that
     * view's performClick returns false, the search goes on through later siblings.
     */
    private static boolean tap(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v.performClick();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tap(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Device tab → settings → version info → the given row. */
    private static Activity fromVersionInfo(NewFrameAct frame, int row) throws Exception {
        // Each follow picks up the activity the previous click started, so the clicks must come in
        // this order: tab, settings, version info, row.
        AppHost.click(frame, R.id.hisstoryButton);
        AppHost.click(frame, R.id.device_setting);
        AppHost.click(AppHost.follow(), R.id.versionInfoLayout);
        AppHost.click(AppHost.follow(), row);
        return AppHost.follow();
    }

    /** The update screen asks for battery, 3 s later for device info: the band answers 80 %, 1.0.0.1; the user confirms. */
    private void answerUpdateScreen(Activity update, String model) throws InterruptedException {
        // Battery packet (0x01) with 80; waiting for the stored "power" pref confirms the app has
        // parsed it before time moves on.
        band.send(Bracelet.packet(0x01, 80));
        until(() -> PrefsUtil.getInt2(AppHost.app(), "power", 0) == 80);
        // Covers the 3 s delay before the screen asks for device info.
        AppHost.idle(3000);
        band.send(deviceInfo(model, 1));
        confirm(update);
    }

    /** The band restarted in update mode, seen by the app's running LE scan under that name. */
    private void advertiseUpdateMode(String name) throws InterruptedException {
        // The band can only be seen once the app has registered an LE scan callback.
        until(() -> !shadowOf(band.adapter).getLeScanCallbacks().isEmpty());
        // The first character is a placeholder that the next line overwrites with the length; '\t'
        // is byte 0x09. "DfuTarg" gives length 8 (type byte plus seven name bytes) and a 9-byte
        // record.
        byte[] record = ("_\t" + name).getBytes(); // one AD structure: length, 0x09 (complete name), the name
        record[0] = (byte) (name.length() + 1);
        // Iterates over a copy because a callback that stops the scan on a match would change the
        // list being walked.
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(band.adapter).getLeScanCallbacks())) {
            scan.onLeScan(band.device, -50, record);
        }
        AppHost.idle(0);
    }

    /** Runs the service the app started, as the host does. */
    private static <T extends Service> T runService(Class<T> type) throws InterruptedException {
        // One-element array so the lambda can hand the intent out.
        Intent[] started = new Intent[1];
        until(() -> {
            // Drains the whole started-service queue each round and keeps the last intent for the
            // wanted class; other services' intents are dropped.
            for (Intent i; (i = shadowOf(AppHost.app()).getNextStartedService()) != null; ) {
                if (type.getName().equals(i.getComponent().getClassName())) {
                    started[0] = i;
                }
            }
            return started[0] != null;
        });
        // Built with the app's own intent so its extras reach the service.
        return Robolectric.buildService(type, started[0]).create().startCommand(0, 1).get();
    }

    private static void assertCompleted(Activity update) throws InterruptedException {
        until(update::isFinishing);
        assertTrue(AppHost.texts(update).contains(update.getString(R.string.last_version)));
        // The band must still be bound after an update.
        assertTrue(PrefsUtil.getBoolean2(AppHost.app(), "isbind", false));
    }

    @Test
    public void newerFirmwareIsFetchedAndItsPromptOpensTheUpdateScreenOfTheModel() throws Exception {
        // Offered before start, so the check the app runs on connect already finds 1.0.0.2.
        offer("I6HR", "1.0.0.2", 500);
        start("I6HR");
        until(() -> prompt() != null);
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        assertEquals("1.0.0.2", session.getFirmware());
        // The whole 500-byte file has been saved under dfu/ in the external cache, under the name
        // the session now holds.
        assertEquals(500, new File(new File(AppHost.app().getExternalCacheDir(), "dfu"), session.getFirmwareFileName()).length());
        prompt().getContentView().findViewById(R.id.sure).performClick();
        AppHost.idle(0);
        // An I6HR band's update screen is DeviceActivity.
        assertEquals(DeviceActivity.class, AppHost.follow().getClass());
        assertNull(prompt());
    }

    @Test
    public void nordicDfuFlashesTheBandAndReportsToTheScreen() throws Exception {
        // A V6 band gets DFUAct.
        offer("V6", "1.0.0.2", 500);
        Activity update = fromVersionInfo(start("V6"), R.id.gujianLayout);
        assertEquals(DFUAct.class, update.getClass());
        answerUpdateScreen(update, "V6");
        // The band in update mode advertises as DfuTarg.
        advertiseUpdateMode("DfuTarg");
        // the enter-update command (0x04) went to the band before it restarted in update mode
        assertTrue(band.commands().contains(0x04));
        // Bluetooth off while the update runs: it fails; a tap on the circle retries and starts the update again
        shadowOf(band.adapter).setEnabled(false);
        // With Bluetooth off the first transfer fails; the circle (sleepView) becomes enabled
        // again, which is the retry control.
        runService(DfuService.class);
        until(() -> update.findViewById(R.id.sleepView).isEnabled());
        shadowOf(band.adapter).setEnabled(true);
        // Retrying takes Bluetooth back on, a tap, a confirmation and a fresh advertisement;
        // runService then waits for the new start of DfuService.
        AppHost.click(update, R.id.sleepView);
        confirm(update);
        advertiseUpdateMode("DfuTarg");
        runService(DfuService.class);
        assertCompleted(update);
    }

    @Test
    public void i6UpdateWritesTheFileInChunksOverGatt() throws Exception {
        // 510 bytes split into blocks of 240, 240 and 30.
        byte[] image = offer("I6HR", "1.0.0.2", 510);
        Activity update = fromVersionInfo(start("I6HR"), R.id.gujianLayout);
        assertEquals(DeviceActivity.class, update.getClass());
        answerUpdateScreen(update, "I6HR");
        // Counts the GATT links so far; the update-mode link is the one opened after this index.
        int links = shadowOf(band.device).getBluetoothGatts().size();
        advertiseUpdateMode("I6HR");
        until(() -> shadowOf(band.device).getBluetoothGatts().size() > links);

        // the band in update mode offers the update service; its status goes to the app's own callback
        BluetoothGatt gatt = shadowOf(band.device).getBluetoothGatts().get(links);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        BluetoothGattService ota = new BluetoothGattService(BleConfig.SERVICE_UUID, 0);
        for (UUID id : new UUID[]{BleConfig.CONTROL_CHAR_UUID, BleConfig.MEM_INFO_CHAR_UUID, BleConfig.STATUS_CHAR_UUID, BleConfig.DATA_CHAR_UUID}) {
            ota.addCharacteristic(new BluetoothGattCharacteristic(id, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        }
        BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(BleConfig.NOTIFY_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, through which the
        // app turns on notifications for the status characteristic.
        status.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        ota.addCharacteristic(status);
        shadowOf(gatt).addDiscoverableService(ota);
        // Earlier writes are cleared so that w.get(0) below is the start command.
        band.written.clear();
        band.accept();
        // The first status must not be sent before the app's first write.
        until(() -> band.written.size() == 1);
        // Five notifications go straight into the app's callback, 0x10 first and then 0x02, with
        // the looper run after each so the app can answer.
        for (int i = 0; i < 5; i++) {
            status.setValue(new byte[]{(byte) (i == 0 ? 0x10 : 0x02)});
            app.onCharacteristicChanged(gatt, status);
            AppHost.idle(0);
        }
        assertCompleted(update);

        // start command; per block its length, then its bytes in writes of at most 20; end; reboot
        List<byte[]> w = band.written;
        assertArrayEquals(new byte[]{3, 0, 0, (byte) 0xF0}, w.get(0));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        List<Integer> blocks = new ArrayList<>();
        int i = 1;
        // After the start command each 2-byte write is a little-endian block length, e.g. 0xF0
        // 0x00 is 240. The data writes follow until the bytes received reach the running total, 12
        // writes of 20 for 240. The loop ends at the first write after a block that is not 2
        // bytes.
        for (int end = 0; w.get(i).length == 2; i++) {
            blocks.add((w.get(i)[0] & 0xff) | (w.get(i)[1] & 0xff) << 8);
            // The inner loop leaves i on the block's last data write, and the outer i++ steps past
            // it to the next length or the end command.
            for (end += blocks.get(blocks.size() - 1); sent.size() < end; sent.write(w.get(i))) {
                assertTrue(w.get(++i).length <= 20);
            }
        }
        assertEquals(List.of(240, 240, 30), blocks);
        assertArrayEquals(image, sent.toByteArray());
        // After the blocks come the end command and then the reboot command.
        assertArrayEquals(new byte[]{0, 0, 0, (byte) 0xFE}, w.get(i));
        assertArrayEquals(new byte[]{0, 0, 0, (byte) 0xFD}, w.get(i + 1));
    }

    @Test
    public void mediatekFotaSendsTheFileOnceTheBandIsFound() throws Exception {
        offer("P1J5", "1.0.0.2", 500);
        Activity update = fromVersionInfo(start("P1J5"), R.id.gujianLayout);
        // A P1J5 band gets DeviceActivity038.
        assertEquals(DeviceActivity038.class, update.getClass());
        // The band is listed as bonded before the update starts.
        shadowOf(band.adapter).setBondedDevices(Collections.singleton(band.device));
        answerUpdateScreen(update, "P1J5");
        runService(SearchConnectService.class);
        assertCompleted(update);
    }

    @Test
    public void dfuRecoveryFindsTheBandInUpdateModeAndFlashesIt() throws Exception {
        // Only an I72 file is offered, while the band reports I7S2.
        offer("I72", "1.0.0.2", 500);
        Activity update = fromVersionInfo(start("I7S2"), R.id.DFUAid);
        assertEquals(DFUAidAct.class, update.getClass());
        // Recovery skips the battery and device-info exchange: the band is found already in update
        // mode.
        advertiseUpdateMode("DfuTarg");
        until(() -> AppHost.texts(update).contains(update.getString(R.string.add_ready)));
        AppHost.click(update, R.id.sleepView);
        confirm(update);
        runService(DfuService.class);
        assertCompleted(update);
    }

    /** Whether the check the Device tab runs takes the offered version for newer than the running one. */
    private boolean newer(String offered, String running) throws Exception {
        // Empties files/ so the only file offered is the version under test.
        for (File f : files.listFiles()) {
            f.delete();
        }
        offer("I6HR", offered, 10);
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        // Reset so that a non-empty name afterwards can only have come from this call finding the
        // offer newer.
        session.setFirmwareFileName("");
        BluetoothDeviceModel device = new BluetoothDeviceModel();
        device.setDeviceModel("I6HR");
        device.setDeviceVersion(running);
        HttpRequester.checkFirmwareUpdate(session, device);
        return !session.getFirmwareFileName().isEmpty();
    }

    @Test
    public void aVersionIsNewerByItsNumbersPartByPart() throws Exception {
        // Parts compare as numbers: 10 beats 9, 2 is below 10, equal is not newer, and a
        // three-part offer is not taken as newer than a four-part running version, even though its
        // third part is larger.
        assertTrue(newer("1.0.0.10", "1.0.0.9"));
        assertTrue(newer("2.0.0.0", "1.9.9.9"));
        assertFalse(newer("1.2.0.0", "1.10.0.0"));
        assertFalse(newer("1.0.0.2", "1.0.0.2"));
        assertFalse(newer("1.0.1", "1.0.0.2"));
    }

    @Test
    public void thePromptShowsOncePerDevicePerDayAndOnlyForANewerVersion() throws Exception {
        // The same version as the band's: one check runs and no prompt may appear.
        offer("I6HR", "1.0.0.1", 10);
        NewFrameAct frame = start("I6HR");
        until(() -> server.count("linksmart_firmcheck") == 1);
        // Gives a late prompt time to show before asserting its absence.
        Thread.sleep(200);
        AppHost.idle(100);
        assertNull(prompt());

        offer("I6HR", "1.0.0.2", 10);
        // A new device-info report triggers another check, which now finds 1.0.0.2.
        band.send(deviceInfo("I6HR", 1));
        until(() -> prompt() != null);
        prompt().getContentView().findViewById(R.id.cancel).performClick();
        // the Device tab asks too; neither shows the prompt again today
        int asked = server.count("linksmart_firmcheck");
        AppHost.click(frame, R.id.hisstoryButton);
        band.send(deviceInfo("I6HR", 1));
        // Two more checks, one from the Device tab and one from the report, and neither shows the
        // prompt again the same day.
        until(() -> server.count("linksmart_firmcheck") == asked + 2);
        Thread.sleep(200);
        AppHost.idle(100);
        assertNull(prompt());

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // "Firmware_tip" holds the address followed by year, zero-based month and day, with no
        // separators; setting it to yesterday's value makes the next check prompt again.
        PrefsUtil.putString(AppHost.app(), "Firmware_tip", MAC + yesterday.get(Calendar.YEAR) + yesterday.get(Calendar.MONTH) + yesterday.get(Calendar.DAY_OF_MONTH));
        band.send(deviceInfo("I6HR", 1));
        until(() -> prompt() != null);
    }
}
