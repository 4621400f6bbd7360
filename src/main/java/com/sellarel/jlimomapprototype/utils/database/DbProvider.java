/*
 * Local SQLite storage for the app. It converts rows of the icon, car_class, misc_charge_lkup,
 * fare_id, google_calendar, job, profile, payment, payment_type, task_stat, language_list,
 * translations, account_email_verification_cache, misc_charge_amount_override and airport_info
 * tables to and from web-service and app objects, and back again. Each public method that reads or
 * writes calls open() to load a handle from AppDb into the shared database field, does its work,
 * and calls close() in a finally block. When AppDb gives no handle, most methods return an empty
 * or null result, while saveReservation throws. Private cursor2… helpers turn the current cursor
 * row into an object. Most writes are an update followed by an insert when no row matched. Some
 * methods call other public methods, so open/close pairs nest: savePayment calls getPayment,
 * saveFareId calls deleteFareIds, and car-class reads resolve icons through a second provider.
 */
package com.sellarel.jlimomapprototype.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.utils.database.obj.CarClassObj;
import com.sellarel.jlimomapprototype.utils.database.obj.JobFareObj;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.utils.google.GoogleCalendarEvent;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.Ws_Icon;
import com.sellarel.ws.obj.Ws_Language;
import com.sellarel.ws.obj.Ws_MiscChargeLkupItem;
import com.sellarel.ws.obj.Ws_Translation;
import com.sellarel.ws.obj.airport.Ws_AirportInfo;
import com.sellarel.ws.obj.car.Ws_CarClass;
import com.sellarel.ws.obj.car.Ws_CarPrice;
import com.sellarel.ws.obj.payment.Ws_PaymentType;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each method refreshes the shared database field through open(). close() never clears that field,
 * so after a nested call has run its own close(), the outer method keeps working with the same
 * reference.
 */
public class DbProvider {
    //region Variables
    public static final String TAG = DbProvider.class.getCanonicalName();

    /**
     * Needed by AppDb.getDatabase, by every Reservation rebuilt from stored JSON, and by the
     * second provider that cursor2CarClassObj creates to look up icons.
     */
    private Context context = null;

    /**
     * Handle shared by all methods of this instance and set only by open(). Every query must
     * therefore follow an open() call, and the field may be null when AppDb supplies nothing.
     */
    private SQLiteDatabase database = null;
    //endregion Variables

    public DbProvider(Context context) {
        // The context is kept as given and passed on unchanged to AppDb and to the objects built
        // here.
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    public void open() {
        // Each public data method calls this itself before querying, so callers do not have to
        // open the provider first.
        database = AppDb.getDatabase(getContext());
    }

    public void close() {
        // Goes through AppDb only. The database field keeps its reference, which is why every
        // method calls open() again instead of relying on an earlier one.
        AppDb.releaseDatabase();
    }

    //region Icons
    public List<Ws_Icon> getIcons() {
        // Returns every icon row in storage order. Rows whose server_path is NULL come back from
        // cursor2Ws_Icon as null and are left out, so the list can be shorter than the table. The
        // list is empty when the database is unavailable.
        List<Ws_Icon> res = new ArrayList<>();
        open();

        Cursor cursor = null;
        try {
            if(database != null) {
                cursor = database.query("icon", AppDb.IconTbl.TABLE_COLUMNS, null, null,null, null, null);
                // On an empty result, moveToFirst leaves the cursor past the end, so isAfterLast
                // is true at once and the loop body never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Ws_Icon icon = cursor2Ws_Icon(cursor);
                    if(icon != null)
                        res.add(icon);
                    cursor.moveToNext();
                }
            }
        } finally {
            // The cursor is closed first and the handle released afterwards. The finally block
            // does this on both the normal path and the exception path.
            if(cursor != null)
                cursor.close();
            close();
        }
        return res;
    }


