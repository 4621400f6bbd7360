/*
 * Keeps the app's one SQLite database file: a shared, reference-counted handle, the schema of
 * every table, and the stepwise migration from older schema versions. Callers take the shared
 * SQLiteDatabase through getDatabase and give it back through releaseDatabase, and the last
 * release closes it and drops the helper. Opening a missing file makes SQLiteOpenHelper call
 * onCreate, which runs each nested table class's CREATE_SQL and seeds the icon table from a JSON
 * file. An older stored version makes it call onUpgrade, which replays each version step up to
 * DB_VERSION. The nested static classes hold only constants: table name, column names, a column
 * array and a create statement.
 */
package com.sellarel.jlimomapprototype.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.utils.FileUtils;
import com.sellarel.jlimomapprototype.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Open helper used as a process-wide singleton; its constructor is private, so only getDatabase
 * builds it, and the static fields below are read and written only inside the two synchronized
 * static methods.
 */
public class AppDb extends SQLiteOpenHelper {

    private final String TAG = AppDb.class.getCanonicalName();

    //DB Variable Constants
    private final static String FILE_NAME  = "application.db";
    /**
     * Schema version handed to SQLiteOpenHelper; it must equal the highest case in onUpgrade, and
     * a bump with no matching case runs no SQL yet is still recorded as reached.
     */
    private final static int    DB_VERSION = 29;

    /**
     * Shared writable handle given to every caller; null before the first getDatabase and after
     * the last releaseDatabase.
     */
    private static SQLiteDatabase database = null;
    /**
     * Number of getDatabase calls not yet matched by releaseDatabase; the handle is closed only
     * when it falls to zero.
     */
    private static int clientCount = 0;
    private static AppDb instance = null;
    /**
     * Kept so fillIconTable can read the seed file during onCreate; it is the context from
     * whichever call built the helper, and later callers' contexts are ignored.
     */
    private Context context;

    protected Context getContext() {
        return this.context;
    }

