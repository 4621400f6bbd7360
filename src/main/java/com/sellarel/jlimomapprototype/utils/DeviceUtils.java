/*
 * Keeps per-device settings in one private SharedPreferences file and offers small Android helpers
 * around it. Each getter and setter opens the same file and reads or writes one key, so values
 * persist across launches and are shared by every caller. Setters use apply(), so the write to
 * disk happens in the background while the in-memory value updates at once. The rest are
 * stand-alone helpers: the first-call language choice, placing a phone call, copying a file,
 * starting an AsyncTask on a chosen executor, reading a Bundle string with a default, and reading
 * the phone number.
 */
package com.sellarel.jlimomapprototype.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.ws.obj.Ws_Language;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class DeviceUtils {

    public static final String TAG = DeviceUtils.class.getCanonicalName();
    /**
     * Every key below lives in this one file, opened in private mode so only this app can read it.
     */
    private static final String PREF_FILE = "mobile.app.device.preferences";
    private static final String PREF_DEVICE_ID = "device_id";
    private static final String PREF_MQTT_ID = "mqtt_device_id";
    private static final String PREF_CURRENT_CUST_ID = "current_cust_id";
    private static final String PREF_CURRENT_LANG_CODE = "current_lang_code";
    private static final String PREF_ACCOUNT_ID = "account_id";
    private static final String PREF_ACCOUNT_PASSWORD = "account_password";

    private static final String WRITE_LOG_TO_FILE = "write_log_to_file";

    private static final String FIRST_RUN = "first_run";
    /**
     * Marks that locale detection in getCurrentLangCode has already run, so it runs only once per
     * install.
     */
    private static final String FIRST_TIME_LANGUAGE_CODE_REQUEST = "FIRST_TIME_LANGUAGE_CODE_REQUEST";

    private DeviceUtils() {
    }

    /**
     * Returns null until setDeviceId has stored a value.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);
        String currentId = preferences.getString(PREF_DEVICE_ID, null);
        return currentId;
    }

    public static void setDeviceId(Context context, String deviceId) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);
        preferences.edit().putString(PREF_DEVICE_ID, deviceId).apply();
    }

    /**
     * The first call generates an id with StringUtils.randomString and stores it, so later calls
     * return the same id.
     */
    public static String getMqttClientId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);
        String currentId = preferences.getString(PREF_MQTT_ID, null);

        if (currentId == null){
            currentId = StringUtils.randomString(23, true, true);
            preferences.edit().putString(PREF_MQTT_ID, currentId).apply();
        }
        return currentId;
    }

    /**
     * Returns -1 when no customer id has been stored.
     */
    public static int getCurrentCustId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);
        int currentId = preferences.getInt(PREF_CURRENT_CUST_ID, -1);
        return currentId;
    }

    public static void setCurrentCustId(Context context, int custId) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);
        preferences.edit().putInt(PREF_CURRENT_CUST_ID, custId).apply();
    }

    /**
     * The first call maps the device language to a code, for example "Spanish" to "ES" and
     * anything unmapped to "EN". It adopts that code only if the language list in DbProvider
     * contains it. The flag is set either way, so later calls just read the stored code, falling
     * back to "EN". Example: on a Russian device whose list has no "RU", nothing is stored and
     * "EN" is returned.
     */
    public static String getCurrentLangCode(Context context) {
        String code = null;
        SharedPreferences preferences = context.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);
        if (preferences.getBoolean(FIRST_TIME_LANGUAGE_CODE_REQUEST, false) == false){
            String langAndroidCode = Locale.getDefault().getDisplayLanguage(Locale.ENGLISH);
            code = "EN";
            if ("Spanish".equals(langAndroidCode)){
                code="ES";
            } else if ("Chinese".equals(langAndroidCode)){
                code="ZH";
            } else if ("Russian".equals(langAndroidCode)){
                code="RU";
            }

            DbProvider db = new DbProvider(context);
            List<Ws_Language> langList = db.getLanguageList();
            if (langList != null && code!=null){
                for(Ws_Language lang : langList){
                    if (lang!=null && code.equals(lang.getCode())){
                        setCurrentLangCode(context, code);
                        preferences.edit().putBoolean(FIRST_TIME_LANGUAGE_CODE_REQUEST, true).apply();
                        return code;
                    }
                }
            }
            preferences.edit().putBoolean(FIRST_TIME_LANGUAGE_CODE_REQUEST, true).apply();
        }
        code = preferences.getString(PREF_CURRENT_LANG_CODE, "EN");
        return code;
    }

    public static void setCurrentLangCode(Context context, String code) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);
        preferences.edit().putString(PREF_CURRENT_LANG_CODE, code).apply();
    }

    public static void callNumber(Context context, String phoneNumber){
        // Dots are stripped, so "555.123.4567" becomes "tel:5551234567". ACTION_CALL dials
        // directly and needs the CALL_PHONE permission.
        String number = "tel:" + phoneNumber.replace(".", "");
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
        context.startActivity(callIntent);
    }

    /**
     * A null account stores empty strings for both keys, and so do null fields.
     */
    public static void setAccount(Context context, PaymentUtils.AccountHolder account){
        if (account == null){
            account = new PaymentUtils.AccountHolder();
        }
        SharedPreferences preferences = context.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);
        preferences.edit().putString(PREF_ACCOUNT_ID, account.accountId == null ? "" : account.accountId)
                .putString(PREF_ACCOUNT_PASSWORD, account.password == null ? "" : account.password)
                .apply();
    }

    /**
     * Fields come back as "" rather than null when nothing was stored, so callers can test
     * isEmpty() safely.
     */
    public static PaymentUtils.AccountHolder getAccount(Context context){
        PaymentUtils.AccountHolder res = new PaymentUtils.AccountHolder();
        SharedPreferences preferences = context.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);
        res.accountId = preferences.getString(PREF_ACCOUNT_ID, "");
        res.password = preferences.getString(PREF_ACCOUNT_PASSWORD, "");
        return res;
    }

    /**
     * Stays true until setFirstRunOff is called.
     */
    public static boolean isFirstRun(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);
        return preferences.getBoolean(FIRST_RUN, true);
    }

    public static void setFirstRunOff(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(FIRST_RUN, false).apply();
    }

    public static boolean isWriteLogToFile(Context context){
        SharedPreferences preferences = context.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);
        return preferences.getBoolean(WRITE_LOG_TO_FILE, false);
    }

    public static void setWriteLogToFile(Context context, boolean write){
        SharedPreferences preferences = context.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(WRITE_LOG_TO_FILE, write).apply();
        // Logger reads Config's copy, so the change takes effect at once.
        Config.WRITE_LOG_TO_FILE = write;
    }

    /**
     * Creates the destination's parent directories if they are missing. The nested try/finally
     * blocks close both streams even when a read or write throws, and the exception still reaches
     * the caller.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            File directory = dst.getParentFile();
            if (!directory.exists()){
                Logger.print(TAG, "directory doesn't exist");
                directory.mkdirs();
                Logger.print(TAG, "mkdirs were executed");
            }
            OutputStream out = new FileOutputStream(dst);
            try {
                Logger.print(TAG, "Starting copy");

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }


    /**
     * Defaults to the parallel thread pool rather than the serial executor.
     */
    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask,
                                            T... params) {
        executeAsyncTask(asyncTask, false, params);
    }

    @SuppressLint("NewApi")
    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask,
                                            boolean onSerialExecutor, T... params) {
        // executeOnExecutor only exists from API 11; older devices fall back to execute().
        if (Build.VERSION.SDK_INT >= 11) {
            asyncTask.executeOnExecutor(
                    (onSerialExecutor) ? AsyncTask.SERIAL_EXECUTOR
                            : AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            asyncTask.execute(params);
        }
    }

    /**
     * Returns defaultValue when the bundle is null, the key is absent or the stored value is null.
     */
    public static String getStringFromBundle(Bundle bundle, String key, String defaultValue){
        String returns;
        if (bundle != null){
            // The two-argument getString exists only from API 12, so older releases apply the
            // default by hand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
                returns = bundle.getString(key, defaultValue);
            } else{
                returns = bundle.getString(key);
                if (returns == null){
                    returns = defaultValue;
                }
            }
        } else{
            returns = defaultValue;
        }
        return returns;
    }


    /**
     * getLine1Number may return null or an empty string when the SIM does not expose the number,
     * and it needs phone-state permission.
     */
    public static String getDevicePhoneNumber(Context context){
        TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = telManager.getLine1Number();
        return phoneNumber;
    }

}
