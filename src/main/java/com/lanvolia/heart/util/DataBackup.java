/*
 * Copies single files into an export folder. The export methods resolve either the app database
 * named MelsaviaMyApplication.DB_NAME or the PrefsUtil preferences XML and hand it to copy. copy
 * streams the bytes and reports success as a boolean. Only the application context is kept.
 */
package com.lanvolia.heart.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the app's database and preferences into /Android/data/com.lanvolia.heart/Export on external storage.
 */
public class DataBackup {

    private final Context context;

    public DataBackup(Context context) {
        this.context = context.getApplicationContext();
    }

    public File getExportDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.lanvolia.heart/Export");
        // Creates the folder if it is absent; the mkdirs result is not checked, and the File is
        // returned either way.
        dir.mkdirs();
        return dir;
    }

    public boolean exportSportDb(File target) {
        return copy(context.getDatabasePath(MelsaviaMyApplication.DB_NAME), target);
    }

    public boolean exportSharedPrefs(File target) {
        return copy(new File(context.getApplicationInfo().dataDir, "shared_prefs/" + PrefsUtil.FILE_NAME + ".xml"), target);
    }

    private static boolean copy(File source, File target) {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the file, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException, including a source that cannot be opened, removes whatever is at
            // target before returning false.
            target.delete();
            return false;
        }
    }
}
