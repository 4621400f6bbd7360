/*
 * Fetches the payment types from the server over JSON-RPC and passes the parsed Ws_PaymentTypes
 * object to the launcher listener. Null data and server error text end in onSuccess(null), while a
 * parse exception calls onFail with the exception's message. A transport error calls onFail with a
 * fixed text.
 */
package com.sellarel.jlimomapprototype.activity.launcher.tasks;

import android.content.Context;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcClient;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcException;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcJavaClient;
import com.sellarel.ws.obj.payment.Ws_PaymentTypes;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePaymentType extends LauncherTask {

    // private field
    private static final String TAG = UpdatePaymentType.class.getCanonicalName();

    // constructor

    public UpdatePaymentType(Context context) {
        super(context);
    }


    @Override
    public void execute() {
        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());

        JSONObject args = new JSONObject();
        try {
            args.put("params", "");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        JsonRpcClient.Callback callback = new JsonRpcClient.Callback() {

            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    try {
                        Ws_PaymentTypes obj = GsonUtils.fromJson(data.toString(), Ws_PaymentTypes.class);
                        if (obj.getError() == null || obj.getError().equals("")) {
                            // The whole parsed object is the success payload, so the listener must
                            // cast it back to Ws_PaymentTypes.
                            getLauncherTaskListener().onSuccess(obj);
                        } else {
                            Logger.print(TAG, obj.getError());
                            getLauncherTaskListener().onSuccess(null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Unlike the other launcher tasks here, a parse failure stops the step;
                        // the message passed on may be null.
                        getLauncherTaskListener().onFail(e.getMessage());
                    }
                } else {
                    // A null reply counts as success with no payment types.
                    getLauncherTaskListener().onSuccess(null);
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                Logger.print(TAG, "error " + caught.getMessage());
                getLauncherTaskListener().onFail("Server unavailable");
            }

        };
        client.call("PaymentTypes", args, callback);

    }

}
