/*
 * Fetches the app's initialization parameters from the JSON-RPC server with method GetInitParam
 * and passes the resulting Ws_InitParam to the launcher listener. The request params are a JSON
 * object serialized to a string, holding the device id when DeviceUtils has one and a fixed
 * appVersion value. Error text in the reply fails the step, while a reply with no data still
 * succeeds with a null result.
 */
package com.sellarel.jlimomapprototype.activity.launcher.tasks;

import android.content.Context;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcClient;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcException;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcJavaClient;
import com.sellarel.ws.obj.Ws_InitParam;

import org.json.JSONException;
import org.json.JSONObject;

public class GetInitParam extends LauncherTask {

    public static final String TAG = GetInitParam.class.getCanonicalName();

    public GetInitParam(Context context) {
        super(context);
    }

    @Override
    public void execute() {
        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        JSONObject args = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            // On a device without a stored id, the deviceId key is left out of params instead of
            // being sent as null.
            if (DeviceUtils.getDeviceId(getContext()) != null) {
                params.put("deviceId", DeviceUtils.getDeviceId(getContext()));
            }
            params.put("appVersion", "1.00");
            args.put("params", params.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        client.call("GetInitParam", args, new JsonRpcClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    try {
                        Ws_InitParam obj = GsonUtils.fromJson(data.toString(), Ws_InitParam.class);
                        // A null or empty error counts as success; any other error text becomes
                        // the onFail message.
                        if (obj.getError() == null || obj.getError().equals("")) {
                            getLauncherTaskListener().onSuccess(obj);
                        } else {
                            getLauncherTaskListener().onFail(obj.getError());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Parse errors pass on the exception's own message, which may be null.
                        getLauncherTaskListener().onFail(e.getMessage());
                    }
                } else {
                    getLauncherTaskListener().onSuccess(null);
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                Logger.print(TAG, "error " + caught.getMessage());
                getLauncherTaskListener().onFail("Can't load car classes");
            }
        });
    }
}
