/*
 * Moves login data from a WebView local-storage SQLite file into the app's own storage. If that
 * file exists under the app data directory and no database of the same name exists yet, it copies
 * the file to the app's database path, opens the copy with DbHelper and reads the profile and
 * device id entries from ItemTable. A device id it finds is saved with DeviceUtils. A positive
 * customer id leads to fetching the profile, storing it in AppState, then fetching and saving its
 * payments. Failures, exceptions included, report onSuccess(null) rather than onFail.
 */
package com.sellarel.jlimomapprototype.activity.launcher.tasks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.PaymentUtils;
import com.sellarel.jlimomapprototype.utils.ProfileUtils;
import com.sellarel.ws.obj.payment.Ws_Payments;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.io.File;

public class MigrateTask extends LauncherTask {

    public static final String TAG = MigrateTask.class.getCanonicalName();

    /**
     * Used both for the file inside the WebView storage folder and for the copied database, so
     * once the copy exists the migration counts as done.
     */
    private final String FILE_NAME = "file__0.localstorage";
    private final String LOCAL_STORAGE_PATH = "app_webview/Local Storage";
    private final int DB_VERSION = 1;

    public MigrateTask(Context context) {
        super(context);
    }

    @Override
    public void execute() {
        DbHelper dbHelper = null;
        try {
            File database = getContext().getDatabasePath(FILE_NAME);
            PackageManager m = getContext().getPackageManager();
            String s = getContext().getPackageName();
            PackageInfo p = m.getPackageInfo(s, 0);
            s = p.applicationInfo.dataDir;
            File storage = new File(s + "/" + LOCAL_STORAGE_PATH + "/" + FILE_NAME);
            // Copying only when the target is absent means the migration runs once; later launches
            // take the else branch.
            if (storage.exists() && !database.exists()) {
                DeviceUtils.copyFile(storage, database);
                dbHelper = new DbHelper(getContext());
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                int custId = -1;
                String deviceId = null;
                if (db != null) {
                    Logger.print(TAG, "db open = " + db.isOpen());
                    Cursor cursor = db.query("ItemTable",
                            new String[]{"key", "value"},
                            "key = ? or key = ?",
                            new String[]{"jlimo_profile", "jlimo_device_id"}, null, null, null);
                    cursor.moveToFirst();
                    try {
                        while (!cursor.isAfterLast()) {
                            String key = cursor.getString(cursor.getColumnIndex("key"));
                            if ("jlimo_profile".equals(key)) {
                                // The profile entry holds the customer id as text. It is decoded
                                // from the blob and parsed, so a non-numeric value throws
                                // NumberFormatException and ends in the catch block below.
                                custId = Integer.valueOf(new String(convertFromBlob(cursor.getBlob(cursor.getColumnIndex("value"))), "UTF-8"));
                            } else if ("jlimo_device_id".equals(key)) {
                                deviceId = new String(convertFromBlob(cursor.getBlob(cursor.getColumnIndex("value"))), "UTF-8");
                            }
                            cursor.moveToNext();
                        }
                    } finally {
                        cursor.close();
                    }
                    // A blank or whitespace-only device id is not stored.
                    if (deviceId != null && !deviceId.trim().isEmpty()) {
                        DeviceUtils.setDeviceId(getContext(), deviceId);
                    }
                    // This reads the id back from DeviceUtils, so a device id stored earlier also
                    // counts when the migrated one was missing.
                    if (DeviceUtils.getDeviceId(getContext()) != null && custId > 0) {
                        ProfileUtils.getProfileInfo(getContext(), custId, new ProfileUtils.CheckProfileInfoCallback() {
                            @Override
                            public void onSuccess(Ws_Profile p) {
                                if (p != null) {
                                    AppState.setCurrentProfile(getContext(), p);
                                    // Payments are fetched for the customer id of the profile just
                                    // stored in AppState.
                                    PaymentUtils.getPayments(getContext(), AppState.getCurrentProfile(getContext()).getCustId(), new PaymentUtils.GetPaymentsCallback() {
                                        @Override
                                        public void onSuccess(Ws_Payments payments) {
                                            if (payments != null) {
                                                PaymentUtils.savePayments(getContext(), payments);
                                            }
                                            getLauncherTaskListener().onSuccess(null);
                                        }

                                        @Override
                                        public void onError(String msg) {
                                            getLauncherTaskListener().onSuccess(null);
                                        }
                                    });
                                } else {
                                    getLauncherTaskListener().onSuccess(null);
                                }
                            }

                            @Override
                            public void onError(String msg) {
                                getLauncherTaskListener().onSuccess(null);
                            }
                        });
                    } else {
                        getLauncherTaskListener().onSuccess(null);
                    }
                }
            } else {
                getLauncherTaskListener().onSuccess(null);
            }
        } catch (Exception e) {
            // Any exception, such as a failed copy or missing package info, is logged and treated
            // as success.
            Logger.print(TAG, "error " + e.getMessage());
            e.printStackTrace();
            getLauncherTaskListener().onSuccess(null);
        } finally {
            // The helper is closed whenever it was created; the profile and payment callbacks use
            // only the Context, not the database.
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }

    // Keeps every second byte of the stored value
    private byte[] convertFromBlob(byte[] value2) {
        // The output is half the input length, rounded down. A 6-byte blob yields the bytes at
        // indexes 0, 2 and 4; a 5-byte blob yields indexes 0 and 2 and drops the last byte.
        byte[] value = new byte[value2.length / 2];
        for (int i = 0; i < value.length; i++) {
            if (i * 2 < value2.length) {
                value[i] = value2[i * 2];
            }
        }
        return value;
    }

    /**
     * Minimal open helper that lets SQLiteOpenHelper open the copied file by name; its schema
     * hooks only log, so the copied tables are read as they are.
     */
    class DbHelper extends SQLiteOpenHelper {

        private DbHelper(Context context) {
            super(context, FILE_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.print(TAG, "onCreate()");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.print(TAG, "onUpgrage()");
        }
    }
}
