// Replacement for org.aiven.framework (not served by any registry): only the members this app calls.
package org.aiven.framework.controller.util.imp.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.aiven.framework.controller.util.imp.FrameworkApplication;

/** The debug log. */
public class Logs {

    public static void logPint(String tag, String msg) {
        if (LogConfig.Debug) {
            Log.d(tag, String.valueOf(msg));
        }
        Context context = FrameworkApplication.getFrameworkInstance();
        if (LogConfig.recodeAble && context != null && context.getExternalFilesDir(null) != null) {
            try (FileWriter w = new FileWriter(new File(context.getExternalFilesDir(null), "log.txt"), true)) {
                w.write(System.currentTimeMillis() + " " + tag + ": " + msg + "\n");
            } catch (IOException e) {
                Log.w("Logs", e);
            }
        }
    }
}
