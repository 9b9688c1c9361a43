/*
 * Wraps the private share_pref preferences file. It offers typed getters with caller-supplied
 * defaults, setters that write with apply(), and an object store that serializes values to Base64
 * text. Every call goes through sp, which always opens the file on the application context.
 */
package com.lanvolia.heart.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The app's one preference store. The "2" forms are the same calls under a second name and hit the
 * same keys. Objects are kept serialized, so they come back as copies.
 */
public class PrefsUtil {

    public static final String FILE_NAME = "share_pref";

    private static SharedPreferences sp(Context context) {
        // Going through the application context means every caller's Context opens the same file.
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return sp(context).getBoolean(key, def);
    }

    public static boolean getBoolean2(Context context, String key, boolean def) {
        return getBoolean(context, key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after a write sees the new value.
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static void putBoolean2(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static int getInt(Context context, String key, int def) {
        return sp(context).getInt(key, def);
    }

    public static int getInt2(Context context, String key, int def) {
        return getInt(context, key, def);
    }

    public static void putInt2(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String def) {
        return sp(context).getString(key, def);
    }

    public static String getString2(Context context, String key, String def) {
        return getString(context, key, def);
    }

    public static void putString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    public static void putString2(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static void remove(Context context, String key) {
        sp(context).edit().remove(key).apply();
    }

    /** Null when nothing is stored or the stored object can't be read back. */
    public static Object getObject(Context context, String key) {
        // A missing key returns null before any decoding is attempted.
        String text = sp(context).getString(key, null);
        if (text == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(
                    new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)));
            try {
                // An unknown class, an incompatible class version or corrupt text ends in the
                // catch block and returns null.
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The object must be Serializable; null removes the key. */
    public static void putObject(Context context, String key, Object value) {
        // Null clears the key, so getObject returns null afterwards.
        if (value == null) {
            remove(context, key);
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            // Base64 DEFAULT may insert line breaks; decoding with DEFAULT in getObject accepts
            // them.
            putString(context, key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
