package no.nordicsemi.android.error;

import no.nordicsemi.android.dfu.DfuBaseService;

/** Stand-in for the Nordic DFU library's error texts: parse(code) names a DfuBaseService error. */
public class GattError {

    public static String parse(int error) {
        // The library also names GATT status codes; here only these four errors get a name.
        switch (error) {
            case DfuBaseService.ERROR_DEVICE_DISCONNECTED:
                return "DFU DEVICE DISCONNECTED";
            case DfuBaseService.ERROR_FILE_NOT_FOUND:
                return "DFU FILE NOT FOUND";
            case DfuBaseService.ERROR_FILE_IO_EXCEPTION:
                return "DFU FILE IO EXCEPTION";
            case DfuBaseService.ERROR_BLUETOOTH_DISABLED:
                return "BLUETOOTH ADAPTER DISABLED";
            default:
                return "UNKNOWN (" + error + ")";
        }
    }
}
