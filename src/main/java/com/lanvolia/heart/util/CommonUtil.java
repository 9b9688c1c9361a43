/*
 * Static helpers for number parsing, rounding and unit conversion, bit masks, formatting, and
 * checks on the connected bracelet. There is no shared state. The parse and round helpers return a
 * caller's fallback when input is empty, reads as zero or truncates to zero. Conversions chain
 * parseDoubleOr, a multiply, a float cast and roundToScale or roundToOneDecimal, then turn the
 * result back into a string. The device-model checks fetch the bracelet record through
 * BraceletDeviceDao using the application session's uid and Bluetooth device id, then match
 * upper-cased substrings; most catch exceptions and answer false. Device commands go out as
 * "CMD_PROJECT_PUBLIC" notifications through Facede.
 */
package com.lanvolia.heart.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.dao.BraceletDeviceDao;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3BraceletDeviceModel;
import com.lanvolia.heart.service.BluetoothService;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.controller.util.imp.DevicesUtils;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.json.JSONArray;
import org.json.JSONException;

public class CommonUtil {
    /**
     * Truncates to one decimal, so 3.46 gives 3.4; a result of 0.0 gives fallback instead.
     */
    public static double roundToOneDecimal(double value, double fallback) {
        return roundToScale(value, 1, fallback);
    }

    public static double roundToScale(double value, int scale, double fallback) {
        // Building from Double.toString uses the shortest decimal text of the double, not its
        // exact binary value, so 0.1 stays 0.1 before truncation.
        BigDecimal decimal = new BigDecimal(Double.toString(value));
        // ROUND_DOWN truncates toward zero: 3.456 at scale 1 gives 3.4 and -3.456 gives -3.4.
        double normalizedValue = decimal.setScale(scale, BigDecimal.ROUND_DOWN).doubleValue();
        // A value that truncates to zero, such as 0.04 at scale 1, returns fallback rather than
        // 0.0.
        return normalizedValue == 0.0 ? fallback : normalizedValue;
    }

    /**
     * Returns fallback for null, empty, "null", "false" (see isNullOrEmpty), the exact zero texts
     * listed below, or text that fails to parse. Other zero spellings such as "0.00" parse to 0.0
     * and are returned as they are.
     */
    public static double parseDoubleOr(String value, double fallback) {
        try {
            // Under zh or en the digits are passed to Double.parseDouble unchanged; only comma and
            // the Arabic decimal sign become '.', so "1,5" gives 1.5.
            if (isZhOrEnLocale()) {
                if (isNullOrEmpty(value) || value.equals("0") || value.equals("0.0") || value.equals("٠") || value.equals("٠.٠")) {
                    return fallback;
                }
                // Every comma is replaced, so grouped text such as "1,234.5" becomes "1.234.5" and
                // fails to parse, which returns fallback.
                value = value.replaceAll(",|٫", ".");
                return Double.parseDouble(value);
            } else if (isNullOrEmpty(value) || value.equals("0") || value.equals("0.0") || value.equals("٠") || value.equals("٠.٠")) {
                return fallback;
            } else {
                // Arabic-Indic digits and separators are mapped to ASCII before parsing
                value = value.replaceAll("٠", "0")
                        .replaceAll("١", "1")
                        .replaceAll("٢", "2")
                        .replaceAll("٣", "3")
                        .replaceAll("٤", "4")
                        .replaceAll("٥", "5")
                        .replaceAll("٦", "6")
                        .replaceAll("٧", "7")
                        .replaceAll("٨", "8")
                        .replaceAll("٩", "9")
                        .replaceAll(",|٫", ".");

                StringBuffer buffer = new StringBuffer();
                char[] chars = value.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    buffer.append(chars[i]);
                }
                return Double.parseDouble(buffer.toString());
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return fallback;
        }
    }

    /**
     * Adds through the decimal text of each float and truncates to two places, so 1.234f + 2.0f
     * gives 3.23f. When the truncated sum is zero, right is returned instead: 0.001f + 0.002f
     * truncates to 0.00 and so yields 0.002f.
     */
    public static float addFloatsRounded(float left, float right) {
        BigDecimal leftDecimal = new BigDecimal(Float.toString(left));
        BigDecimal rightDecimal = new BigDecimal(Float.toString(right));
        float normalizedValue = leftDecimal.add(rightDecimal).setScale(2, BigDecimal.ROUND_DOWN).floatValue();
        return normalizedValue == 0.0f ? right : normalizedValue;
    }