    public Ws_Icon getIcon(String iconName) {
        // Returns null in four cases: a null name, no matching row, an unavailable database, or a
        // first matching row with no server_path. Only the first row for the name is ever read.
        Ws_Icon icon = null;

        if(iconName != null) {
            open();
            try {
                if (database != null) {
                    // The name is passed as a bound argument, so quotes or other SQL characters in
                    // it need no escaping.
                    Cursor cursor = database.query("icon", AppDb.IconTbl.TABLE_COLUMNS, "name = ?", new String[]{iconName}, null, null, null);
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast()) {
                        icon = cursor2Ws_Icon(cursor);
                    }
                    cursor.close();
                }
            } finally {
                close();
            }
        }
        return icon;

    }

    /**
     * Builds an icon from the current row. A NULL version becomes -1, and a NULL server_path makes
     * the whole row yield null, which both callers treat as no usable icon.
     */
    private Ws_Icon cursor2Ws_Icon(Cursor cursor) {
        String name = cursor.getString(cursor.getColumnIndex("name"));
        int version = -1;
        if(!cursor.isNull(cursor.getColumnIndex("version")))
            version = cursor.getInt(cursor.getColumnIndex("version"));

        String serverPath = null;
        if(!cursor.isNull(cursor.getColumnIndex("server_path")))
            serverPath = cursor.getString(cursor.getColumnIndex("server_path"));

        if( serverPath == null)
            return null;

        Ws_Icon icon = new Ws_Icon(name, version, serverPath);
        return icon;
    }

    public void updateIconInfo(Ws_Icon icon) {
        // Upsert keyed on name. The update changes only version and server_path. If no row has
        // that name, the name is added to the same values and a new row is inserted. Example: the
        // first save of an icon inserts one row, and a later save with version 3 rewrites that row
        // in place.
        open();
        try{
            if(database != null) {
                ContentValues cv = new ContentValues();
                cv.put("version", icon.getVersion());
                cv.put("server_path", icon.getServerPath());

                int rowsUpdated = database.update("icon", cv, "name = ?", new String[]{icon.getName()});
                if(rowsUpdated == 0) {
                    cv.put("name", icon.getName());
                    database.insert("icon", null, cv);
                }
            }
        } finally {
            close();
        }
    }
    //endregion Icons

    //region Car classes
    public List<CarClassObj> getCarClasses() {
        // Returns all car classes, hidden ones included, in ascending sort_seq order. Each row
        // also triggers an icon lookup inside cursor2CarClassObj, which opens and releases the
        // database once more per row.
        open();
        Cursor cursor = null;
        List<CarClassObj> res = new ArrayList<>();
        try {
            if(database != null) {
                cursor = database.query("car_class", AppDb.CarClassTbl.TABLE_COLUMNS, null, null,
                        null, null, "sort_seq asc");
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    CarClassObj obj = cursor2CarClassObj(cursor);
                    if(obj != null)
                        res.add(obj);
                    cursor.moveToNext();
                }
            }
        } finally {
            if(cursor != null)
                cursor.close();
            close();
        }
        return res;
    }

    public CarClassObj getCarClass(String carClassId) {
        // Returns the first row for the class id that converts, or null when the id is absent.
        // cursor2CarClassObj never returns null, so this is simply the first matching row.
        CarClassObj res = null;
        open();
        try{
            if(database != null) {
                Cursor cursor = database.query("car_class", AppDb.CarClassTbl.TABLE_COLUMNS, "class_id = ?",
                        new String[]{carClassId}, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    CarClassObj obj = cursor2CarClassObj(cursor);
                    if (obj != null) {
                        res = obj;
                        break;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } finally {
            close();
        }
        return res;
    }

    public List<CarClassObj> getVisibleCarClasses() {
        // SQLite evaluates the show_ind != 'N' filter. A NULL show_ind compares as unknown there,
        // so such a row is not returned, although cursor2CarClassObj would treat it as shown. Rows
        // saved by updateCarClass always carry 'Y'.
        open();
        List<CarClassObj> res = new ArrayList<>();
        try{
            if(database != null) {
                Cursor cursor = database.query("car_class", AppDb.CarClassTbl.TABLE_COLUMNS, "show_ind != ?",
                        new String[]{"N"}, null, null, "sort_seq asc");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    CarClassObj obj = cursor2CarClassObj(cursor);
                    if (obj != null)
                        res.add(obj);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } finally {
            close();
        }
        return res;
    }

    private CarClassObj cursor2CarClassObj(Cursor cursor) {
        // Maps one car_class row onto a Ws_CarClass, wrapped in a CarClassObj together with the
        // row id and visibility. NULLs get defaults: empty strings for descriptions, 0 for counts
        // and sort_seq, and false for each Y/N flag. class_code falls back to class_id; for
        // example, class_id 'SED' with a NULL class_code gives assign code 'SED'.
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        boolean show;
        // Visibility is false only for exactly 'N'. NULL, 'Y' or any other value means the class
        // is shown.
        if(cursor.isNull(cursor.getColumnIndex("show_ind"))) {
            show = true;
        } else {
            if(cursor.getString(cursor.getColumnIndex("show_ind")).equals("N"))
                show = false;
            else
                show = true;
        }

        Ws_CarClass carClass = new Ws_CarClass();
        carClass.setCarClassId(cursor.getString(cursor.getColumnIndex("class_id")));
        carClass.setCarClassDesc(cursor.isNull(cursor.getColumnIndex("class_desc")) ? "" : cursor.getString(cursor.getColumnIndex("class_desc")));
        carClass.setAssignCarClassCode(cursor.isNull(cursor.getColumnIndex("class_code")) ? carClass.getCarClassId() : cursor.getString(cursor.getColumnIndex("class_code")));
        carClass.setCarClassSortSeq(cursor.isNull(cursor.getColumnIndex("sort_seq")) ? 0 : cursor.getInt(cursor.getColumnIndex("sort_seq")));
        // Y/N flags here are case-sensitive: only an exact 'Y' gives true, so 'y' reads as false.
        carClass.setMeetAndGreetInd(cursor.isNull(cursor.getColumnIndex("meet_and_greet_ind")) ? false : cursor.getString(cursor.getColumnIndex("meet_and_greet_ind")).equals("Y"));
        carClass.setCarClassDescDetail(cursor.isNull(cursor.getColumnIndex("class_desc_details")) ? "" : cursor.getString(cursor.getColumnIndex("class_desc_details")));
        carClass.setLuggageQty(cursor.isNull(cursor.getColumnIndex("luggage_qty")) ? 0 : cursor.getInt(cursor.getColumnIndex("luggage_qty")));
        carClass.setPassangerQty(cursor.isNull(cursor.getColumnIndex("passanger_qty")) ? 0 : cursor.getInt(cursor.getColumnIndex("passanger_qty")));

        // A NULL or empty misc_charge_list leaves the list null. This matches updateCarClass,
        // which stores '' for a null or empty list, so an empty list saved there reads back as
        // null. Any other text is parsed by Gson into an ArrayList of items.
        if (!cursor.isNull(cursor.getColumnIndex("misc_charge_list")) && !cursor.getString(cursor.getColumnIndex("misc_charge_list")).equals("")) {
            List<Ws_MiscChargeLkupItem> miscChargeLkupItemList = GsonUtils.fromJson(cursor.getString(cursor.getColumnIndex("misc_charge_list")), new TypeToken<ArrayList<Ws_MiscChargeLkupItem>>() {
            }.getType());
            carClass.setMiscChargeList(miscChargeLkupItemList);
        } else {
            carClass.setMiscChargeList(null);
        }

        if(!cursor.isNull(cursor.getColumnIndex("icon"))) {
            String iconName = cursor.getString(cursor.getColumnIndex("icon"));
            // The icon is resolved through a separate provider. Its getIcon opens and releases its
            // own handle while this provider's cursor is still being read. An icon name with no
            // usable row sets a null icon.
            DbProvider db = new DbProvider(getContext());
            Ws_Icon icon = db.getIcon(iconName);
            carClass.setIcon(icon);
        }

        carClass.setCarClassMobile(cursor.isNull(cursor.getColumnIndex("car_class_mobile_ind")) ? false : cursor.getString(cursor.getColumnIndex("car_class_mobile_ind")).equals("Y"));
        carClass.setNoCash(cursor.isNull(cursor.getColumnIndex("no_cash_ind")) ? false : cursor.getString(cursor.getColumnIndex("no_cash_ind")).equals("Y"));
        carClass.setNoCC(cursor.isNull(cursor.getColumnIndex("no_cc_ind")) ? false : cursor.getString(cursor.getColumnIndex("no_cc_ind")).equals("Y"));
        carClass.setNoCh(cursor.isNull(cursor.getColumnIndex("no_ch_ind")) ? false : cursor.getString(cursor.getColumnIndex("no_ch_ind")).equals("Y"));

        CarClassObj obj = new CarClassObj(id, show, carClass);
        return obj;
    }

    public void setCarClassNoShow(CarClassObj obj) {
        // Sets show_ind to 'N' for the class id and inserts nothing when the id is absent. The
        // class still appears in getCarClasses but drops out of getVisibleCarClasses until
        // updateCarClass saves it again.
        open();
        try {
            if(database != null) {
                ContentValues cv = new ContentValues();
                cv.put("show_ind", "N");
                database.update("car_class", cv, "class_id = ?", new String[]{obj.getCarClass().getCarClassId()});
            }
        } finally {
            close();
        }
    }

    public void updateCarClass(CarClassObj obj) {
        // Upsert keyed on class_id. It always writes show_ind 'Y', so saving a class makes it
        // visible again after setCarClassNoShow. Booleans are stored as 'Y'/'N' strings, which
        // cursor2CarClassObj reads back.
        open();
        try{
            if(database != null) {
                ContentValues cv = new ContentValues();
                cv.put("show_ind", "Y");
                cv.put("class_desc", obj.getCarClass().getCarClassDesc());
                cv.put("class_code", obj.getCarClass().getAssignCarClassCode());
                cv.put("sort_seq", obj.getCarClass().getCarClassSortSeq());
                cv.put("meet_and_greet_ind", obj.getCarClass().isMeetAndGreetInd()? "Y": "N");
                cv.put("class_desc_details", obj.getCarClass().getCarClassDescDetail());
                // Only the icon's name is stored. For the read side to resolve it, the icon row
                // itself has to be saved through updateIconInfo with a non-null server_path.
                cv.put("icon", obj.getCarClass().getIcon() != null ? obj.getCarClass().getIcon().getName() : null);
                cv.put("luggage_qty", obj.getCarClass().getLuggageQty());
                cv.put("passanger_qty", obj.getCarClass().getPassangerQty());
                // The misc-charge list is stored as Gson JSON text, and an absent or empty list as
                // ''. Both forms read back as a null list.
                if (obj.getCarClass().getMiscChargeList() != null && !obj.getCarClass().getMiscChargeList().isEmpty())
                    cv.put("misc_charge_list", GsonUtils.toJson(obj.getCarClass().getMiscChargeList()));
                else
                    cv.put("misc_charge_list", "");
                cv.put("car_class_mobile_ind", obj.getCarClass().isCarClassMobile() ? "Y" : "N");
                cv.put("no_cash_ind", obj.getCarClass().isNoCash() ? "Y" : "N");
                cv.put("no_cc_ind", obj.getCarClass().isNoCC() ? "Y" :"N");
                cv.put("no_ch_ind", obj.getCarClass().isNoCh() ? "Y" : "N");

                int rowUpdated = database.update("car_class", cv, "class_id = ?", new String[]{obj.getCarClass().getCarClassId()});
                if (rowUpdated == 0) {
                    // class_id is added only on the insert path, because the update already
                    // matched on it through the where clause.
                    cv.put("class_id", obj.getCarClass().getCarClassId());
                    database.insert("car_class", null, cv);
                }
            }
        } finally {
            close();
        }
    }
    //endregion Car classes

    //region Misc Charge Items
    private Ws_MiscChargeLkupItem cursor2Ws_MiscChargeLkupItem(Cursor cursor) {

        // code, name and type are read as stored and may be null. When NULL, min and max default
        // to 0, step to 1, and the icon and both description fields to empty strings.
        String code = cursor.getString(cursor.getColumnIndex("code"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String type = cursor.getString(cursor.getColumnIndex("type"));

        Ws_MiscChargeLkupItem  miscChargeLkupItem = new Ws_MiscChargeLkupItem(code, name, type);

        miscChargeLkupItem.setMin(cursor.isNull(cursor.getColumnIndex("min")) ? 0 : cursor.getInt(cursor.getColumnIndex("min")));
        miscChargeLkupItem.setMax(cursor.isNull(cursor.getColumnIndex("max")) ? 0 : cursor.getInt(cursor.getColumnIndex("max")));
        miscChargeLkupItem.setStep(cursor.isNull(cursor.getColumnIndex("step")) ? 1 : cursor.getInt(cursor.getColumnIndex("step")));
        miscChargeLkupItem.setIcon(cursor.isNull(cursor.getColumnIndex("icon"))? "" : cursor.getString(cursor.getColumnIndex("icon")));
        miscChargeLkupItem.setDescription(cursor.isNull(cursor.getColumnIndex("description")) ? "" : cursor.getString(cursor.getColumnIndex("description")));
        miscChargeLkupItem.setValueDescription(cursor.isNull(cursor.getColumnIndex("value_desc")) ? "" : cursor.getString(cursor.getColumnIndex("value_desc")));
        return miscChargeLkupItem;
    }

    public List<Ws_MiscChargeLkupItem> getMiscChargeLkupItems() {
        open();
        // Returns only rows with is_active = 1. Items marked inactive stay in the table but are
        // filtered out here, in storage order.
        List<Ws_MiscChargeLkupItem> res = new ArrayList<>();
        Cursor cursor = null;
        try{
            if(database != null) {
                cursor = database.query("misc_charge_lkup", AppDb.MiscChargeLkupTbl.TABLE_COLUMNS, "is_active = ?",new String[]{String.valueOf(1)}, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Ws_MiscChargeLkupItem obj = cursor2Ws_MiscChargeLkupItem(cursor);
                    if (obj != null)
                        res.add(obj);
                    cursor.moveToNext();
                }
            }
        } finally {
            if(cursor != null)
                cursor.close();
            close();
        }
        return res;
    }

    public void updateWs_MiscChargeLkupItem(Ws_MiscChargeLkupItem obj) {
        // Upsert keyed on code that also sets is_active back to 1, so saving an item again makes
        // it active after markWs_MiscChargeLkupItem_Is_Not_Active.
        open();
        try{
            if(database != null) {
                ContentValues cv = new ContentValues();
                cv.put("code", obj.getCode());
                cv.put("name", obj.getName());
                cv.put("type", obj.getType());
                cv.put("min", obj.getMin());
                cv.put("max", obj.getMax());
                cv.put("step", obj.getStep());
                cv.put("icon", obj.getIcon());
                cv.put("description", obj.getDescription());
                cv.put("value_desc", obj.getValueDescription());
                cv.put("is_active", 1);

                int rowUpdated = database.update("misc_charge_lkup", cv, "code = ?", new String[]{obj.getCode()});
                if (rowUpdated == 0) {
                    cv.put("code", obj.getCode());
                    database.insert("misc_charge_lkup", null, cv);
                }           	}
        } finally {
            close();
        }
    }

    public void markWs_MiscChargeLkupItem_Is_Not_Active(Ws_MiscChargeLkupItem obj) {
        // Sets is_active to 0 for the code. When no row has that code, a row holding only the code
        // and is_active 0 is inserted. A later updateWs_MiscChargeLkupItem for that code then
        // updates this row.
        open();
        try{
            if(database != null) {
                ContentValues cv = new ContentValues();
                cv.put("is_active", 0);
                int rowUpdated = database.update("misc_charge_lkup", cv, "code = ?", new String[]{obj.getCode()});
                if (rowUpdated == 0) {
                    cv.put("code", obj.getCode());
                    database.insert("misc_charge_lkup", null, cv);
                }           	}
        } finally {
            close();
        }
    }
    //endregion Misc Charge Items

    //region FareIds
    public void saveFareId(int jobId, List<Ws_CarPrice> carPrices) {
        // Replaces all fare rows for a job. deleteFareIds runs first and opens and releases its
        // own handle. Then one row is written per price that has both a car type and an aleph
        // price id; prices missing either are skipped. An empty list leaves the job with no fare
        // rows.
        open();
        try {
            if(database != null) {
                deleteFareIds(jobId);
                ContentValues cv = new ContentValues();
                for(Ws_CarPrice carPrice : carPrices) {
                    if(carPrice.getCarType() != null && carPrice.getAlephPriceId() != null) {
                        // The values object is reused, so it is cleared for each price. Otherwise
                        // a fare_dtm put for an earlier price would carry over to a later price
                        // that has no blocked-till date.
                        cv.clear();
                        cv.put("jod_id", jobId);
                        cv.put("car_type", carPrice.getCarType());
                        cv.put("fare_id", carPrice.getAlephPriceId());
                        cv.put("price", carPrice.getPrice());
                        cv.put("waiting_minutes", carPrice.getWaitingMinutes());

                        // The blocked-till time is stored as epoch milliseconds and turned back
                        // into a Date by cursor2JobFareObj. With no date, the column stays NULL
                        // and reads back as null.
                        if(carPrice.getBlockedTillDtm() != null)
                            cv.put("fare_dtm", carPrice.getBlockedTillDtm().getTime());
                        database.insert("fare_id", null, cv);
                    }
                }
            }
        } finally {
            close();
        }
    }

    public JobFareObj getFareId(int jobId, String carType) {
        // Returns the first fare row for the job and car type, or null. The int job id is written
        // straight into the where clause, while the car type string is bound as an argument.
        open();
        Cursor cursor = null;
        JobFareObj res = null;
        try{
            if(database != null) {
                cursor = database.query("fare_id", AppDb.FareIdTbl.TABLE_COLUMNS, "jod_id = " + String.valueOf(jobId) + " AND car_type = ?", new String[]{carType}, null, null, null);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    res = cursor2JobFareObj(cursor);
                }
            }
        } finally {
            if(cursor != null)
                cursor.close();
            close();
        }

        return res;
    }

    private JobFareObj cursor2JobFareObj(Cursor c) {
        // NULL price and waiting_minutes become 0, and a NULL fare_dtm becomes a null date. Any
        // exception while reading the row is printed and yields null, which getAllFareIds skips
        // and getFareId returns as is.
        JobFareObj res = null;
        try {
            if (c != null) {
                int jobId = c.getInt(c.getColumnIndex("jod_id"));
                String carClassId = c.getString(c.getColumnIndex("car_type"));
                String fareId = c.getString(c.getColumnIndex("fare_id"));
                double price = c.isNull(c.getColumnIndex("price")) ? 0 : c.getDouble(c.getColumnIndex("price"));
                int waitingMinutes = c.isNull(c.getColumnIndex("waiting_minutes")) ? 0 : c.getInt(c.getColumnIndex("waiting_minutes"));
                Date date = c.isNull(c.getColumnIndex("fare_dtm")) ? null : new Date(c.getLong(c.getColumnIndex("fare_dtm")));

                res = new JobFareObj(jobId, carClassId, fareId, price, waitingMinutes, date);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public List<JobFareObj> getAllFareIds(int jobId) {
        // Returns every fare row stored for the job in storage order. The list is empty when there
        // are none or when the database is unavailable.
        open();
        Cursor cursor = null;
        List<JobFareObj> fareIdList = new ArrayList<>();
        try {
            if(database != null) {
                cursor = database.query("fare_id", AppDb.FareIdTbl.TABLE_COLUMNS, "jod_id = " + String.valueOf(jobId),null, null, null, null);
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    JobFareObj item = cursor2JobFareObj(cursor);
                    if(item != null)
                        fareIdList.add(item);

                    cursor.moveToNext();
                }
            }
        } finally {
            if(cursor != null)
                cursor.close();
            close();
        }
        return fareIdList;
    }

    public void deleteFareIds(int jobId) {
        // Removes every fare row for the job. saveFareId calls it first, so its handle is opened
        // and released inside that method's own.
        open();
        try{
            if(database != null)
                database.delete("fare_id", "jod_id = " + String.valueOf(jobId), null);
        } finally {
            close();
        }
    }
    //endregion FareIds

    //region Google Calendar
    public void saveGoogleCalendarEvent(int jobId, String calendarId, String eventId, String accountName) {
        // Plain insert with no lookup and no update path, unlike the upserts elsewhere in this
        // class. doesGoogleCalendarEventExistByJobId can be used to check for an existing event
        // first.
        open();
        try {
            if(database != null) {
                ContentValues cv = new ContentValues();
                cv.put("jod_id", jobId);
                cv.put("calendar_id", calendarId);
                cv.put("event_id", eventId);
                cv.put("account_name", accountName);
                database.insert("google_calendar", null, cv);
            }
        } finally {
            close();
        }
    }

    public GoogleCalendarEvent getGoogleCalendarEventByJobId(int jobId) {
        // Converts the first row for the job, or returns null when there is none or the row fails
        // to convert.
        open();
        Cursor cursor = null;
        GoogleCalendarEvent res = null;
        try {
            if(database != null) {
                cursor = database.query("google_calendar", AppDb.GoogleCalendarTbl.TABLE_COLUMNS, "jod_id = " + String.valueOf(jobId), null, null, null, null);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    res = cursor2GoogleCalendarEvent(cursor);
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
            close();
        }
        return  res;
    }

    public boolean doesGoogleCalendarEventExistByJobId(int jobId) {
        // True only when a row exists and converts. The return statements inside the try still run
        // the finally block, so the cursor and handle are released on every path.
        open();
        Cursor cursor = null;
        try {
            if(database != null) {
                cursor = database.query("google_calendar", AppDb.GoogleCalendarTbl.TABLE_COLUMNS, "jod_id = " + String.valueOf(jobId), null, null, null, null);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    GoogleCalendarEvent event = cursor2GoogleCalendarEvent(cursor);
                    if(event != null)
                        return true;
                    else
                        return false;
                }
            }
        } finally {
            if(cursor != null)
                cursor.close();
            close();
        }
        return false;
    }

    public boolean doesGoogleCalendarEventExistByEventId(String eventId) {
        // Same check as the job-id version, keyed on event_id. The string id is bound as an
        // argument instead of being written into the clause.
        open();
        Cursor cursor = null;
        try {
            if(database != null) {
                cursor = database.query("google_calendar", AppDb.GoogleCalendarTbl.TABLE_COLUMNS, "event_id = ?", new String[]{eventId}, null, null, null);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    GoogleCalendarEvent event = cursor2GoogleCalendarEvent(cursor);
                    if(event != null)
                        return true;
                    else
                        return false;
                }
            }
        } finally {
            if(cursor != null)
                cursor.close();
            close();
        }
        return false;
    }

    public List<GoogleCalendarEvent> getGoogleCalendarEvents() {
        // Returns every stored calendar link in storage order. Rows that fail to convert are left
        // out.
        open();
        Cursor cursor = null;
        List<GoogleCalendarEvent> googleCalendarEventList = new ArrayList<>();
        try {
            if(database != null) {
                cursor = database.query("google_calendar", AppDb.GoogleCalendarTbl.TABLE_COLUMNS, null,null, null, null, null);
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    GoogleCalendarEvent item = cursor2GoogleCalendarEvent(cursor);
                    if(item != null)
                        googleCalendarEventList.add(item);
                    cursor.moveToNext();
                }
            }
        } finally {
            if(cursor != null)
                cursor.close();
            close();
        }
        return googleCalendarEventList;
    }

    private GoogleCalendarEvent cursor2GoogleCalendarEvent(Cursor c) {
        // The constructor takes the event id before the calendar id, the reverse of the order the
        // columns are read here. A read failure is printed and gives null.
        GoogleCalendarEvent res = null;
        if(c != null) {
            try {
                int jobId = c.getInt(c.getColumnIndex("jod_id"));
                String calendarId = c.getString(c.getColumnIndex("calendar_id"));
                String eventId = c.getString(c.getColumnIndex("event_id"));
                String accountName = c.getString(c.getColumnIndex("account_name"));
                res = new GoogleCalendarEvent(jobId, eventId, calendarId, accountName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    public void deleteGoogleCalendarEventByJobID(int jobId) {
        // Removes every calendar row stored for the job id.
        open();
        try {
            if(database != null)
                database.delete("google_calendar", "jod_id = " + String.valueOf(jobId), null);
        } finally {
            close();
        }
    }

    public void deleteGoogleCalendarEventByEventID(String eventId) {
        // Removes calendar rows by event id; the id is passed as a bound argument.
        open();
        try{
            if(database != null)
                database.delete("google_calendar", "event_id = ?", new String[]{eventId});
        } finally{
            close();
        }
    }
    //endregion Google Calendar

    //region Reservation
    public List<Reservation> getReservations(int custId) {
        // Returns the customer's stored jobs, highest job id first. Rows with NULL json are
        // skipped. Each Reservation is rebuilt from its json, and the separately stored status
        // code is then applied on top.
        List<Reservation> res = new ArrayList<>();
        open();
        Cursor cursor = null;

        try {
            if(database != null) {
                cursor = database.query("job", AppDb.JobTbl.TABLE_COLUMNS, "cust_id = " + String.valueOf(custId), null, null, null, "jod_id desc");
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    if(!cursor.isNull(cursor.getColumnIndex("json"))) {
                        Reservation r = new Reservation(getContext(), cursor.getString(cursor.getColumnIndex("json")));
                        // setStatus runs after the JSON constructor, so the status column wins
                        // over any status held in the json.
                        r.setStatus(Reservation.ReservationStatus.parseCode(cursor.getString(cursor.getColumnIndex("status"))));
                        res.add(r);
                    }
                    cursor.moveToNext();
                }
            }

        } finally {
            if(cursor != null)
                cursor.close();
            close();
        }
        return res;
    }

    public Reservation getReservation(int jobId, int custId) {
        // Returns the first row for this job and customer that has json, or null when there is
        // none. The break stops the scan at the first hit.
        Reservation res = null;
        open();
        Cursor cursor = null;
        try {
            if(database != null) {
                cursor = database.query("job", AppDb.JobTbl.TABLE_COLUMNS, "jod_id = " + String.valueOf(jobId) + " and cust_id = " + String.valueOf(custId), null, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if(!cursor.isNull(cursor.getColumnIndex("json"))) {
                        res = new Reservation(getContext(), cursor.getString(cursor.getColumnIndex("json")));
                        res.setStatus(Reservation.ReservationStatus.parseCode(cursor.getString(cursor.getColumnIndex("status"))));
                        break;
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if(cursor != null)
                cursor.close();
            close();
        }

        return res;
    }

    public Reservation getReservation(int jobId){
        // Same lookup without the customer filter, so it can return a job stored under any
        // customer.
        Reservation res = null;
        open();
        Cursor cursor = null;
        try{
            if(database != null) {
                cursor = database.query("job", AppDb.JobTbl.TABLE_COLUMNS, "jod_id = " + String.valueOf(jobId), null, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if(!cursor.isNull(cursor.getColumnIndex("json"))) {
                        res = new Reservation(getContext(), cursor.getString(cursor.getColumnIndex("json")));
                        res.setStatus(Reservation.ReservationStatus.parseCode(cursor.getString(cursor.getColumnIndex("status"))));
                        break;
                    }
                    cursor.moveToNext();
                }
            }
        }finally {
            if(cursor != null)
                cursor.close();
            close();
        }

        return res;
    }

    /**
     * Upsert of one job row keyed on jod_id. It throws IllegalArgumentException when the database
     * is unavailable, when the job or customer id is 0 or negative, or when the reservation has no
     * address. close() still runs through finally.
     */
    public void saveReservation(Reservation reservation) throws IllegalArgumentException {
        try {
            open();
            if(database == null)
                throw new IllegalArgumentException();

            if(reservation.getJobId() <= 0 || reservation.getCustId() <= 0 || !reservation.hasAddress())
                throw new IllegalArgumentException();

            Ws_Address puAddr = reservation.getPUAddress();
            Ws_Address doAddr = reservation.getDOAddress();
            // A missing drop-off is treated as as-directed: do_as_directed becomes 'Y' and no
            // drop-off columns are put.
            if(doAddr == null) {
                doAddr = new Ws_Address();
                doAddr.setAsDirected(true);
            }

            ContentValues cv = new ContentValues();
            cv.put("cust_id", reservation.getCustId());
            // reservation_time is stored as epoch milliseconds and left out when there is no
            // requested time.
            if(reservation.getReqDatetime() != null)
                cv.put("reservation_time", reservation.getReqDatetime().getTime());
            cv.put("asap", reservation.isASAP() ? "Y": "N");
            // The pick-up is stored as the text from genAddress. Airport and terminal columns are
            // put only when those values are non-null.
            cv.put("pick_up", puAddr.genAddress());
            if(puAddr.getAirport() != null)
                cv.put("pu_ap_code", puAddr.getAirport());
            if(puAddr.getTerminal() != null)
                cv.put("pu_terminal", puAddr.getTerminal());
            if(doAddr.isAsDirected()) {
                cv.put("do_as_directed", "Y");
            } else {
                cv.put("do_as_directed", "N");
                cv.put("drop_off", doAddr.genAddress());
                if(doAddr.getAirport() != null)
                    cv.put("do_ap_code", doAddr.getAirport());
                if(doAddr.getTerminal() != null)
                    cv.put("do_terminal", doAddr.getTerminal());
            }
            cv.put("status", reservation.getStatus().getCode());
            // The full job JSON is stored next to the searchable columns. The read methods rebuild
            // a Reservation from json and status alone.
            cv.put("json", reservation.getJobObjJson());

            int rowsUpdated = database.update("job", cv, "jod_id = " + String.valueOf(reservation.getJobId()), null);
            if(rowsUpdated == 0) {
                // jod_id is added only on the insert path. The update above matched on it through
                // the where clause.
                cv.put("jod_id", reservation.getJobId());
                database.insert("job", null, cv);
            }

        } finally {
            close();
        }
    }
    //endregion Reservation

    //region Profiles
    public Ws_Profile getProfile(int custId) {
        // Returns the profile for the customer id, or null when none is stored or the database is
        // unavailable.
        Ws_Profile res = null;
        open();
        Cursor cursor = null;
        try {
            if(database != null) {
                cursor = database.query("profile", AppDb.ProfileTbl.TABLE_COLUMNS, "cust_id = " + String.valueOf(custId), null, null, null, null);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    res = cursor2Profile(cursor);
                }
            }
        } finally {
            if( cursor != null) cursor.close();
            close();
        }

        return res;
    }

    private Ws_Profile cursor2Profile(Cursor c) {
        // Starts from Ws_Profile(0) and then sets the real cust_id. NULL text columns and a NULL
        // gratuity leave their setters uncalled. The three Y/N flags are set to false when NULL
        // and to true only for an exact 'Y'.
        Ws_Profile res = new Ws_Profile(0);
        res.setCustId(c.getInt(c.getColumnIndex("cust_id")));
        if(!isNull(c, "name_first"))
            res.setNameFirst(c.getString(c.getColumnIndex("name_first")));
        if(!isNull(c, "name_last"))
            res.setNameLast(c.getString(c.getColumnIndex("name_last")));
        if(!isNull(c, "username"))
            res.setUsername(c.getString(c.getColumnIndex("username")));
        if(!isNull(c, "phone_num"))
            res.setPhoneNumber(c.getString(c.getColumnIndex("phone_num")));
        if(!isNull(c, "email"))
            res.setEmail(c.getString(c.getColumnIndex("email")));
        if(!isNull(c, "comp_id"))
            res.setCompId(c.getString(c.getColumnIndex("comp_id")));
        if(!isNull(c, "chrg_agree_ind"))
            res.setChargeAgree("Y".equals(c.getString(c.getColumnIndex("chrg_agree_ind"))));
        else
            res.setChargeAgree(false);
        if(!isNull(c, "gratuity_default"))
            res.setDefaultGratuityPct(c.getDouble(c.getColumnIndex("gratuity_default")));
        if(!isNull(c, "facebook_uid"))
            res.setFacebookUID(c.getString(c.getColumnIndex("facebook_uid")));
        if(!isNull(c, "google_uid"))
            res.setGoogleUID(c.getString(c.getColumnIndex("google_uid")));
        if(!isNull(c, "has_aleph_profile"))
            res.setHasAlephProfile("Y".equals(c.getString(c.getColumnIndex("has_aleph_profile"))));
        else
            res.setHasAlephProfile(false);
        if(!isNull(c, "acct_employee"))
            res.setAcctEmployee("Y".equals(c.getString(c.getColumnIndex("acct_employee"))));
        else
            res.setAcctEmployee(false);
        return res;
    }

    public void saveProfile(Ws_Profile profile) {
        // Upsert keyed on cust_id. The flags are written as 'Y'/'N' for cursor2Profile to read
        // back, and cust_id is added only on the insert path.
        open();
        try {
            if(database != null) {
                ContentValues cv = new ContentValues();
                cv.put("name_first", profile.getNameFirst());
                cv.put("name_last", profile.getNameLast());
                cv.put("username", profile.getUsername());
                cv.put("phone_num", profile.getPhoneNumber());
                cv.put("email", profile.getEmail());
                cv.put("comp_id", profile.getCompId());
                cv.put("chrg_agree_ind", profile.isChargeAgree() ? "Y" : "N");
                cv.put("gratuity_default", profile.getDefaultGratuityPct());
                cv.put("facebook_uid", profile.getFacebookUID());
                cv.put("google_uid", profile.getGoogleUID());
                cv.put("has_aleph_profile", profile.isHasAlephProfile() ? "Y" : "N");
                cv.put("acct_employee", profile.isAcctEmployee() ? "Y" : "N");

                int row = database.update("profile", cv, "cust_id = " + String.valueOf(profile.getCustId()), null);
                if(row == 0) {
                    cv.put("cust_id", profile.getCustId());
                    database.insert("profile", null, cv);
                }
            }
        } finally {
            close();
        }
    }

    private boolean isNull(Cursor cursor, String columnName) {
        // Relies on the column being in the query's projection. Android's getColumnIndex returns
        // -1 for a name it does not find.
        return cursor.isNull(cursor.getColumnIndex(columnName));
    }
    //endregion Profiles

    //region Payment Type list
    public void updatePaymentType(List<Ws_PaymentType> paymentTypeList) {
        // Upserts each payment type keyed on fop_cd. It returns early, changing nothing, when the
        // database is unavailable. Types missing from the list are left in the table.
        open();
        try {
            if(database == null)
                return;
            ContentValues cv = new ContentValues();
            for (Ws_PaymentType pt : paymentTypeList) {
                // Clearing the reused values stops an fop_cd put for an earlier insert from
                // leaking into the next item's update.
                cv.clear();
                cv.put("fop_desc", pt.getFopDesc());
                cv.put("fop_type_cd", pt.getFopTypeCd());
                cv.put("fop_type_desc", pt.getFopTypeDesc());
                cv.put("icon", pt.getIcon());

                int updated = database.update("payment_type", cv, "fop_cd = ?", new String[] {pt.getFopCd()});
                // Any count of zero or less means no row matched, so the type is inserted with its
                // fop_cd.
                if(updated <= 0) {
                    cv.put("fop_cd", pt.getFopCd());
                    database.insert("payment_type", null, cv);
                }
            }
        } finally {
            close();
        }
    }

    public List<Ws_PaymentType> getPaymentTypes() {
        // Returns every stored payment type in storage order. cursor2WsPaymentType never returns
        // null, so the loop adds each row without a check.
        open();
        List<Ws_PaymentType> res = new ArrayList<>();
        Cursor cursor =  null;
        try {
            if(database != null) {
                cursor = database.query("payment_type",
                        AppDb.PaymentType.TABLE_COLUMNS, null, null, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Ws_PaymentType pt = cursor2WsPaymentType(cursor);
                    res.add(pt);
                    cursor.moveToNext();
                }
            }
        } finally {
            if(cursor != null)
                cursor.close();
            close();
        }
        return res;
    }

    private Ws_PaymentType cursor2WsPaymentType(Cursor cursor) {
        // fop_cd is read as is. The other columns are set only when they are not NULL.
        Ws_PaymentType res = new Ws_PaymentType();
        res.setFopCd(cursor.getString(cursor.getColumnIndex("fop_cd")));
        if(!isNull(cursor, "fop_desc"))
            res.setFopDesc(cursor.getString(cursor.getColumnIndex("fop_desc")));
        if(!isNull(cursor, "fop_type_cd"))
            res.setFopTypeCd(cursor.getString(cursor.getColumnIndex("fop_type_cd")));
        if(!isNull(cursor, "fop_type_desc"))
            res.setFopTypeDesc(cursor.getString(cursor.getColumnIndex("fop_type_desc")));
        if(!isNull(cursor, "icon"))
            res.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
        return res;
    }
    //endregion Payment Type list

    //region Task Stats
    public void increaseStatCount(String task_name) {
        // Keeps one counter per task name per day. call_date is today's local midnight from
        // getCurrentDate. The first call of a day finds no row and inserts call_amount 1; the next
        // call reads 1 and writes 2, and so on.
        open();
        long currentDate = getCurrentDate();
        try{
            if(database != null) {
                Cursor cursor = database.query("task_stat", AppDb.TaskStat.TABLE_COLUMNS,
                        "task_name = ? and call_date = " + String.valueOf(currentDate),
                        new String[]{task_name}, null, null, null);

                // moveToFirst returns false on an empty result, which selects the insert branch.
                if (cursor.moveToFirst()) {
                    if (!cursor.isAfterLast()) {
                        ContentValues cv = new ContentValues();
                        // The count is read as a long and written back incremented by one, under
                        // the same task-and-date condition used in the query.
                        cv.put("call_amount", cursor.getLong(cursor.getColumnIndex("call_amount")) + 1);
                        database.update("task_stat", cv,
                                "task_name = ? and call_date = " + String.valueOf(currentDate),
                                new String[]{task_name});
                    }
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put("task_name", task_name);
                    cv.put("call_date", currentDate);
                    cv.put("call_amount", 1);
                    database.insert("task_stat", null, cv);
                }
                cursor.close();
            }
        } catch (SQLException e) {
            // A SQLException during the query or a write is logged and the method returns. finally
            // still releases the handle.
            Log.e("SQLException", e.getMessage());
            return;
        } finally {
            close();
        }
    }

    public Map<String, Integer> getTaskStats(Date date) {
        // Maps task name to call count for the day that contains date. parseDate drops the time of
        // day so it matches the call_date key written by increaseStatCount. Example: a date at
        // 14:35 today finds the rows counted today.
        open();
        Map<String, Integer> taskMap = new HashMap<>();
        long dateUsed = parseDate(date);
        try {
            if(database != null) {
                Cursor cursor = database.query("task_stat", AppDb.TaskStat.TABLE_COLUMNS,
                        "call_date = " + String.valueOf(dateUsed),
                        null, null, null, null);

                if (cursor.moveToFirst()) {
                    do {
                        // The same name-to-count pair is put once per column, leaving one entry
                        // per task name. If a name appeared on two rows, the later row's count
                        // would remain.
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            taskMap.put(cursor.getString(cursor.getColumnIndex("task_name")),
                                    cursor.getInt(cursor.getColumnIndex("call_amount")));
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } finally {
            close();
        }
        return taskMap;
    }
    //endregion Task Stats

    //region Unfinished reservations
    public List<Reservation> getUnfinishedResevations(int custId) {
        // Like getReservations, but leaves out rows whose status is 'C' or 'DO'. Rows with a NULL
        // status are also left out, because a != comparison with NULL is never true in SQL.
        List<Reservation> res = new ArrayList<>();
        open();
        Cursor cursor = null;


        try {
            if(database != null) {
                cursor = database.query("job", AppDb.JobTbl.TABLE_COLUMNS,
                        "cust_id = " + String.valueOf(custId) +
                                " and status != 'C' and status != 'DO'",
                        null, null, null, "jod_id desc");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (!cursor.isNull(cursor.getColumnIndex("json"))) {
                        Reservation r = new Reservation(getContext(), cursor.getString(cursor.getColumnIndex("json")));
                        r.setStatus(Reservation.ReservationStatus.parseCode(cursor.getString(cursor.getColumnIndex("status"))));
                        res.add(r);
                    }
                    cursor.moveToNext();
                }
            }

        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return res;
    }
    //endregion Unfinished reservations

    //region utils
    private long getCurrentDate() {
        // The current instant truncated to local midnight. It is the call_date key used by
        // increaseStatCount.
        Date date  = new Date();
        return parseDate(date);
    }

    private long parseDate(Date date) {
        // Truncates a date to midnight at the start of its day in the default time zone and
        // returns epoch milliseconds. Locale.US does not change the zone. Example: any instant at
        // 14:35:12.250 maps to 00:00:00.000 of that day, so every call on one day shares one key.
        Calendar c = Calendar.getInstance(Locale.US);
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTime().getTime();
    }
    //endregion utils

    //region Payments
    public List<PaymentObj> getPaymentObjList(int custId) {
        // Returns the customer's stored payments ordered by fop_seq_num ascending.
        // cursor2PaymentObj never returns null, so each row is added.
        open();
        Cursor cursor = null;
        List<PaymentObj> res = new ArrayList<>();
        try {
            if (database != null) {
                cursor =  database.query("payment", AppDb.Payment.TABLE_COLUMNS,
                        "cust_id = " + String.valueOf(custId),
                        null, null, null, "fop_seq_num asc");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    PaymentObj pObj = cursor2PaymentObj(cursor);
                    res.add(pObj);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return res;
    }

    private PaymentObj cursor2PaymentObj(Cursor c) {
        // Reads _id, payment_type, fop_seq_num and display_str directly. is_default is true only
        // for an exact 'Y', and json_obj stays null when NULL.
        PaymentObj pObj = new PaymentObj();
        pObj.setId(c.getLong(c.getColumnIndex("_id")));
        pObj.setPaymentType(c.getString(c.getColumnIndex("payment_type")));
        pObj.setFopSeqNum(c.getLong(c.getColumnIndex("fop_seq_num")));
        pObj.setDisplayStr(c.getString(c.getColumnIndex("display_str")));

        int defCi = c.getColumnIndex("is_default");
        pObj.setDefault(!c.isNull(defCi) && c.getString(defCi).equals("Y"));

        int jsonObjCI = c.getColumnIndex("json_obj");
        pObj.setJsonObj(c.isNull(jsonObjCI) ? null : c.getString(jsonObjCI));

        return pObj;
    }

    public PaymentObj getDefaultPayment(int custId){
        // Returns the first of the customer's rows marked 'Y', or null when none is marked.
        open();
        Cursor cursor = null;
        PaymentObj res = null;
        try {
            if(database != null) {
                cursor = database.query("payment", AppDb.Payment.TABLE_COLUMNS,
                        "cust_id = " + String.valueOf(custId) + " and is_default = ?",
                        new String[]{"Y"}, null, null, null);
                cursor.moveToFirst();
                if(!cursor.isAfterLast()) {
                    res = cursor2PaymentObj(cursor);
                }
            }
        } finally {
            if(cursor != null)
                cursor.close();
            close();
        }
        return res;
    }


    public void updatePaymentDefaultCustomer(int custId) {
        // Moves every payment stored under customer 0 to custId. Example: two rows with cust_id 0
        // both become rows of custId, and rows of other customers are not touched.
        open();
        try {
            if (database != null) {
                ContentValues cv =  new ContentValues();
                cv.put("cust_id", custId);
                database.update("payment", cv, "cust_id = 0", null);
            }
        } finally {
            close();
        }
    }

    public PaymentObj getPaymentObjById(long id) {
        // Looks up a row by its _id alone, with no customer filter, and returns null when no row
        // matches.
        open();
        Cursor cursor = null;
        PaymentObj res = null;
        try {
            if (database != null) {
                cursor = database.query("payment", AppDb.Payment.TABLE_COLUMNS, "_id = " + String.valueOf(id), null, null, null, null);
                cursor.moveToFirst();
                if(!cursor.isAfterLast()) {
                    res = cursor2PaymentObj(cursor);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return res;
    }

    public PaymentObj getPaymentObjByName(int custId, String name) {
        // Matches display_str exactly within the customer. It runs the same query as
        // getPayment(int, String).
        open();
        Cursor cursor = null;
        PaymentObj res = null;
        try {
            if(database != null) {
                cursor = database.query("payment", AppDb.Payment.TABLE_COLUMNS,
                        "cust_id = " + String.valueOf(custId) + " and display_str = ?",
                        new String[] {name}, null, null, null);
                cursor.moveToFirst();
                if(!cursor.isAfterLast()) {
                    res = cursor2PaymentObj(cursor);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return res;
    }

    public PaymentObj getPayment(int custId, int seqNum) {
        // Returns the first row for the customer and sequence number, or null. savePayment uses
        // this lookup to choose between update and insert.
        open();
        Cursor cursor = null;
        PaymentObj res = null;
        try {
            if(database != null) {
                cursor = database.query("payment", AppDb.Payment.TABLE_COLUMNS,
                        "cust_id = " + String.valueOf(custId) + " and fop_seq_num = " + String.valueOf(seqNum),
                        null, null, null, null);
                cursor.moveToFirst();
                if(!cursor.isAfterLast()) {
                    res = cursor2PaymentObj(cursor);
                }
            }
        } finally {
            if(cursor != null)
                cursor.close();
            close();
        }
        return res;
    }

    /**
     * Upsert keyed on customer and fop_seq_num. getPayment finds an existing row, opening and
     * releasing its own handle inside this one, and that row is updated by _id; otherwise a new
     * row is inserted. The row is always written with is_default 'N'. When obj is default and the
     * write gave an id, all of the customer's rows are cleared and only this one set to 'Y'.
     */
    public void savePayment(int custId, PaymentObj obj) {
        open();
        try {
            if(database != null) {
                PaymentObj po = getPayment(custId, (int) obj.getFopSeqNum());

                ContentValues cv = new ContentValues();
                cv.put("cust_id", custId);
                cv.put("display_str", obj.getDisplayStr());
                cv.put("fop_seq_num", obj.getFopSeqNum());
                cv.put("is_default", "N");
                cv.put("payment_type", obj.getPaymentType());
                // json_obj holds the whole object serialised by GsonUtils, alongside the separate
                // columns.
                if(obj != null)
                    cv.put("json_obj", GsonUtils.toJson(obj));
                long id;
                if(po != null && po.getId() >= 0) {
                    database.update("payment", cv, "_id = " + String.valueOf(po.getId()), null);
                    id = po.getId();
                } else {
                    // SQLiteDatabase.insert returns -1 on failure. The id check below uses this to
                    // skip the default switch.
                    id = database.insert("payment", null, cv);
                }
                if(obj.isDefault() && id >= 0) {
                    cv.clear();
                    cv.put("is_default", "N");
                    // Clearing all of the customer's rows first leaves this row as the only
                    // default after the update that follows.
                    database.update("payment", cv, "cust_id = " + String.valueOf(custId), null);
                    cv.clear();
                    cv.put("is_default", "Y");
                    database.update("payment", cv, "_id = " + String.valueOf(id), null);
                }
            }
        } finally {
            close();
        }
    }


    /**
     * Same upsert and default handling for a mobile account. It is keyed instead on display_str
     * equal to the account display id, and the row is written with fop_seq_num -98 and
     * payment_type 'CH' as given.
     */
    public void savePayment(int custId, Ws_MobileAccount acct) {
        open();
        try {
            if(database != null) {
                PaymentObj po = getPayment(custId, acct.getAccountDispId());

                ContentValues cv = new ContentValues();
                cv.put("cust_id", custId);
                cv.put("display_str", acct.getAccountDispId());
                cv.put("fop_seq_num", -98);
                cv.put("is_default", "N");
                cv.put("payment_type", "CH");

                // The serialised account goes into json_obj, so readers of this row get the
                // account's own JSON rather than a PaymentObj's.
                if(acct != null)
                    cv.put("json_obj", GsonUtils.toJson(acct));

                long id;
                if(po != null && po.getId() >= 0) {
                    database.update("payment", cv, "_id = " + String.valueOf(po.getId()), null);
                    id = po.getId();
                } else {
                    id = database.insert("payment", null, cv);
                }
                if(acct.isDefault() && id >= 0) {
                    cv.clear();
                    cv.put("is_default", "N");
                    database.update("payment", cv, "cust_id = " + String.valueOf(custId), null);
                    cv.clear();
                    cv.put("is_default", "Y");
                    database.update("payment", cv, "_id = " + String.valueOf(id), null);
                }
            }
        } finally {
            close();
        }
    }


    /**
     * Exact display_str lookup within the customer, used by the account overload of savePayment to
     * find an existing row.
     */
    public PaymentObj getPayment(int custId, String accountDispId) {
        open();
        Cursor cursor = null;
        PaymentObj res = null;
        try {
            if(database != null) {
                cursor = database.query("payment", AppDb.Payment.TABLE_COLUMNS,
                        "cust_id = " + String.valueOf(custId) + " and display_str = ?",
                        new String[]{accountDispId}, null, null, null);
                cursor.moveToFirst();
                if(!cursor.isAfterLast()) {
                    res = cursor2PaymentObj(cursor);
                }
            }
        } finally {
            if(cursor != null)
                cursor.close();
            close();
        }
        return res;
    }

    public void setDefaultPayment(int custId, int fopSeqNum) {
        // Clears every default of the customer, then marks the rows that have the given sequence
        // number. If none match, the customer is left with no default.
        open();
        try {
            if (database != null) {
                ContentValues cv = new ContentValues();
                cv.clear();

                cv.put("is_default", "N");
                database.update("payment", cv, "cust_id = " + String.valueOf(custId), null);
                cv.clear();
                cv.put("is_default", "Y");
                database.update("payment", cv, "fop_seq_num = " + String.valueOf(fopSeqNum) + " and cust_id = " + String.valueOf(custId), null);
            }
        } finally {
            close();
        }
    }

    public void setDefaultPayment(int custId, String acct) {
        // Same two-step switch, matching the account by display_str. An unknown display string
        // leaves the customer with no default.
        open();
        try {
            if (database != null) {
                ContentValues cv = new ContentValues();
                cv.clear();

                cv.put("is_default", "N");
                database.update("payment", cv, "cust_id = " + String.valueOf(custId), null);
                cv.clear();
                cv.put("is_default", "Y");
                database.update("payment", cv, "display_str = ? and cust_id = " + String.valueOf(custId), new String[]{acct});
            }
        } finally {
            close();
        }
    }

    public void removePayment(long id) {
        // Deletes a single payment row by _id for any customer. Other rows' default flags are left
        // as they were.
        open();
        try {
            if(database != null) {
                database.delete("payment", "_id = " + String.valueOf(id), null);
            }
        } finally {
            close();
        }
    }

    public void setDefaultPaymentCash(int custId) {
        // Clears the customer's defaults and then marks every 'CA' row of that customer as
        // default. With no 'CA' row, no default remains.
        open();
        try {
            if(database != null) {
                ContentValues cv = new ContentValues();
                cv.clear();
                cv.put("is_default", "N");
                database.update("payment", cv, "cust_id = " + String.valueOf(custId), null);
                cv.clear();
                cv.put("is_default", "Y");
                database.update("payment", cv, "payment_type = ? and cust_id = " + String.valueOf(custId), new String[] {"CA"});
            }
        } finally {
            close();
        }

    }

    public void deletePayments(int custId) {
        // Removes every payment row of the customer. Profile and job rows are removed by their own
        // methods.
        open();
        try {
            if(database != null) {
                database.delete("payment", "cust_id = " + String.valueOf(custId), null);
            }
        } finally {
            close();
        }
    }
    //endregion Payments

    @Deprecated
    public void deleteAllProfiles() {
        // Empties the profile table for all customers at once.
        open();
        try {
            if (database != null) {
                database.delete("profile", null, null);
            }
        } finally {
            close();
        }
    }

    public void deleteJobs(int custId) {
        // Removes the customer's job rows. Fare and calendar rows keyed by jod_id are not touched
        // here.
        open();
        try {
            if (database != null) {
                database.delete("job", "cust_id = " + String.valueOf(custId), null);
            }
        } finally {
            close();
        }
    }

    public void deleteProfile(int custId) {
        // Removes only the profile row. Payments and jobs for the same customer remain until
        // deletePayments and deleteJobs run.
        open();
        try {
            if (database != null) {
                database.delete("profile", "cust_id = " + String.valueOf(custId), null);
            }
        } finally {
            close();
        }
    }

    public Ws_Profile getFirstAvailableProfile() {
        // There is no ORDER BY, so the first profile is whichever row SQLite returns first. The
        // result is null when the table is empty.
        open();
        Ws_Profile res = null;
        Cursor cursor = null;
        try {
            if(database != null) {
                cursor = database.query("profile", AppDb.ProfileTbl.TABLE_COLUMNS,
                        null, null, null, null, null);
                cursor.moveToFirst();
                if(!cursor.isAfterLast()) {
                    res = cursor2Profile(cursor);
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
            close();
        }

        return res;
    }

    public List<Ws_Profile> getAllProfiles() {
        // Returns every stored profile in storage order. cursor2Profile never returns null, so the
        // null check never drops a row.
        List<Ws_Profile> res = new ArrayList<>();
        open();
        Cursor cursor =  null;
        try {
            if(database != null) {
                cursor = database.query("profile", AppDb.ProfileTbl.TABLE_COLUMNS, null, null, null, null, null);
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {

                    Ws_Profile prof = cursor2Profile(cursor);
                    if(prof != null)
                        res.add(prof);
                    cursor.moveToNext();
                }
            }
        } finally {
            if(cursor != null)
                cursor.close();
            close();
        }
        return res;
    }

    //region Languages
    public List<Ws_Language> getLanguageList() {
        // Returns every stored language row in storage order, including each one's translation
        // version.
        List<Ws_Language> res = new ArrayList<>();
        open();

        Cursor cursor = null;
        try {
            if(database != null) {
                cursor = database.query("language_list", AppDb.LanguageListTbl.TABLE_COLUMNS, null, null, null, null, null);
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    Ws_Language lang = cursor2WsLanguage(cursor);
                    if(lang != null)
                        res.add(lang);
                    cursor.moveToNext();
                }
            }
        } finally {
            if(cursor != null)
                cursor.close();
            close();
        }
        return res;
    }

    private Ws_Language cursor2WsLanguage(Cursor cursor) {
        // Reads code and lng_name as stored. A NULL translation_version becomes 0.
        Ws_Language language = null;
        if(cursor != null) {
            language = new Ws_Language();
            language.setCode(cursor.getString(cursor.getColumnIndex("code")));
            language.setName(cursor.getString(cursor.getColumnIndex("lng_name")));
            language.setVersion(cursor.isNull(cursor.getColumnIndex("translation_version")) ? 0 : cursor.getInt(cursor.getColumnIndex("translation_version")));
        }
        return language;
    }

    public List<Ws_Translation> getTranslations() {
        // Returns the phrases of every language together. Callers filter by language code
        // themselves.
        List<Ws_Translation> res = new ArrayList<>();
        open();
        Cursor cursor = null;
        try {
            if(database != null) {
                cursor = database.query("translations", AppDb.TranslationsTbl.TABLE_COLUMNS, null, null, null, null, null);
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    Ws_Translation tr = cursor2WsTranslation(cursor);
                    if(tr != null)
                        res.add(tr);
                    cursor.moveToNext();
                }
            }
        } finally {
            if(cursor!= null)
                cursor.close();
            close();
        }
        return res;
    }

    private Ws_Translation cursor2WsTranslation(Cursor cursor) {
        Ws_Translation translation = null;
        if(cursor != null) {
            // Reads code, en_phrase and tr_phrase as stored. param_req_ind becomes the formatted
            // flag through str2boolean.
            translation  = new Ws_Translation();
            translation.setLanguageCode(cursor.getString(cursor.getColumnIndex("code")));
            translation.setPhrase(cursor.getString(cursor.getColumnIndex("en_phrase")));
            translation.setTranslated(cursor.getString(cursor.getColumnIndex("tr_phrase")));
            translation.setFormatted(str2boolean(cursor, "param_req_ind"));
        }
        return translation;
    }

    private boolean str2boolean(Cursor cursor, String columnName) {
        // Unlike the other Y/N readers in this class, this one also accepts a lowercase 'y'. NULL
        // or a null cursor gives false.
        return (cursor != null && !cursor.isNull(cursor.getColumnIndex(columnName)) && "Y".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(columnName))));
    }

    /**
     * Stores a language and replaces all of its phrases. It does nothing when lang, its code or
     * the list is null, or when the code is empty.
     */
    public void updateTranslation(Ws_Language lang,List<Ws_Translation> translationList){
        if(lang != null && lang.getCode() != null && !lang.getCode().isEmpty() && translationList != null){
            open();
            try{
                if(database != null){
                    // A row comes back only when the stored version is lower than lang's version.
                    // That row gets the new name and version; otherwise an insert carrying the
                    // code is attempted.
                    Cursor cursor =
                            database.query("language_list",
                                    AppDb.LanguageListTbl.TABLE_COLUMNS,
                                    "code = ? and translation_version < " + String.valueOf(lang.getVersion()),
                                    new String[]{lang.getCode()}, null, null, null);
                    ContentValues cv = new ContentValues();
                    cv.put("lng_name", lang.getName());
                    cv.put("translation_version", lang.getVersion());

                    cursor.moveToFirst();
                    if(!cursor.isAfterLast()){
                        database.update("language_list",
                                cv,
                                "code = ?",
                                new String[] {lang.getCode()});
                    } else {
                        cv.put("code", lang.getCode());
                        database.insert("language_list", null, cv);
                    }
                    cursor.close();
                    // All old phrases for the code are deleted before the new ones are inserted,
                    // so a phrase left out of the list disappears.
                    database.delete("translations", "code = ?",
                            new String[]{lang.getCode()});

                    int size = translationList.size();
                    for(int i = 0; i < size; i++) {
                        Ws_Translation tr = translationList.get(i);
                        // Only entries tagged with this language's code are stored. Null entries
                        // and entries for other codes are skipped.
                        if(tr != null && lang.getCode().equals(tr.getLanguageCode())) {
                            cv = new ContentValues();
                            cv.put("code", tr.getLanguageCode());
                            cv.put("en_phrase", tr.getPhrase());
                            cv.put("tr_phrase", tr.getTranslated());
                            // The formatted flag is written as 'Y'/'N' and read back by
                            // str2boolean.
                            cv.put("param_req_ind", tr.getFormatted() ? "Y" : "N");
                            database.insert("translations", null, cv);
                        }
                    }
                }
            } finally {
                close();
            }
        }
    }

    public void removeTranslation(String lngCode) {
        // Removes the phrases and then the language row. A null code does nothing.
        if(lngCode != null) {
            open();
            try {
                if (database != null) {
                    database.delete("translations", "code = ?",
                            new String[]{lngCode});
                    database.delete("language_list", "code = ?",
                            new String[]{lngCode});
                }
            } finally {
                close();
            }
        }
    }
    //endregion Languages


    //region Account Verify Cache
    public void updateAccountVerifyCacheRecord(String accountId, String email, int custId) {
        // Upsert keyed on the account id and email pair, storing cust_id. It is ignored unless
        // both strings are non-null and custId is positive.
        if(accountId != null && email != null && custId > 0) {
            open();
            try {
                if (database != null) {
                    ContentValues cv = new ContentValues();
                    cv.put("cust_id", custId);
                    int rowsUpdated = database.update("account_email_verification_cache", cv,
                            "account_id = ? and email = ?",
                            new String[]{accountId, email});
                    if (rowsUpdated == 0) {
                        cv.put("account_id", accountId);
                        cv.put("email", email);
                        database.insert("account_email_verification_cache", null, cv);
                    }
                }
            } finally {
                close();
            }
        }
    }

    public void deleteAccountVerifyCache(String accountId, String email) {
        // Removes the cache row for the pair. A null account id or email does nothing.
        if(accountId != null && email != null) {
            open();
            try {
                if (database != null)
                    database.delete("account_email_verification_cache", "account_id = ? and email = ?",
                            new String[]{accountId, email});
            } finally {
                close();
            }
        }
    }

    public int getCustIdFromAccountVerifyCache(String accountId, String email) {
        // Returns -1 when either argument is null, when no row matches, or when the database is
        // unavailable. Otherwise it returns the first matching row's cust_id.
        int res = -1;
        if(accountId != null && email != null) {
            open();
            Cursor cursor = null;
            try {
                if (database != null) {
                    cursor = database.query("account_email_verification_cache",
                            new String[]{"cust_id"},
                            "account_id = ? and email = ?",
                            new String[]{accountId, email}, null, null, null);
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast()) {
                        res = cursor.getInt(cursor.getColumnIndex("cust_id"));
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
                close();
            }
        }
        return res;
    }
    //endregion Account Verify Cache

    //region MiscCharge Override
    public void cleanUpMiscChargeOverride() {
        // Empties the override table for every car class at once.
        open();
        try {
            if(database != null) {
                database.delete("misc_charge_amount_override", null, null);
            }
        } finally {
            close();
        }
    }

    public void addMiscChargeOverride(String carClassId, Ws_MiscChargeLkupItem mcItem) {
        // Plain insert with no update path. Existing override rows are removed only by
        // cleanUpMiscChargeOverride.
        open();
        try {
            if (database != null){
                ContentValues cv = new ContentValues();
                cv.put("car_class_id", carClassId);
                cv.put("code", mcItem.getCode());
                cv.put("max_ovrd", mcItem.getMax());
                cv.put("min_ovrd", mcItem.getMin());
                cv.put("step_ovrd", mcItem.getStep());
                database.insert("misc_charge_amount_override", null, cv);
            }
        } finally {
            close();
        }
    }

    public Map<String, Ws_MiscChargeLkupItem> getMiscChargeOverride(String carClassId) {
        // Maps code to an item that carries only override bounds: the name is empty and the type
        // is 'INT'. min, max and step are set only where the column is not NULL. If two rows share
        // a code, the later row's item replaces the earlier one in the map.
        Map<String, Ws_MiscChargeLkupItem> res = new HashMap<>();
        open();
        try {
            if(database != null) {
                Cursor cursor = database.query("misc_charge_amount_override", AppDb.MiscChargeAmountOvrdTbl.TABLE_COLUMNS,
                        "car_class_id = ?", new String[]{carClassId}, null, null, null);
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    String code = cursor.getString(cursor.getColumnIndex("code"));
                    Ws_MiscChargeLkupItem item = new Ws_MiscChargeLkupItem(code, "", "INT");
                    int currentColumnIndex = cursor.getColumnIndex("min_ovrd");
                    if(!cursor.isNull(currentColumnIndex))
                        item.setMin(cursor.getInt(currentColumnIndex));
                    currentColumnIndex = cursor.getColumnIndex("max_ovrd");
                    if(!cursor.isNull(currentColumnIndex))
                        item.setMax(cursor.getInt(currentColumnIndex));
                    currentColumnIndex = cursor.getColumnIndex("step_ovrd");
                    if(!cursor.isNull(currentColumnIndex)) {
                        item.setStep(cursor.getInt(currentColumnIndex));
                    }
                    res.put(code, item);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } finally {
            close();
        }
        return res;
    }
    //endregion MiscCharge Override

    //region airport info
    public void updateOrCreateAirportInfo(Ws_AirportInfo info){
        // Upsert keyed on airport_cd. It chooses between insert and update by counting matching
        // rows first rather than by the update result. The whole object is stored as JSON next to
        // its code.
        open();
        try{
            if(database != null){
                ContentValues cv = new ContentValues();
                cv.put("airport_cd", info.getCode());
                cv.put("airport_info_json", GsonUtils.toGsonString(info));

                Cursor cursor = database.query("airport_info",
                        AppDb.AirportInfoTbl.TABLE_COLUMNS,
                        "airport_cd = ?",
                        new String[] {info.getCode()}, null, null, null
                        );
                if(cursor.getCount() == 0){
                    database.insert("airport_info", null, cv);
                } else {
                    database.update("airport_info", cv, "airport_cd = ?", new String[] {info.getCode()});
                }
                cursor.close();
            }
        } finally {
            close();
        }
    }


    public Ws_AirportInfo getAirportInfo(String airportCd){

        // Parses the first row with non-null JSON back into Ws_AirportInfo. The result is null
        // when the code is unknown or the database is unavailable.
        Ws_AirportInfo res = null;
        open();
        try{
            if(database != null){
                Cursor cursor = database.query("airport_info", AppDb.AirportInfoTbl.TABLE_COLUMNS,
                        "airport_cd = ?",
                        new String[]{airportCd},
                        null, null, null);

                cursor.moveToFirst();
                while(!cursor.isAfterLast()){
                    if(!cursor.isNull(cursor.getColumnIndex("airport_info_json"))){
                        res = GsonUtils.fromJson(cursor.getString(cursor.getColumnIndex("airport_info_json")),Ws_AirportInfo.class);
                        break;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } finally {
            close();
        }

        return res;
    }
    //endregion airport info

}
