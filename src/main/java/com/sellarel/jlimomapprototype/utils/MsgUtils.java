/*
 * Sends a text message to a driver through the server's "SendMsgToDriver" JSON-RPC method and
 * reports the outcome through SendMessageToDriverCallback. The arguments are packed into
 * Ws_SendMsgToDriverParam and serialized with GsonUtils under "params", and the reply is parsed as
 * Ws_Base. A non-empty error field, a null reply or a transport exception ends in onError;
 * anything else ends in onSuccess.
 */
package com.sellarel.jlimomapprototype.utils;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.activity.reservation.JobMapActivity;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcClient;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcException;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcJavaClient;
import com.sellarel.ws.obj.Ws_Base;
import com.sellarel.ws.obj.param.Ws_SendMsgToDriverParam;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgUtils {
    public static interface SendMessageToDriverCallback {

        public void onSuccess();

        public void onError(String msg);
    }

    public static void sendMessageToDriver(final String deviceId, final int jobId, final int custId, final String compId, final int affBlngId, final String carId, final String msg, final SendMessageToDriverCallback callback) {
        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());

        JSONObject args = new JSONObject();
        Ws_SendMsgToDriverParam param = new Ws_SendMsgToDriverParam(deviceId, jobId, custId, compId, affBlngId, carId, msg);
        // If building the arguments fails, only a stack trace is printed and the call still goes
        // out without "params".
        try {
            args.put("params", GsonUtils.toJson(param));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.call("SendMsgToDriver", args, new JsonRpcClient.Callback() {
            @Override
            public void onSuccess(Object data) {

                if (data != null) {
                    Ws_Base res = GsonUtils.fromJson(data.toString(), Ws_Base.class);

                    if (((res.getError() != null) && (!"".equals(res.getError())))) {
                        callback.onError(res.getError());
                    } else {
                        callback.onSuccess();
                    }
                } else {
                    callback.onError("Unknown error - data is null");
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                // Transport failures are logged under JobMapActivity's tag before being passed on.
                Logger.print(JobMapActivity.TAG, "error " + caught.getMessage());
                callback.onError(caught.getMessage());
            }
        });
    }
}