    /**
     * Zero input returns 0.0f at once, while a nonzero value that rounds to zero returns fallback;
     * 0.04f at scale 1 gives fallback.
     */
    public static float roundFloatToScale(float value, int scale, float fallback) {
        if (value == 0.0f) {
            return 0.0f;
        }

        // new BigDecimal(float) widens to double and keeps the exact binary value, not its printed
        // text. Ties round to the even digit, so 1.25f at scale 1 gives 1.2f.
        float normalizedValue = new BigDecimal(value)
                .setScale(scale, BigDecimal.ROUND_HALF_EVEN)
                .floatValue();
        return normalizedValue == 0.0f ? fallback : normalizedValue;
    }

    /**
     * The maximum starts at 0.0f, so null, empty and all-negative arrays all return 0.0f.
     */
    public static float findMax(float[] values) {
        float maxValue = 0.0f;
        if (values != null) {
            for (float value : values) {
                if (value > maxValue) {
                    maxValue = value;
                }
            }
        }
        return maxValue;
    }

    /**
     * BMI is weight over height squared in float arithmetic. For 1.75 m and 70 kg, BMI is about
     * 22.9, which is in range, so age 30 gives 220 - 30 = 190. For 90 kg, BMI is about 29.4, which
     * gives 200 - 30 = 170.
     */
    public static int getMaxHeartRate(float heightMeters, float weightKg, int age) {
        // Zero or negative weight forces BMI 0 and the 200 - age branch. Zero height with positive
        // weight gives infinity, which also falls outside the range.
        double bmi = weightKg > 0.0f ? weightKg / (heightMeters * heightMeters) : 0.0;
        if (18.5 <= bmi && bmi <= 24.99) {
            return 220 - age;
        }

        return 200 - age;
    }

    /**
     * Java masks the shift count to its low five bits, so index 32 acts as index 0. clearBit(3,
     * 15) gives 7.
     */
    public static int clearBit(int index, int data) {
        return ~(1 << index) & data;
    }

    /**
     * Adding 0.5 before the int cast rounds positive results to the nearest integer: 15 at
     * scaledDensity 1.5 gives 22.5 + 0.5 = 23.
     */
    public static int dpToSp(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /**
     * Type 10000 is answered from height fields and 10001 from weight fields; any other type
     * returns 0. Missing or zero height defaults to 170 and weight to 60. The "target_yingzhi"
     * preference, stored per Bluetooth device id, chooses the imperial fields over the metric
     * ones.
     */
    public static int getDefaultTargetValue(Context context, Session session, int type) {
        boolean useImperial = PreferenceUtil.getBoolean(context, session.getBluetoothDeviceId(), "target_yingzhi");
        double value = 0.0D;
        int fallbackValue = 0;

        if (useImperial) {
            switch (type) {
                case 10000:
                    // Imperial height is converted and then truncated to int: "70" gives about
                    // 177.66, roundToOneDecimal makes it "177.6", and the cast gives 177.
                    fallbackValue = parseIntOr(session.getEnglishHeight(), 0) == 0 ? 170 : (int) parseDoubleOr(inchesToCentimeters(session.getEnglishHeight()), value);
                    break;
                case 10001:
                    fallbackValue = parseIntOr(session.getEnglishWeight(), 0) == 0 ? 60 : (int) parseDoubleOr(poundsToKilograms(session.getEnglishWeight()), value);
                    break;
                default:
                    break;
            }
        } else {
            switch (type) {
                case 10000:
                    // parseIntOr runs first as a zero check. It throws on text with a decimal
                    // point such as "170.5", so metric values are expected to be whole numbers.
                    fallbackValue = parseIntOr(session.getHeight(), 0) == 0 ? 170 : (int) parseDoubleOr(session.getHeight(), 170);
                    break;
                case 10001:
                    fallbackValue = parseIntOr(session.getWeight(), 0) == 0 ? 60 : (int) parseDoubleOr(session.getWeight(), 60);
                    break;
                default:
                    break;
            }
        }
        return fallbackValue;
    }

    /**
     * Commas, both ASCII and full-width, are stripped, so "1,234" gives 1234. Unlike
     * parseDoubleOr, a non-integer such as "1.5" throws NumberFormatException instead of returning
     * fallback.
     */
    public static int parseIntOr(String value, int fallback) {
        if (isNullOrEmpty(value) || value.equals("0") || value.equals("0.0")) {
            return fallback;
        }
        return Integer.parseInt(value.replaceAll(",", "").replaceAll("，", ""));
    }

    /**
     * Uses the same rules as parseIntOr but returns long: "0", "0.0" and empty text give fallback,
     * and other non-integer text throws.
     */
    public static long parseLongOr(String value, long fallback) {
        if (isNullOrEmpty(value) || value.equals("0") || value.equals("0.0")) {
            return fallback;
        }

        return Long.parseLong(value.replaceAll(",", "").replaceAll("，", ""));
    }

    /**
     * Pads values below 10 with one leading zero, so 7 gives "07" and 12 gives "12".
     */
    public static String padTwoDigits(int value) {
        if (value < 10) {
            StringBuilder sb = new StringBuilder();
            sb.append("0").append(value);
            return sb.toString();
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(value).append("");
            return sb.toString();
        }
    }

    /**
     * isNullOrEmpty also treats the texts "null" and "false" as missing, and in those cases the
     * IMEI is returned.
     */
    public static String getDeviceAddressOrImei(Context context) {
        String macAddress = DevicesUtils.getDeviceMacAdr(context);
        if (isNullOrEmpty(macAddress)) {
            return DevicesUtils.getIMEI(context);
        }

        return macAddress;
    }

    /**
     * Returns the first run of ASCII digits, so "abc123def45" gives "123"; text without digits
     * gives "".
     */
    public static String firstDigits(String value) {
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            return matcher.group(0);
        }
        return "";
    }

