/*
 * Writes text either as a line appended to a file under external storage or as a debug logcat line
 * with the tag MelsaviaBle.
 */
package com.melsavia.android_melsavia_ble.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

public class LogWriter {

    /** Appends one line to dir/fileName on external storage; failures are only logged. */
    public static void write(String text, String fileName, String dir) {
        try {
            File folder = new File(Environment.getExternalStorageDirectory(), dir);
            // The mkdirs result is ignored; if the folder can't be made, FileWriter throws and the
            // catch logs the exception.
            folder.mkdirs();
            FileWriter writer = new FileWriter(new File(folder, fileName), true);
            writer.write(text + "\n");
            writer.close();
        } catch (Exception e) {
            Log.w("LogWriter", e);
        }
    }

    public static void log(String text) {
        Log.d("MelsaviaBle", text);
    }
}