    private AppDb(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, dbName, factory, version);
        this.context = context;
    }

    /**
     * Builds the helper on first use and opens it writable, which is where onCreate or onUpgrade
     * run, so the first caller pays for any schema work. Each call adds one client. Example: two
     * calls leave clientCount at 2, one release drops it to 1 with the handle still open, a second
     * release closes it, and the next call builds a fresh helper.
     */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        if (instance==null) {
            instance = new AppDb(context, FILE_NAME, null, DB_VERSION);
            database = instance.getWritableDatabase();
            clientCount = 1;
        } else {
            // Reopens the handle if it is null while the helper still exists, so a caller never
            // receives null here.
            if (database==null) database = instance.getWritableDatabase();
            clientCount++;
        }
        return database;
    }

    /**
     * Must be called once per getDatabase; on reaching zero it closes the handle and clears the
     * helper, so any caller still holding the returned SQLiteDatabase is left with a closed
     * object.
     */
    public static synchronized void releaseDatabase() {
        clientCount--;
        if (clientCount<=0) {
            // Clamps the count so an extra release cannot drive it negative and make a later
            // getDatabase start from below one.
            clientCount=0;
            if (database!=null) database.close();
            database = null;
            instance = null;
        }
    }

    //<editor-fold desc="Create">
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The icon table must exist before fillIconTable inserts into it. onCreate runs only for a
        // missing file and onUpgrade is then skipped, so every CREATE_SQL must already carry all
        // columns the ALTER steps add.
        sqLiteDatabase.execSQL(IconTbl.CREATE_SQL);
        fillIconTable(sqLiteDatabase);

        sqLiteDatabase.execSQL(CarClassTbl.CREATE_SQL);

        sqLiteDatabase.execSQL(JobTbl.CREATE_SQL);

        sqLiteDatabase.execSQL(ProfileTbl.CREATE_SQL);

        sqLiteDatabase.execSQL(PaymentType.CREATE_SQL);

        sqLiteDatabase.execSQL(CreditCardInfo.CREATE_SQL);

        sqLiteDatabase.execSQL(TaskStat.CREATE_SQL);

        sqLiteDatabase.execSQL(Payment.CREATE_SQL);

        sqLiteDatabase.execSQL(MiscChargeLkupTbl.CREATE_SQL);

        sqLiteDatabase.execSQL(FareIdTbl.CREATE_SQL);

        sqLiteDatabase.execSQL(GoogleCalendarTbl.CREATE_SQL);
        sqLiteDatabase.execSQL(LanguageListTbl.CREATE_SQL);
        sqLiteDatabase.execSQL(TranslationsTbl.CREATE_SQL);
        sqLiteDatabase.execSQL(AccountEmailVerificationCacheTbl.CREATE_SQL);
        sqLiteDatabase.execSQL(MiscChargeAmountOvrdTbl.CREATE_SQL);
        sqLiteDatabase.execSQL(AirportInfoTbl.CREATE_SQL);
    }
    //</editor-fold>

    //<editor-fold desc="Onupgrade">
    @Override
    /**
     * When making db schema change: add the sql statements for the new version here, and increment DB version
     */
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int currentVersion, int toVersion) {
        // Both versions are logged before any step runs, so a failing step can be matched to the
        // range being migrated.
        Logger.print(TAG, "Upgrading from version " + currentVersion + " to version " + toVersion);
        // Runs every step after the stored version up to the target, in order, so each step may
        // assume the earlier ones ran. Example: stored 26, target 29 runs i = 27, 28, 29, creating
        // the override table, adding three car class columns and creating the airport table. There
        // is no case 1, since the lowest stored version is 1 and the loop starts one above it.
        for (int i=currentVersion+1;i<=toVersion;i++) {
            Logger.print(TAG, "version is becoming current "  + i);
            // No default branch: a version with no case does nothing and the loop moves on.
            switch (i) {
                case 2:
                    // Creates the table from the current CREATE_SQL, which already holds columns
                    // later steps add with ALTER; that is why those steps check hasColumn first.
                    // Example: upgrading from 1, step 2 makes car_class with no_cash_ind, so step
                    // 28 finds it and skips the ALTER.
                    sqLiteDatabase.execSQL(CarClassTbl.CREATE_SQL);
                    break;
                case 3:
                    sqLiteDatabase.execSQL(JobTbl.CREATE_SQL);
                    break;
                case 4:
                    sqLiteDatabase.execSQL(ProfileTbl.CREATE_SQL);
                    break;
                case 5:
                    sqLiteDatabase.execSQL(PaymentType.CREATE_SQL);
                    break;
                case 6:
                    sqLiteDatabase.execSQL(CreditCardInfo.CREATE_SQL);
                    break;
                case 7:
                    sqLiteDatabase.execSQL(TaskStat.CREATE_SQL);
                    break;
                case 8:
                    // payment is created here with json_obj already present, so step 9 skips its
                    // ALTER when both steps run in one upgrade.
                    sqLiteDatabase.execSQL(Payment.CREATE_SQL);
                    break;
                case 9:
                    updatePaymentsTbl(sqLiteDatabase);//<string json
                    break;
                case 10:
                    updateCarClassTbl(sqLiteDatabase);//<misc charge list
                    break;
                case 11:
                    updateProfileTbl(sqLiteDatabase);//<charge agree ind
                    break;
                case 12:
                    updateProfileTbl2(sqLiteDatabase);//<gratuity default
                    break;
                case 13:
                    sqLiteDatabase.execSQL(MiscChargeLkupTbl.CREATE_SQL);//<Creates table for misc charges
                    break;
                case 14:
                    updateProfileTbl3(sqLiteDatabase);//<added facebook_uid
                    break;
                case 15:
                    updateCarClassTbl2(sqLiteDatabase);//<car class mobile ind
                    break;
                case 16:
                    // fare_id is created here with its current columns, so steps 18, 21 and 22
                    // later meet columns that may already exist.
                    sqLiteDatabase.execSQL(FareIdTbl.CREATE_SQL);//<table FareIdTbl.TABLE_NAME created
                    break;
                case 17:
                    updateProfileTbl4(sqLiteDatabase);//<added has_aleph_profile
                    break;
                case 18:
                    updatePriceTable(sqLiteDatabase);//<added price column
                    break;
                case 19:
                    updateMiscChargeLkupTbl(sqLiteDatabase);//<added is_active
                    break;
                case 20:
                    updateProfileTbl5(sqLiteDatabase);//<added acct_employee
                    break;
                case 21:
                    updateFareTbl(sqLiteDatabase);//<added waiting minutes
                    break;
                case 22:
                    updateFareTbl2(sqLiteDatabase);//<added fare_dtm
                    break;
                case 23:
                    sqLiteDatabase.execSQL(GoogleCalendarTbl.CREATE_SQL);
                    break;
                case 24:
                    updateProfileTbl6(sqLiteDatabase);//<add google_uid
                    break;
                case 25:
                    sqLiteDatabase.execSQL(LanguageListTbl.CREATE_SQL);
                    // Both tables belong to version 25 and are created in one step.
                    sqLiteDatabase.execSQL(TranslationsTbl.CREATE_SQL);//<add language table and translations table
                    break;
                case 26:
                    sqLiteDatabase.execSQL(AccountEmailVerificationCacheTbl.CREATE_SQL);
                    break;
                case 27:
                    sqLiteDatabase.execSQL(MiscChargeAmountOvrdTbl.CREATE_SQL);
                    break;
                case 28:
                    // Adds three columns in one step; each is checked on its own, so a table
                    // already holding some of them gets only the missing ones.
                    updateCarClassTbl3(sqLiteDatabase);
                    break;
                case 29:
                    sqLiteDatabase.execSQL(AirportInfoTbl.CREATE_SQL);
                    break;
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Variable Schema Updater">
    //<editor-fold desc="Version 11 Updates">

    private void updateProfileTbl(SQLiteDatabase db) {
        // The guard keeps the ALTER from failing with a duplicate column when the table was
        // created with the column already.
        if (!hasColumn(db, ProfileTbl.TABLE_NAME, ProfileTbl.CHRG_AGREE))
            db.execSQL("alter table " + ProfileTbl.TABLE_NAME + " add column "+ProfileTbl.CHRG_AGREE+" text;");
        // The update has no where clause, so every existing profile row gets Y, including rows
        // that already had a value. A fresh install never runs this, so its rows start with no
        // value.
        ContentValues cv = new ContentValues();
        cv.put(ProfileTbl.CHRG_AGREE, "Y");
        db.update(ProfileTbl.TABLE_NAME, cv, null, null);
    }
    //</editor-fold>

    //<editor-fold desc="Version 12 Updates">

    private void updateProfileTbl2(SQLiteDatabase db) {
        if (!hasColumn(db, ProfileTbl.TABLE_NAME, ProfileTbl.GRATUITY_DEFAULT))
            db.execSQL("alter table " + ProfileTbl.TABLE_NAME + " add column "+ProfileTbl.GRATUITY_DEFAULT+" real;");
    }

    //</editor-fold>

    //<editor-fold desc="Version 14 Updates">

    private void updateProfileTbl3(SQLiteDatabase db) {
        if (!hasColumn(db, ProfileTbl.TABLE_NAME, ProfileTbl.FACEBOOK_UID))
            db.execSQL("alter table " + ProfileTbl.TABLE_NAME + " add column "+ProfileTbl.FACEBOOK_UID+" text;");
    }

    //</editor-fold>

    //<editor-fold desc="Version 17 Updates">

    private void updateProfileTbl4(SQLiteDatabase db) {
        if (!hasColumn(db, ProfileTbl.TABLE_NAME, ProfileTbl.HAS_ALEPH_PROFILE))
            db.execSQL("alter table " + ProfileTbl.TABLE_NAME + " add column "+ProfileTbl.HAS_ALEPH_PROFILE+" text;");
    }

    //</editor-fold>

    //<editor-fold desc="Version 18 Updates">

    private void updatePriceTable(SQLiteDatabase db) {
        // This step has no hasColumn check; the ALTER is attempted and any exception, such as
        // SQLite refusing a duplicate column, is caught and printed so the upgrade goes on to step
        // 19.
        try{
            db.execSQL("alter table " + FareIdTbl.TABLE_NAME + " add column "+FareIdTbl.PRICE+" real;");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    //</editor-fold>

    //<editor-fold desc="Version 9 Updates">
    private void updatePaymentsTbl(SQLiteDatabase db) {
        // Step 9: adds the text column to payment unless step 8 in the same upgrade already
        // created it.
        if (!hasColumn(db, Payment.TABLE_NAME, Payment.JSON_OBJ))
            db.execSQL("alter table " + Payment.TABLE_NAME + " add column "+Payment.JSON_OBJ+" text;");
    }
    //</editor-fold>

    //<editor-fold desc="Version 10 Updates">
    private void updateCarClassTbl(SQLiteDatabase db) {
        // Step 10: adds the text column to car_class only when absent, since step 2 may have made
        // the table with it.
        if (!hasColumn(db, CarClassTbl.TABLE_NAME, CarClassTbl.MISC_CHARGE_LIST))
            db.execSQL("alter table " + CarClassTbl.TABLE_NAME + " add column "+CarClassTbl.MISC_CHARGE_LIST+" text;");
    }
    //</editor-fold>

    //<editor-fold desc="Version 20 Updates">
    private void updateProfileTbl5(SQLiteDatabase db) {
        // Step 20: adds the text column to profile only when absent, for the same reason as the
        // other profile steps.
        if (!hasColumn(db, ProfileTbl.TABLE_NAME, ProfileTbl.ACCT_EMPLOYEE))
            db.execSQL("alter table " + ProfileTbl.TABLE_NAME + " add column "+ProfileTbl.ACCT_EMPLOYEE+" text;");
    }
    //</editor-fold>

    //<editor-fold desc="Version 24 Updates">
    private void updateProfileTbl6(SQLiteDatabase db) {
        if (!hasColumn(db, ProfileTbl.TABLE_NAME, ProfileTbl.GOOGLE_UID))
            db.execSQL("alter table " + ProfileTbl.TABLE_NAME + " add column "+ProfileTbl.GOOGLE_UID+" text;");
    }
    //</editor-fold>

    //<editor-fold desc="Version 15 Updates">
    private void updateCarClassTbl2(SQLiteDatabase db) {
        // Step 15: same guarded pattern on car_class.
        if (!hasColumn(db, CarClassTbl.TABLE_NAME, CarClassTbl.CAR_CLASS_MOBILE_IND))
            db.execSQL("alter table " + CarClassTbl.TABLE_NAME + " add column "+CarClassTbl.CAR_CLASS_MOBILE_IND+" text;");
    }
    //</editor-fold>

    //<editor-fold desc="Version 28 Updates">
    private void updateCarClassTbl3(SQLiteDatabase db) {
        if (!hasColumn(db, CarClassTbl.TABLE_NAME, CarClassTbl.NO_CASH_IND))
            db.execSQL("alter table " + CarClassTbl.TABLE_NAME + " add column "+CarClassTbl.NO_CASH_IND+" text;");
        if (!hasColumn(db, CarClassTbl.TABLE_NAME, CarClassTbl.NO_CC_IND))
            db.execSQL("alter table " + CarClassTbl.TABLE_NAME + " add column "+CarClassTbl.NO_CC_IND+" text;");
        if (!hasColumn(db, CarClassTbl.TABLE_NAME, CarClassTbl.NO_CH_IND))
            db.execSQL("alter table " + CarClassTbl.TABLE_NAME + " add column "+CarClassTbl.NO_CH_IND+" text;");
    }
    //</editor-fold>

    //<editor-fold desc="Version 19 Updates">
    private void updateMiscChargeLkupTbl(SQLiteDatabase db) {
        // Step 19: the column is integer, unlike the text indicators on other tables.
        if (!hasColumn(db, MiscChargeLkupTbl.TABLE_NAME, MiscChargeLkupTbl.IS_ACTIVE))
            db.execSQL("alter table " + MiscChargeLkupTbl.TABLE_NAME + " add column "+MiscChargeLkupTbl.IS_ACTIVE+" integer;");
    }
    //</editor-fold>

    //<editor-fold desc="Version 21 Updates">
    private void updateFareTbl(SQLiteDatabase db) {
        // Step 21: integer column on fare_id, guarded because step 16 may have created it already.
        if (!hasColumn(db, FareIdTbl.TABLE_NAME, FareIdTbl.WAITING_MINUTES))
            db.execSQL("alter table " + FareIdTbl.TABLE_NAME + " add column "+FareIdTbl.WAITING_MINUTES+" integer;");
    }
    //</editor-fold>

    //<editor-fold desc="Version 22 Updates">
    private void updateFareTbl2(SQLiteDatabase db) {
        // The constant's value is fare_dtm, so that is the column name checked and added.
        if (!hasColumn(db, FareIdTbl.TABLE_NAME, FareIdTbl.BLOCKED_TILL))
            db.execSQL("alter table " + FareIdTbl.TABLE_NAME + " add column "+FareIdTbl.BLOCKED_TILL+" integer;");
    }
    //</editor-fold>
    //</editor-fold>

    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        Cursor c = db.rawQuery("pragma table_info(" + table + ")", null);
        try {
            // Looked up once before the loop instead of on each row.
            int nameIdx = c.getColumnIndexOrThrow("name");
            while (c.moveToNext()) {
                // Compared ignoring case because SQLite matches column names without regard to
                // case.
                if (column.equalsIgnoreCase(c.getString(nameIdx))) return true;
            }
            return false;
        } finally {
            // Runs on every exit, including the early true return and any thrown exception, so the
            // cursor never stays open.
            c.close();
        }
    }

    /**
     * Seeds one row per entry of the icons array, each with version 0 and no server_path. Expects
     * an object whose icons field is an array of objects with a name. Example: an icons array
     * holding objects named a and b gives two rows, a and b, both at version 0.
     */
    private void fillIconTable(SQLiteDatabase sqLiteDatabase) {
        try {
            // Malformed JSON or a missing icons or name field throws JSONException, caught below;
            // rows inserted before the bad entry stay in the table.
            JSONObject jItemList = new JSONObject(FileUtils.readWholeFile(getContext(), Config.getInitFilesPath()+"/icons.json"));
            JSONArray jArr = jItemList.getJSONArray("icons");
            for (int i=0;i<jArr.length();i++) {
                JSONObject jObj = jArr.getJSONObject(i);
                String iconName = jObj.getString("name");
                ContentValues cv = new ContentValues();
                cv.put(IconTbl.NAME, iconName);
                cv.put(IconTbl.VERSION, 0);
                // SQLiteDatabase.insert returns -1 rather than throwing when a row breaks a
                // constraint, so a repeated icon name is silently skipped because name is unique.
                sqLiteDatabase.insert(IconTbl.TABLE_NAME, null, cv);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Icon names with a per-icon version; the table is created and seeded only in onCreate.
     */
    public static class IconTbl {
        public static final String TABLE_NAME = "icon";
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String VERSION = "version";
        public static final String SERVER_PATH = "server_path";

        /**
         * Column order follows CREATE_SQL and can serve as a query projection.
         */
        public static final String[] TABLE_COLUMNS = {ID, NAME, VERSION, SERVER_PATH};
        public static final String CREATE_SQL ="create table "
                + TABLE_NAME + "(" + ID + " integer primary key autoincrement,"
                // The text name of the icon as it's used in code
                + NAME + " text unique,"
                // The version of this icon
                + VERSION + " integer,"
                // The path of this icon on the server
                + SERVER_PATH + " text"
                + ");";
    }

    /**
     * Car classes keyed by the unique text class_id; the indicator columns and the misc charge
     * list are stored as text.
     */
    public static class CarClassTbl {
        public static final String TABLE_NAME = "car_class";
        public static final String ID = "_id";
        public static final String CLASS_ID = "class_id";
        public static final String CLASS_DESC = "class_desc";
        public static final String CLASS_CODE = "class_code";
        public static final String SORT_SEQ = "sort_seq";
        public static final String MEET_AND_GREET_IND = "meet_and_greet_ind";
        public static final String CLASS_DESC_DETAILS = "class_desc_details";
        public static final String ICON = "icon";
        public static final String LUGGAGE_QTY = "luggage_qty";
        public static final String PASSANGER_QTY = "passanger_qty";
        public static final String SHOW_IND = "show_ind";
        public static final String MISC_CHARGE_LIST = "misc_charge_list";
        public static final String CAR_CLASS_MOBILE_IND = "car_class_mobile_ind";
        public static final String NO_CASH_IND = "no_cash_ind";
        public static final String NO_CC_IND = "no_cc_ind";
        public static final String NO_CH_IND = "no_ch_ind";
        /**
         * Lists every column, including the three added in step 28, so it matches the schema after
         * a fresh install or a full upgrade.
         */
        public static final String[] TABLE_COLUMNS = {ID,
                CLASS_ID,
                CLASS_DESC,
                CLASS_CODE,
                SORT_SEQ,
                MEET_AND_GREET_IND,
                CLASS_DESC_DETAILS,
                ICON,
                LUGGAGE_QTY,
                PASSANGER_QTY,
                SHOW_IND,
                MISC_CHARGE_LIST,
                CAR_CLASS_MOBILE_IND,
                NO_CASH_IND,
                NO_CC_IND,
                NO_CH_IND
        };

        /**
         * Holds the columns added in steps 10, 15 and 28, so a table made here already matches
         * DB_VERSION.
         */
        public static final String CREATE_SQL ="create table "
                + TABLE_NAME + "("
                + ID + " integer primary key autoincrement, "
                + CLASS_ID + " text unique, "
                + CLASS_DESC + " text, "
                + CLASS_CODE + " text, "
                + SORT_SEQ + " integer,"
                + MEET_AND_GREET_IND + " text,"
                + CLASS_DESC_DETAILS + " text,"
                + ICON + " text,"
                + LUGGAGE_QTY + " integer,"
                + PASSANGER_QTY + " integer,"
                + SHOW_IND + " text,"
                + MISC_CHARGE_LIST + " text,"
                + CAR_CLASS_MOBILE_IND + " text,"
                + NO_CASH_IND + " text,"
                + NO_CC_IND + " text,"
                + NO_CH_IND + " text"
                + ");";
    }

    /**
     * Jobs keyed by a unique integer job id; the reservation time is stored as an integer, and the
     * whole job is also kept as text in the json column.
     */
    public static class JobTbl {
        public static final String TABLE_NAME = "job";
        public static final String ID = "_id";
        /**
         * Column text is jod_id; FareIdTbl and GoogleCalendarTbl use the same column name.
         */
        public static final String JOB_ID = "jod_id";
        public static final String CUST_ID = "cust_id";
        public static final String REQ_TIME = "reservation_time";
        public static final String ASAP = "asap";
        public static final String PICK_UP = "pick_up";
        public static final String PU_AP_CODE = "pu_ap_code";
        public static final String PU_TERMINAL = "pu_terminal";
        public static final String DROP_OFF = "drop_off";
        public static final String DO_AP_CODE = "do_ap_code";
        public static final String DO_TERMINAL = "do_terminal";
        public static final String DO_AS_DIRECTED = "do_as_directed";
        public static final String STATUS = "status";
        public static final String JSON = "json";
        public static final String[] TABLE_COLUMNS = {ID, JOB_ID, CUST_ID, REQ_TIME, ASAP, PICK_UP, PU_AP_CODE, PU_TERMINAL, DROP_OFF, DO_AP_CODE, DO_TERMINAL, DO_AS_DIRECTED, STATUS, JSON};

        /**
         * A second insert with the same jod_id breaks the unique constraint.
         */
        public static final String CREATE_SQL ="create table "
                + TABLE_NAME + "("
                + ID + " integer primary key autoincrement, "
                + JOB_ID + " integer unique,"
                + CUST_ID + " integer,"
                + REQ_TIME + " integer,"
                + ASAP + " text,"
                + PICK_UP + " text,"
                + PU_AP_CODE + " text,"
                + PU_TERMINAL + " text,"
                + DROP_OFF + " text,"
                + DO_AP_CODE + " text,"
                + DO_TERMINAL + " text,"
                + DO_AS_DIRECTED + " text,"
                + STATUS + " text,"
                + JSON + " text"
                + ");";
    }

    /**
     * Profiles keyed by a unique integer cust_id; the later columns came from steps 11, 12, 14,
     * 17, 20 and 24.
     */
    public static class ProfileTbl {
        public static final String TABLE_NAME = "profile";
        public static final String ID = "_id";
        public static final String CUST_ID = "cust_id";
        public static final String USERNAME = "username";
        public static final String NAME_LAST = "name_last";
        public static final String NAME_FIRST = "name_first";
        public static final String PHONE_NUM = "phone_num";
        public static final String EMAIL = "email";
        public static final String COMP_ID = "comp_id";
        public static final String CHRG_AGREE = "chrg_agree_ind";
        /**
         * Stored as real, the only non-text column besides the two integer ids.
         */
        public static final String GRATUITY_DEFAULT = "gratuity_default";
        public static final String FACEBOOK_UID = "facebook_uid";
        public static final String HAS_ALEPH_PROFILE = "has_aleph_profile";
        public static final String ACCT_EMPLOYEE = "acct_employee";
        public static final String GOOGLE_UID = "google_uid";
        public static final String[] TABLE_COLUMNS = {ID, CUST_ID, USERNAME, NAME_LAST, NAME_FIRST, PHONE_NUM, EMAIL, COMP_ID, CHRG_AGREE, GRATUITY_DEFAULT, FACEBOOK_UID, HAS_ALEPH_PROFILE, ACCT_EMPLOYEE, GOOGLE_UID};
        /**
         * Holds all columns those steps add, so a fresh install matches an upgraded one, except
         * that fresh rows do not get the Y backfilled by step 11.
         */
        public static final String CREATE_SQL ="create table "
                + TABLE_NAME + "("
                + ID + " integer primary key autoincrement, "
                + CUST_ID + " integer unique, "
                + USERNAME + " text,"
                + NAME_LAST + " text,"
                + NAME_FIRST + " text,"
                + PHONE_NUM + " text,"
                + EMAIL + " text,"
                + COMP_ID + " text,"
                + CHRG_AGREE + " text,"
                + GRATUITY_DEFAULT + " real,"
                + FACEBOOK_UID + " text,"
                + HAS_ALEPH_PROFILE + " text,"
                + ACCT_EMPLOYEE + " text,"
                + GOOGLE_UID + " text"
                + ");";
    }

    /**
     * Payment types keyed by the unique text fop_cd.
     */
    public static class PaymentType {
        public static final String TABLE_NAME = "payment_type";
        public static final String ID = "_id";
        public static final String FOP_CD = "fop_cd";
        public static final String FOP_DESC = "fop_desc";
        public static final String FOP_TYPE_CD = "fop_type_cd";
        public static final String FOP_TYPE_DESC = "fop_type_desc";
        public static final String ICON = "icon";
        public static final String[] TABLE_COLUMNS = {ID, FOP_CD, FOP_DESC, FOP_TYPE_CD, FOP_TYPE_DESC, ICON};
        public static final String CREATE_SQL ="create table "
                + TABLE_NAME + "("
                + ID + " integer primary key autoincrement, "
                + FOP_CD + " text unique,"
                + FOP_DESC + " text,"
                + FOP_TYPE_CD + " text,"
                + FOP_TYPE_DESC + " text,"
                + ICON + " text"
                + ");";
    }

    // Saved credit cards
    public static class CreditCardInfo {
        /**
         * No column here is unique, so the same card can be stored more than once.
         */
        public static final String TABLE_NAME = "credit_card_info";
        public static final String ID = "_id";
        public static final String CUST_ID = "cust_id";
        public static final String DEFAULT_IND = "default_ind";
        public static final String TYPE = "type";
        public static final String HOLDER_NAME = "ch_name";
        public static final String NUMBER  = "cc_number";
        public static final String DISPLAY_NUMBER = "display_number";
        public static final String EXPIRATION_DATE = "expiration_date";
        public static final String CVV = "cvv";
        public static final String ZIP = "zip";
        public static final String[] TABLE_COLUMNS = {ID, CUST_ID, DEFAULT_IND, TYPE, HOLDER_NAME, NUMBER, DISPLAY_NUMBER, EXPIRATION_DATE, CVV, ZIP};
        /**
         * cust_id, type, ch_name, cc_number and expiration_date are not null, so an insert missing
         * any of them fails and insert returns -1.
         */
        public static final String CREATE_SQL ="create table "
                + TABLE_NAME + "("
                + ID + " integer primary key autoincrement,"
                + CUST_ID + " integer not null,"
                + DEFAULT_IND + " text,"
                + TYPE + " text not null,"
                + HOLDER_NAME + " text not null,"
                + NUMBER + " text not null,"
                + DISPLAY_NUMBER + " text,"
                + EXPIRATION_DATE + " text not null,"
                + CVV + " text,"
                + ZIP + " text"
                + ");";

    }

    // Statistics table
    public static class TaskStat {
        /**
         * Rows of task name, date and count; the column for CALL_COUNT is named call_amount.
         */
        public static final String TABLE_NAME = "task_stat";
        public static final String ID = "_id";
        public static final String TASK_NAME = "task_name";
        public static final String CALL_DATE = "call_date";
        public static final String CALL_COUNT  = "call_amount";
        public static final String[] TABLE_COLUMNS = {ID, TASK_NAME, CALL_DATE, CALL_COUNT};
        /**
         * All three data columns are not null, and nothing is unique, so one task and date can
         * hold several rows.
         */
        public static final String CREATE_SQL ="create table "
                + TABLE_NAME + "("
                + ID + " integer primary key autoincrement,"
                + TASK_NAME + " text not null,"
                + CALL_DATE + " integer not null,"
                + CALL_COUNT + " integer not null"
                + ");";

    }

    // Saved payments
    public static class Payment {
        /**
         * Stored payments per customer; fop_seq_num and display_str are required, and json_obj is
         * nullable because step 9 added it to tables already holding rows.
         */
        public static final String TABLE_NAME = "payment";
        public static final String ID = "_id";
        public static final String CUST_ID = "cust_id";
        public static final String PAYMENT_TYPE = "payment_type";
        public static final String IS_DEFAULT = "is_default";
        public static final String FOP_SEQ_NUM  = "fop_seq_num";
        public static final String DISPLAY_STR = "display_str";
        public static final String JSON_OBJ = "json_obj";

        public static final String[] TABLE_COLUMNS = {ID, CUST_ID, PAYMENT_TYPE, IS_DEFAULT, FOP_SEQ_NUM, DISPLAY_STR, JSON_OBJ};
        public static final String CREATE_SQL ="create table " + TABLE_NAME + "("
                + ID + " integer primary key autoincrement,"
                + CUST_ID + " integer not null,"
                + PAYMENT_TYPE + " text not null,"
                + IS_DEFAULT + " text,"
                + FOP_SEQ_NUM + " integer not null,"
                + DISPLAY_STR + " text not null,"
                + JSON_OBJ + " text"
                + ");";


    }

    /**
     * Misc charge definitions keyed by the unique text code, with integer min, max and step.
     */
    public static class MiscChargeLkupTbl {
        public static final String TABLE_NAME = "misc_charge_lkup";
        public static final String ID = "_id";
        public static final String CODE = "code";
        public static final String NAME = "name";
        public static final String TYPE = "type";
        public static final String MIN = "min";
        public static final String MAX = "max";
        public static final String STEP = "step";
        public static final String ICON = "icon";
        public static final String DESCRIPTION = "description";
        public static final String VALUE_DESC = "value_desc";
        public static final String IS_ACTIVE = "is_active";
        /**
         * Lists every column except is_active, so a query using this array as its projection does
         * not return is_active.
         */
        public static final String[] TABLE_COLUMNS = {ID, CODE, NAME, TYPE, MIN, MAX, STEP, ICON, DESCRIPTION, VALUE_DESC};

        public static final String CREATE_SQL ="create table "
                + TABLE_NAME + "("
                + ID + " integer primary key autoincrement, "
                + CODE + " text unique, "
                + NAME + " text, "
                + TYPE + " text, "
                + MIN + " integer,"
                + MAX + " integer,"
                + STEP + " integer,"
                + ICON + " text,"
                + DESCRIPTION + " text,"
                + VALUE_DESC + " text,"
                + IS_ACTIVE + " integer"
                + ");";
    }

    /**
     * Fare entries per job and car type; none of the columns is unique.
     */
    public static class FareIdTbl {
        public static final String TABLE_NAME = "fare_id";
        public static final String ID = "_id";
        public static final String JOB_ID = "jod_id";
        public static final String CAR_TYPE = "car_type";
        public static final String FARE_ID = "fare_id";
        public static final String PRICE = "price";
        public static final String WAITING_MINUTES = "waiting_minutes";
        /**
         * The constant's name differs from its column, which is fare_dtm.
         */
        public static final String BLOCKED_TILL = "fare_dtm";
        public static final String[] TABLE_COLUMNS = {ID, JOB_ID, CAR_TYPE, FARE_ID, PRICE,WAITING_MINUTES, BLOCKED_TILL};
        /**
         * jod_id, car_type and fare_id are not null; the price, waiting_minutes and fare_dtm
         * columns came from steps 18, 21 and 22.
         */
        public static final String CREATE_SQL ="create table "
                + TABLE_NAME + "("
                + ID + " integer primary key autoincrement, "
                + JOB_ID + " integer not null,"
                + CAR_TYPE + " text not null,"
                + FARE_ID + " text not null,"
                + PRICE + " price real, "
                + WAITING_MINUTES + " integer,"
                + BLOCKED_TILL + " integer"
                + ");";
    }



    /**
     * Links each job to a calendar event; jod_id is unique, so a job maps to at most one row.
     */
    public static class GoogleCalendarTbl {
        public static final String TABLE_NAME = "google_calendar";
        public static final String ID = "_id";
        public static final String JOB_ID = "jod_id";

        public static final String CALENDAR_ID = "calendar_id";
        public static final String EVENT_ID = "event_id";
        public static final String ACCOUNT_NAME = "account_name";

        public static final String[] TABLE_COLUMNS = {ID, JOB_ID, CALENDAR_ID, EVENT_ID, ACCOUNT_NAME};
        public static final String CREATE_SQL ="create table "
                + TABLE_NAME + "("
                + ID + " integer primary key autoincrement, "
                + JOB_ID + " integer unique,"

                + CALENDAR_ID + " text,"
                + EVENT_ID + " text,"
                + ACCOUNT_NAME + " text"

                + ");";

    }

    /**
     * Language list with a translation version per language; code has no unique constraint, so the
     * same code may appear more than once.
     */
    public static class LanguageListTbl {
        public static final String TABLE_NAME = "language_list";
        public static final String ID = "_id";

        public static final String CODE = "code";
        public static final String LNG_NAME = "lng_name";
        public static final String TRANSLATION_VERSION = "translation_version";

        public static final String[] TABLE_COLUMNS = {ID, CODE, LNG_NAME, TRANSLATION_VERSION};
        public static final String CREATE_SQL ="create table "
                + TABLE_NAME + "("
                + ID + " integer primary key autoincrement, "
                + CODE + " text,"
                + LNG_NAME + " text,"
                + TRANSLATION_VERSION + " integer"
                + ");";

    }


    /**
     * Translated phrases stored by code; no constraint keeps a phrase unique within a code.
     */
    public static class TranslationsTbl {
        public static final String TABLE_NAME = "translations";
        public static final String ID = "_id";

        public static final String CODE = "code";
        public static final String EN_PHRASE = "en_phrase";
        public static final String TR_PHRASE = "tr_phrase";
        public static final String PARAM_REQ_IND = "param_req_ind";

        public static final String[] TABLE_COLUMNS = {ID, CODE, EN_PHRASE, TR_PHRASE, PARAM_REQ_IND};
        public static final String CREATE_SQL ="create table "
                + TABLE_NAME + "("
                + ID + " integer primary key autoincrement, "
                + CODE + " text, "
                + EN_PHRASE + " text,"
                + TR_PHRASE + " text,"
                + PARAM_REQ_IND + " text"
                + ");";

    }


    /**
     * Links an account id and email to a cust_id; no column is unique or not null apart from the
     * id.
     */
    public static class AccountEmailVerificationCacheTbl {
        public static final String TABLE_NAME = "account_email_verification_cache";
        public static final String ID = "_id";
        public static final String ACCOUNT_ID = "account_id";
        public static final String EMAIL = "email";
        public static final String CUST_ID = "cust_id";
        public static final String[] TABLE_COLUMNS = {ID, ACCOUNT_ID, EMAIL, CUST_ID};
        public static final String CREATE_SQL ="create table "
                + TABLE_NAME + "("
                + ID + " integer primary key autoincrement, "
                + ACCOUNT_ID + " text, "
                + EMAIL + " text, "
                + CUST_ID + " integer"
                + ");";
    }

    /**
     * Per car class overrides of the min, max and step values, matched by code; the car class id
     * is stored as text, like class_id in CarClassTbl.
     */
    public static class MiscChargeAmountOvrdTbl {
        public static final String TABLE_NAME = "misc_charge_amount_override";
        public static final String ID = "_id";
        public static final String CAR_CLASS_ID = "car_class_id";
        public static final String CODE = "code";
        public static final String MIN_OVRD = "min_ovrd";
        public static final String MAX_OVRD = "max_ovrd";
        public static final String STEP_OVRD = "step_ovrd";
        public static final String[] TABLE_COLUMNS = {ID, CAR_CLASS_ID, CODE, MIN_OVRD, MAX_OVRD, STEP_OVRD};

        public static final String CREATE_SQL ="create table "
                + TABLE_NAME + "("
                + ID + " integer primary key autoincrement, "
                + CAR_CLASS_ID + " text,"
                + CODE + " text,"
                + MIN_OVRD + " integer,"
                + MAX_OVRD + " integer,"
                + STEP_OVRD + " integer"
                + ");";
    }

    /**
     * Stores a JSON text blob per airport code; airport_cd is required but not unique.
     */
    public static class AirportInfoTbl {
        public static final String TABLE_NAME = "airport_info";
        public static final String ID = "_id";
        public static final String AIRPORT_CD = "airport_cd";
        public static final String AIRPORT_INFO_JSON = "airport_info_json";
        public static final String[] TABLE_COLUMNS = {ID, AIRPORT_CD, AIRPORT_INFO_JSON};
        public static final String CREATE_SQL ="create table "
                + TABLE_NAME + "("
                + ID + " integer primary key autoincrement, "
                + AIRPORT_CD + " text not null, "
                + AIRPORT_INFO_JSON + " text"
                + ");";
    }

}
