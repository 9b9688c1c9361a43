package no.nordicsemi.android.dfu;

import android.app.Activity;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the Nordic DFU library's DfuBaseService (not served for the support library; no
 * DFU link to a device exists here). For the address and file in the start intent it reads the
 * file and broadcasts, through the support LocalBroadcastManager, the stages and progress the
 * screens listen for: -1 connecting, -2 starting, 0..100 %, -4 validating, -5 disconnecting,
 * -6 completed; or an error code (see no.nordicsemi.android.error.GattError).
 */
public abstract class DfuBaseService extends IntentService {

    public static final String BROADCAST_PROGRESS = "no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS";
    public static final String BROADCAST_ERROR = "no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR";
    public static final String EXTRA_DATA = "no.nordicsemi.android.dfu.extra.EXTRA_DATA";
    public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_FILE_PATH = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH";

    public static final int ERROR_DEVICE_DISCONNECTED = 0x1000;
    public static final int ERROR_FILE_NOT_FOUND = 0x1001;
    public static final int ERROR_FILE_IO_EXCEPTION = 0x1004;
    public static final int ERROR_BLUETOOTH_DISABLED = 0x100A;

    private static final int PACKET_SIZE = 20;

    public DfuBaseService() {
        super("DfuBaseService");
    }

    /**
     * This stub never calls it; the library uses it for the activity that its progress
     * notification opens.
     */
    protected abstract Class<? extends Activity> getNotificationTarget();

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        String path = intent.getStringExtra(EXTRA_FILE_PATH);
        send(BROADCAST_PROGRESS, -1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            send(BROADCAST_ERROR, ERROR_BLUETOOTH_DISABLED);
            return;
        }
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            send(BROADCAST_ERROR, ERROR_DEVICE_DISCONNECTED);
            return;
        }
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            send(BROADCAST_ERROR, ERROR_FILE_NOT_FOUND);
            return;
        }
        send(BROADCAST_PROGRESS, -2);
        long total = file.length(), sent = 0;
        int last = -1;
        byte[] packet = new byte[PACKET_SIZE];
        try (FileInputStream in = new FileInputStream(file)) {
            for (int n; (n = in.read(packet)) > 0; ) {
                sent += n;
                int percent = (int) (sent * 100 / total);
                if (percent != last) {
                    send(BROADCAST_PROGRESS, last = percent);
                }
            }
        } catch (IOException e) {
            send(BROADCAST_ERROR, ERROR_FILE_IO_EXCEPTION);
            return;
        }
        send(BROADCAST_PROGRESS, -4);
        send(BROADCAST_PROGRESS, -5);
        send(BROADCAST_PROGRESS, -6);
    }

    private void send(String action, int value) {
        Intent broadcast = new Intent(action);
        // Only EXTRA_DATA is attached here; the library's progress and error broadcasts also carry
        // the device address.
        broadcast.putExtra(EXTRA_DATA, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
