/*
 * Fetches the car class list from the server over JSON-RPC, mirrors it into the local database and
 * then reports to the launcher listener. execute builds the client and an args object holding an
 * empty "params" value, and the callback parses the reply. When the reply has no error text, it
 * syncs car classes first and misc charge lookup items second. For car classes, local ones absent
 * from the server are hidden, and every server class is written along with its "INT" misc charge
 * overrides. Parse or database exceptions are caught and the step still ends in onSuccess(null);
 * only a transport error reaches onFail.
 */
package com.sellarel.jlimomapprototype.activity.launcher.tasks;

import android.content.Context;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.CarClassObj;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcClient;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcException;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcJavaClient;
import com.sellarel.ws.obj.Ws_MiscChargeLkupItem;
import com.sellarel.ws.obj.car.Ws_CarClass;
import com.sellarel.ws.obj.car.Ws_CarClassList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCarClass extends LauncherTask {

    public static final String TAG = UpdateCarClass.class.getCanonicalName();

    public UpdateCarClass(Context context) {
        super(context);
    }

    @Override
    public void execute() {
        // A new client is built on each execute from the auth token and servlet URL currently held
        // in Config.
        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());

        JSONObject args = new JSONObject();
        try {
            // If this put fails, the exception is only printed and the call still goes out with an
            // empty args object.
            args.put("params", "");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        JsonRpcClient.Callback callback = new JsonRpcClient.Callback() {

            @Override
            public void onSuccess(Object data) {
                // A null reply is still treated as success, so the launcher carries on with the
                // local tables unchanged.
                if (data != null) {
                    try {
                        Ws_CarClassList obj = GsonUtils.fromJson(data.toString(), Ws_CarClassList.class);
                        // A null or empty error string means the payload is usable; any other text
                        // skips both syncs, but the success report below still runs.
                        if (obj.getError() == null || obj.getError().equals("")) {

                            List<Ws_CarClass> carClassList = obj.getCarClasses();
                            if (carClassList != null) {
                                // The two lists are synced independently, so a null list leaves
                                // only its own table untouched.
                                updateCarClassDb(carClassList);
                            }

                            if (obj.getMiscChargeLkupItemList() != null) {
                                updateMiscChargeLkupItemDb(obj.getMiscChargeLkupItemList());
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The listener always receives null from this task, so callers learn only that
                    // the step finished, never what changed.
                    getLauncherTaskListener().onSuccess(null);
                } else {
                    getLauncherTaskListener().onSuccess(null);
                }


            }

            @Override
            public void onError(JsonRpcException caught) {
                Logger.print(TAG, "error " + caught.getMessage());
                // Only transport-level errors fail the step; bad or error-flagged payloads do not.
                getLauncherTaskListener().onFail("Can't load car classes");
            }
        };
        client.call("CarClassList", args, callback);
    }

    /**
     * Rows are matched on car class id with a nested loop, costing local count times server count
     * comparisons. Example: local ids A, B, C and server ids B, C, D mark A as no-show, then write
     * B, C and D.
     */
    private void updateCarClassDb(List<Ws_CarClass> carClassList) {
        DbProvider db = new DbProvider(getContext());
        // Runs before the loop below adds overrides for each server class again.
        db.cleanUpMiscChargeOverride();
        List<CarClassObj> dbCarClasses = db.getCarClasses();
        List<CarClassObj> toDelete = new ArrayList<CarClassObj>();

        for (CarClassObj testObj : dbCarClasses) {
            boolean isDeleting = true;
            for (Ws_CarClass obj : carClassList) {
                // equals is called on the server item's id, so each server car class must carry a
                // non-null id or the sync aborts into the catch in execute.
                if (obj.getCarClassId().equals(testObj.getCarClass().getCarClassId())) {
                    isDeleting = false;
                    break;
                }
            }

            if (isDeleting) {
                toDelete.add(testObj);
            }
        }

        // clear up db car class objects which are not present in server list
        for (CarClassObj obj : toDelete) {
            // Missing classes are flagged no-show rather than removed, so their rows stay in the
            // database.
            db.setCarClassNoShow(obj);
        }

        // process what comes from the server
        for (Ws_CarClass carClass : carClassList) {
            // Every server class is written, whether or not it differs from the stored copy.
            db.updateCarClass(new CarClassObj(carClass));

            if (carClass.getMiscChargeList() != null && !carClass.getMiscChargeList().isEmpty()) {
                for (Ws_MiscChargeLkupItem mcItem : carClass.getMiscChargeList()) {
                    // Only items whose type is exactly "INT" become per-class overrides; putting
                    // the literal first means an item with a null type is just skipped.
                    if ("INT".equals(mcItem.getType())) {
                        db.addMiscChargeOverride(carClass.getCarClassId(), mcItem);
                    }
                }
            }
        }
    }

    /**
     * Same pattern as the car class sync, keyed on the item code: local items whose code is absent
     * from the server list are marked inactive, then every server item is written.
     */
    private void updateMiscChargeLkupItemDb(List<Ws_MiscChargeLkupItem> miscChargeLkupItemList) {
        DbProvider db = new DbProvider(getContext());
        List<Ws_MiscChargeLkupItem> dbMiscChargeLkupItems = db.getMiscChargeLkupItems();
        List<Ws_MiscChargeLkupItem> toDelete = new ArrayList<Ws_MiscChargeLkupItem>();

        for (Ws_MiscChargeLkupItem testObj : dbMiscChargeLkupItems) {
            boolean isDeleting = true;
            for (Ws_MiscChargeLkupItem obj : miscChargeLkupItemList) {
                // Each server item's code must be non-null, since equals is called on it.
                if (obj.getCode().equals(testObj.getCode())) {
                    isDeleting = false;
                    break;
                }
            }

            if (isDeleting) {
                toDelete.add(testObj);
            }
        }

        // mark db misc charge items which are not present in server list as not active
        for (Ws_MiscChargeLkupItem obj : toDelete) {
            db.markWs_MiscChargeLkupItem_Is_Not_Active(obj);
        }

        // process what comes from the server
        for (Ws_MiscChargeLkupItem miscChargeLkupItem : miscChargeLkupItemList) {
            db.updateWs_MiscChargeLkupItem(miscChargeLkupItem);
        }
    }


}
