/*
 * Asks the JSON-RPC server, through method GetActiveJob, for the active job of a customer on a
 * device, and hands the parsed Ws_GetActiveJobResult to the launcher listener. The device and
 * customer ids are serialized with Gson into a Ws_ParamCustDevice and sent as the "params" string.
 * A reply that carries a non-empty error, or has no data at all, counts as success with a null
 * result, so a null result covers both cases. Only a parse failure or a transport error is
 * reported through onFail.
 */
package com.sellarel.jlimomapprototype.activity.launcher.tasks;

import android.content.Context;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcClient;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcException;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcJavaClient;
import com.sellarel.ws.obj.job.Ws_GetActiveJobResult;
import com.sellarel.ws.obj.param.Ws_ParamCustDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class GetActiveJob extends LauncherTask {

    private static final String TAG = GetActiveJob.class.getCanonicalName();

    private int custId;
    private String deviceId;

    public GetActiveJob(Context context, String deviceId, int custId) {
        super(context);
        this.deviceId = deviceId;
        this.custId = custId;
    }

    @Override
    public void execute() {
        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        JSONObject args = new JSONObject();
        Ws_ParamCustDevice device = new Ws_ParamCustDevice(deviceId, custId);
        try {
            // If building the arguments throws, the exception is only printed, and the call still
            // goes out without "params".
            args.put("params", GsonUtils.toJson(device));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        client.call("GetActiveJob", args, new JsonRpcClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    try {
                        Ws_GetActiveJobResult obj = GsonUtils.fromJson(data.toString(), Ws_GetActiveJobResult.class);
                        // An empty error string is treated the same as no error.
                        if (obj.getError() != null && !obj.getError().equals("")) {
                            Logger.print(TAG, obj.getError());
                            getLauncherTaskListener().onSuccess(null);
                        } else {
                            getLauncherTaskListener().onSuccess(obj);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        getLauncherTaskListener().onFail("Invalid server response");
                    }
                } else {
                    getLauncherTaskListener().onSuccess(null);
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                // Network or RPC failures fail the step with a fixed message; the exception text
                // is only logged.
                Logger.print(TAG, "error " + caught.getMessage());
                getLauncherTaskListener().onFail("Server unavailable");
            }
        });
    }
}