    public static String orDefault(String value, String fallback) {
        if (isNullOrEmpty(value)) {
            return fallback;
        }
        return value;
    }

    /**
     * The command text is kept to at most 140 UTF-8 bytes, cut on whole chars: 50 three-byte
     * characters (150 bytes) are cut to 46 characters (138 bytes). The key and text travel in a
     * map inside a notification with code 1048622. Any exception, including a null value, is
     * printed and nothing is sent.
     */
    public static void sendPublicCommand(Context context, String value, final int key) {
        isGuJianModel(context, MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId());
        try {
            String data_value = value;
            if (data_value.getBytes("UTF-8").length > 140) {
                data_value = truncateByBytes(data_value, 140);
            }

            HashMap<String, Object> object = new HashMap<>();
            object.put("key", key);
            object.put("data_value", data_value);
            Facede.getInstance().sendNotification(new Notification(
                    "CMD_PROJECT_PUBLIC", null, 1048622, object));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps each list icon resource to its matching "set_" resource. An unknown id returns without
     * touching the ImageView, so it keeps whatever image it already had.
     */
    public static void setSportIcon(ImageView imageView, int imageResId) {
        int iconResId;
        switch (imageResId) {
            case R.drawable.badminton_icon:
                iconResId = R.drawable.set_badminton_icon;
                break;
            case R.drawable.bady_exercise_icon:
                iconResId = R.drawable.set_badyexercise_icon;
                break;
            case R.drawable.basketball_icon:
                iconResId = R.drawable.set_basketball_icon;
                break;
            case R.drawable.body_building_icon:
                iconResId = R.drawable.set_bodybuilding_icon;
                break;
            case R.drawable.bowling_icon:
                iconResId = R.drawable.set_bowling_icon;
                break;
            case R.drawable.climb_icon:
                iconResId = R.drawable.set_climb_icon;
                break;
            case R.drawable.dance_icon:
                iconResId = R.drawable.set_dance_icon;
                break;
            case R.drawable.flat_brace_icon:
                iconResId = R.drawable.set_flatbrace_icon;
                break;
            case R.drawable.football_icon:
                iconResId = R.drawable.set_football_icon;
                break;
            case R.drawable.powerwalk_icon:
                iconResId = R.drawable.set_powerwalk_icon;
                break;
            case R.drawable.pull_up_icon:
                iconResId = R.drawable.set_pullup_icon;
                break;
            case R.drawable.push_up_icon:
                iconResId = R.drawable.set_pushup_icon;
                break;
            case R.drawable.riding_icon:
                iconResId = R.drawable.set_riding_icon;
                break;
            case R.drawable.rock_climbing_icon:
                iconResId = R.drawable.set_rockclimbing_icon;
                break;
            case R.drawable.run_icon:
                iconResId = R.drawable.set_run_icon;
                break;
            case R.drawable.shuttlecock_icon:
                iconResId = R.drawable.set_shuttlecock_icon;
                break;
            case R.drawable.sit_up_icon:
                iconResId = R.drawable.set_situp_icon;
                break;
            case R.drawable.skiing_icon:
                iconResId = R.drawable.set_skiing_icon;
                break;
            case R.drawable.skipping_icon:
                iconResId = R.drawable.set_skipping_icon;
                break;
            case R.drawable.stating_icon:
                iconResId = R.drawable.set_stating_icon;
                break;
            case R.drawable.swin_icon:
                iconResId = R.drawable.set_swin_icon;
                break;
            case R.drawable.table_tennis_icon:
                iconResId = R.drawable.set_tabletennis_icon;
                break;
            case R.drawable.tennis_icon:
                iconResId = R.drawable.set_tennis_icon;
                break;
            case R.drawable.vollegball_icon:
                iconResId = R.drawable.set_vollegball_icon;
                break;
            case R.drawable.walk_icon:
                iconResId = R.drawable.set_walk_icon;
                break;
            case R.drawable.yoga_icon:
                iconResId = R.drawable.set_yoga_icon;
                break;
            default:
                return;
        }
        imageView.setImageResource(iconResId);
    }

    /**
     * Sends a "CMD_PROJECT_PUBLIC" notification with code 1048581 and the flag as body;
     * syncLanguageToDevice calls it only while connected.
     */
    private static void notifyLanguageChanged(boolean chinese) {
        Facede.getInstance().sendNotification(new Notification(
                "CMD_PROJECT_PUBLIC",
                "",
                1048581,
                chinese));
    }

    /**
     * Substring matching means any model containing "I6", such as one containing "I6HR", counts. A
     * missing record, a blank model or any lookup exception gives false.
     */
    public static boolean isI6Model() {
        try {
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            TbV3BraceletDeviceModel deviceModel = BraceletDeviceDao.getInstance()
                    .findByDeviceId(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            if (deviceModel != null) {
                String model = deviceModel.getBluetoothDeviceModel();
                return !isNullOrEmpty(model) && model.toUpperCase().contains("I6");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Checks whether the char needs more than one byte in UTF-8: 'a' gives false and 'é' (two
     * bytes) gives true.
     */
    public static boolean isMultiByteChar(char value) throws UnsupportedEncodingException {
        return String.valueOf(value).getBytes("UTF-8").length > 1;
    }

    /**
     * Reads the "GUJIAN_MODEL" preference stored for the given MAC address. An absent or blank
     * value counts as a match, just like a model containing "I5+", "I7" or "V6".
     */
    public static boolean isGuJianModel(Context context, String macAddress) {
        String deviceModel = PreferenceUtil.getString(context, macAddress, "GUJIAN_MODEL");
        return isNullOrEmpty(deviceModel)
                || deviceModel.toUpperCase().contains("I5+")
                || deviceModel.toUpperCase().contains("I7")
                || deviceModel.toUpperCase().contains("V6");
    }

    public static boolean isNull(Object value) {
        return value == null;
    }

    /** Null, an empty map or an empty text. */
    public static boolean isEmpty(Object value) {
        // Non-map values fall back to their toString length, so an empty List, whose text is "[]",
        // is not empty.
        if (value instanceof java.util.Map) {
            return ((java.util.Map) value).isEmpty();
        }
        return value == null || value.toString().length() == 0;
    }

    /**
     * Any element that is not valid float text, or is null, throws, so the whole call fails rather
     * than leaving a default.
     */
    public static float[] toFloatArray(String[] values) {
        float[] numbers = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            numbers[i] = Float.parseFloat(values[i]);
        }

        return numbers;
    }

    /**
     * An element that getString cannot read is logged, and its slot is left null while the rest
     * are still copied.
     */
    public static String[] toStringArray(JSONArray jsonArray) {
        String[] result = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                result[i] = jsonArray.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Skips zeros and returns the smallest remaining value, so {0, 5, 3, 0} gives 3. Null, empty
     * and all-zero arrays give 0.0f, and negative values take part.
     */
    public static float minNonZero(float[] values) {
        float minValue = 0.0f;
        int count = 0;
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] != 0.0f) {
                    // The first nonzero value seeds the minimum, because the starting 0.0f would
                    // otherwise win against every positive value.
                    if (count == 0) {
                        minValue = values[i];
                    } else {
                        if (minValue > values[i]) {
                            minValue = values[i];
                        }
                    }
                    count++;
                }
            }
        }
        return minValue;
    }

    /**
     * setBit(4, 1) gives 17; as in clearBit, the shift count is masked to five bits.
     */
    public static int setBit(int index, int data) {
        return (1 << index) | data;
    }

    /**
     * Unlike parseIntOr, "0" is parsed to 0 rather than replaced by fallback; only empty text and
     * "0.0" give fallback.
     */
    public static int parseIntSkipZero(String value, int fallback) {
        if (isNullOrEmpty(value) || value.equals("0.0")) {
            return fallback;
        }

        return Integer.parseInt(value.replaceAll(",", "").replaceAll("，", ""));
    }

    public static String formatTwoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    @SuppressLint("SimpleDateFormat")
    public static String reformatDate(String value, String pattern) {
        SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat outputFormatter = new SimpleDateFormat(pattern);
        try {
            return outputFormatter.format(inputFormatter.parse(value));
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The same lookup as isI6Model, matching "I5H"; a missing record, a blank model or an
     * exception gives false.
     */
    public static boolean isI5HModel() {
        try {
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            TbV3BraceletDeviceModel deviceModel = BraceletDeviceDao.getInstance()
                    .findByDeviceId(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            if (deviceModel != null) {
                String model = deviceModel.getBluetoothDeviceModel();
                return !isNullOrEmpty(model) && model.toUpperCase().contains("I5H");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Checks at most 150 running services, comparing class names with BluetoothService's fully
        // qualified name.
        List<ActivityManager.RunningServiceInfo> serviceInfos = activityManager.getRunningServices(150);
        if (serviceInfos != null && serviceInfos.size() > 0) {
            for (int index = 0; index < serviceInfos.size(); index++) {
                if (serviceInfos.get(index).service.getClassName().equals(BluetoothService.class.getName())) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isValidEmail(String email) {
        String emailPattern = "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+" + "(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";//邮箱的验证规则
        Pattern emailPat = Pattern.compile(emailPattern);
        Matcher matcher = emailPat.matcher(email);
        return matcher.matches();
    }

    /**
     * Swaps ends inward in place, mutating the passed array: {"a","b","c"} swaps index 0 with
     * index 2. An empty array returns null.
     */
    private static String[] reverseArray(String[] value) {
        int len = value.length - 1;
        for (int i = 0; len > i * 2; i++) {
            String temp = value[i];
            value[i] = value[len - i];
            value[len - i] = temp;
        }

        return value.length > 0 ? value : null;
    }

    /**
     * Returns the first SportNewType whose sport value equals value, or null when none matches.
     */
    public static SportNewType getSportTypeByValue(int value) {
        try {
            SportNewType[] values = SportNewType.values();
            for (int i = 0; i < values.length; i++) {
                if (values[i].getSportValue() == value) {
                    return values[i];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Hashes the platform-default encoding of value and writes two lowercase hex chars per byte,
     * giving 32 chars. Any exception, including a null value, returns null.
     */
    public static String md5Hex(String value) {
        char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        try {
            byte[] input = value.getBytes();
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input);
            byte[] hash = digest.digest();
            int length = hash.length;
            char[] hexChars = new char[length * 2];
            int pos = 0;

            for (int i = 0; i < length; ++i) {
                byte current = hash[i];
                int next = pos + 1;
                // The & 15 mask removes sign extension from the shift: byte 0xAB is -85, and -85
                // >> 4 is -6, which & 15 gives 10, 'a'; the low nibble 11 gives 'b'.
                hexChars[pos] = hexDigits[current >> 4 & 15];
                // pos advances by two per byte, high nibble at the even slot and low nibble at the
                // odd slot.
                pos = next + 1;
                hexChars[next] = hexDigits[current & 15];
            }

            return new String(hexChars);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null and empty text are returned as they are, and a maxBytes of zero or less means no limit.
     */
    public static String truncateByBytes(String value, int maxBytes) throws UnsupportedEncodingException {
        if (value == null || "".equals(value)) {
            return value;
        }

        // Round-trips through the default charset, which leaves the text unchanged when that
        // charset is UTF-8.
        value = new String(value.getBytes(), "UTF-8");
        if (maxBytes > 0 && maxBytes < value.getBytes().length) {
            StringBuffer buffer = new StringBuffer();
            // Chars are taken while the UTF-8 bytes taken stay within maxBytes.
            for (int i = 0; i < value.length() && value.substring(0, i + 1).getBytes("UTF-8").length <= maxBytes; i++) {
                buffer.append(value.charAt(i));
            }
            return buffer.toString();
        }

        return value;
    }

    /**
     * Matches if the model contains F1, P1, P2 or P8, so P1J2, P1J4 and P1J5 models also match
     * here. The model is logged before the check.
     */
    public static boolean isF1OrPModel() {
        try {
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            TbV3BraceletDeviceModel deviceModel = BraceletDeviceDao.getInstance()
                    .findByDeviceId(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            if (deviceModel != null) {
                String model = deviceModel.getBluetoothDeviceModel();
                Log.e("038model", "" + model);
                if (!isNullOrEmpty(model)) {
                    return model.toUpperCase().contains("F1")
                            || model.toUpperCase().contains("P1")
                            || model.toUpperCase().contains("P2")
                            || model.toUpperCase().contains("P8");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * isBitSet(2, 5) is true because 5 is 101 in binary.
     */
    public static boolean isBitSet(int index, int data) {
        return ((data >> index) & 1) == 1;
    }

    /**
     * A record whose model is null throws inside the try, which is logged and yields false.
     */
    public static boolean isI6DeviceModel(Context context) {
        try {
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            TbV3BraceletDeviceModel deviceModel = BraceletDeviceDao.getInstance()
                    .findByDeviceId(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            return deviceModel != null && deviceModel.getBluetoothDeviceModel().toUpperCase().contains("I6");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Empty text gives 0 with no fallback parameter; "0.0" or other non-integer text throws
     * NumberFormatException.
     */
    public static int parseIntOrZero(String value) {
        if (isNullOrEmpty(value)) {
            return 0;
        }
        return Integer.parseInt(value.replaceAll(",", "").replaceAll("，", ""));
    }

    /**
     * Lists which of bits 6 down to 0 are set, highest first: 69 (1000101 in binary) gives [6, 2,
     * 0]. Bits above 6 are ignored.
     */
    public static ArrayList<Integer> listSetBits(int value) {
        ArrayList<Integer> bits = new ArrayList<>();
        try {
            if (isBitSet(6, value)) {
                bits.add(6);
            }
            if (isBitSet(5, value)) {
                bits.add(5);
            }
            if (isBitSet(4, value)) {
                bits.add(4);
            }
            if (isBitSet(3, value)) {
                bits.add(3);
            }
            if (isBitSet(2, value)) {
                bits.add(2);
            }
            if (isBitSet(1, value)) {
                bits.add(1);
            }
            if (isBitSet(0, value)) {
                bits.add(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bits;
    }

    /**
     * Only models containing "P1J2" match; isF1OrPModel also matches these, so check this first
     * where the two cases must be kept apart.
     */
    public static boolean isP1J2Model() {
        try {
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            TbV3BraceletDeviceModel deviceModel = BraceletDeviceDao.getInstance()
                    .findByDeviceId(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            if (deviceModel != null) {
                String model = deviceModel.getBluetoothDeviceModel();
                Log.e("038modelpp", "" + model);
                return !isNullOrEmpty(model) && model.toUpperCase().contains("P1J2");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false only when a record exists with a non-empty model string. A missing record, an
     * empty model, or a null model (which throws and is caught) gives true.
     */
    public static boolean hasNoDeviceModel(Context context) {
        try {
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            TbV3BraceletDeviceModel v3BraceletDeviceModel = BraceletDeviceDao.getInstance()
                    .findByDeviceId(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            if (v3BraceletDeviceModel != null && !v3BraceletDeviceModel.getBluetoothDeviceModel().equals("")) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The decimal separator is set to ',' but an int never shows decimals. The grouping separator
     * still comes from the default locale, so an English locale turns 1234567 into "1,234,567".
     */
    public static String formatIntWithGrouping(int value) {
        DecimalFormat decimalFormat = new DecimalFormat("#,###");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        decimalFormat.setDecimalFormatSymbols(symbols);
        return decimalFormat.format(value);
    }

    /**
     * The same lookup and log as isP1J2Model, matching "P1J4".
     */
    public static boolean isP1J4Model() {
        try {
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            TbV3BraceletDeviceModel deviceModel = BraceletDeviceDao.getInstance()
                    .findByDeviceId(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            if (deviceModel != null) {
                String model = deviceModel.getBluetoothDeviceModel();
                Log.e("038modelpp", "" + model);
                return !isNullOrEmpty(model) && model.toUpperCase().contains("P1J4");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Returns true unless the configured language is Chinese
    public static boolean isChineseLocale(Context context) {
        // On any failure, such as a null locale, the answer is true, the same as for a non-Chinese
        // language.
        try {
            String language = context.getResources().getConfiguration().locale.getLanguage();
            return !language.contains("zh");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public static boolean isNullOrEmpty(String value) {
        // Treats the literal texts "false" and "null" as empty along with null and "", so values
        // read back from stringified data count as missing.
        return value == null || value.equals("") || value.length() <= 0 || value.equals("false") || value.equals("null");
    }

    /**
     * Inserts one comma before the last three digits only when value is at least 1000, so 1234
     * gives "1,234". Negative values and values below 1000 are left unchanged.
     */
    public static String formatThousandsSeparator(int value) {
        String text = "" + value;
        if (value >= 1000) {
            int startIdx = text.substring(0, text.length() - 3).length();
            text = text.substring(0, startIdx) + "," + text.substring(startIdx);
        }
        return text;
    }

    public static String kmToMiles(String value) {
        // "10" gives 6.21, truncated to two places; empty or zero text gives "0.0".
        return String.valueOf(roundToScale((float) (0.621d * CommonUtil.parseDoubleOr(value, 0)), 2, 0.0d));
    }

    /**
     * Does nothing when the current language code matches the stored "Language" preference.
     * Otherwise it stores the code and notifies the device, but only while connected, so a change
     * made while disconnected is sent on a later call.
     */
    public static void syncLanguageToDevice(Context context) {
        try {
            if (context == null) {
                return;
            }

            String languageCode = context.getResources().getConfiguration().locale.getLanguage();
            String storedLanguage = PrefsUtil.getString2(context, "Language", "");
            MelsaviaMyApplication.sharedInstance().getSession();
            if (orDefault(languageCode, "").equals(storedLanguage)) {
                return;
            }

            // The flag sent is isChineseLocale's result, which is true when the language does not
            // contain "zh".
            if (isChineseLocale(context)) {
                if (MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()) {
                    PrefsUtil.putString2(context, "Language", languageCode);
                    notifyLanguageChanged(true);
                }
            } else if (MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()) {
                PrefsUtil.putString2(context, "Language", languageCode);
                notifyLanguageChanged(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same lookup and log as isP1J2Model, matching "P1J5".
     */
    public static boolean isP1J5Model() {
        try {
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            TbV3BraceletDeviceModel deviceModel = BraceletDeviceDao.getInstance()
                    .findByDeviceId(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            if (deviceModel != null) {
                String model = deviceModel.getBluetoothDeviceModel();
                Log.e("038modelpp", "" + model);
                return !isNullOrEmpty(model) && model.toUpperCase().contains("P1J5");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String inchesToCentimeters(String value) {
        // The parsed value is multiplied, narrowed to float, truncated to one decimal and returned
        // as text. Empty or zero input gives "0.0".
        return String.valueOf(roundToOneDecimal((float) (2.5380710659898478d * CommonUtil.parseDoubleOr(value, 0)), 0.0d));
    }

    /**
     * A record whose model is null throws inside the try and gives false. Broad substrings such as
     * "P1" and "I7" also match the longer model names that contain them.
     */
    public static boolean isHeartRateModel() {
        try {
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            TbV3BraceletDeviceModel deviceModel = BraceletDeviceDao.getInstance()
                    .findByDeviceId(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            if (deviceModel != null) {
                String model = deviceModel.getBluetoothDeviceModel();
                Log.d("xhinteen", "isHasHeart: " + model);
                return model.toUpperCase().contains("I7")
                        || model.toUpperCase().contains("I6HR")
                        || model.toUpperCase().contains("I6H9")
                        || model.toUpperCase().contains("I6H9")
                        || model.toUpperCase().contains("P1")
                        || model.toUpperCase().contains("P2")
                        || model.toUpperCase().contains("P8")
                        || model.toUpperCase().contains("F1")
                        || model.toUpperCase().contains("Z100")
                        || model.toUpperCase().contains("I5H")
                        || model.toUpperCase().contains("I6BO");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String metersToFeet(String value) {
        // Multiplies by 3.281 and truncates to two places: "2" gives 6.56, and empty or zero text
        // gives "0.0".
        return String.valueOf(roundToScale((float) (3.281d * CommonUtil.parseDoubleOr(value, 0)), 2, 0.0d));
    }

    /**
     * Like isI6DeviceModel, a record with a null model throws, is caught, and gives false.
     */
    public static boolean isI3Model() {
        try {
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            TbV3BraceletDeviceModel deviceModel = BraceletDeviceDao.getInstance()
                    .findByDeviceId(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            return deviceModel != null && deviceModel.getBluetoothDeviceModel().toUpperCase().contains("I3");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Falls back to "I7S" when there is no record or the lookup throws, whereas getDeviceModel
     * falls back to "".
     */
    public static String getCurrentDeviceModel() {
        try {
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            TbV3BraceletDeviceModel deviceModel = BraceletDeviceDao.getInstance()
                    .findByDeviceId(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            if (deviceModel != null) {
                return deviceModel.getBluetoothDeviceModel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "I7S";
    }

    public static String poundsToKilograms(String value) {
        // Multiplies by 0.454 and truncates to one decimal: "100" gives "45.4".
        return String.valueOf(roundToOneDecimal((float) (0.454d * CommonUtil.parseDoubleOr(value, 0)), 0.0d));
    }

    public static String getCurrentDate() {
        // Uses the default time zone and a new formatter on each call, so concurrent callers do
        // not share a SimpleDateFormat.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));
    }

    /**
     * Lowercases the text, splits it on ':', reverses the parts and joins them with no separator:
     * "AA:BB:CC" gives "ccbbaa". Null gives "".
     */
    public static String normalizeMacAddress(String value) {
        if (value == null) {
            return "";
        }

        String[] parts = reverseArray(new String(value.toLowerCase().toCharArray()).split(":"));
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < parts.length; index++) {
            result.append(parts[index]);
        }
        return result.toString();
    }

    public static String getCurrentDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
    }

    /**
     * Returns the stored model as it is, which may be null, or "" when there is no record or the
     * lookup fails.
     */
    public static String getDeviceModel() {
        try {
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            TbV3BraceletDeviceModel deviceModel = BraceletDeviceDao.getInstance()
                    .findByDeviceId(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            if (deviceModel != null) {
                return deviceModel.getBluetoothDeviceModel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the stored firmware version string, or "" when there is no record or the lookup
     * fails.
     */
    public static String getDeviceVersion() {
        try {
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            TbV3BraceletDeviceModel deviceModel = BraceletDeviceDao.getInstance()
                    .findByDeviceId(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            if (deviceModel != null) {
                return deviceModel.getBluetoothDeviceVersion();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
       return "";
    }

    private static boolean isZhOrEnLocale() {
        // Uses the JVM default locale rather than a Context configuration, so it can differ from
        // the language that isChineseLocale reads.
        String language = Locale.getDefault().getLanguage();
        return language.endsWith("zh") || language.endsWith("en");
    }
}
