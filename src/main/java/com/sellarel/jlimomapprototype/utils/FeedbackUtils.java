/*
 * Sends a customer's feedback to the server and fetches that customer's feedback list over
 * JSON-RPC. Each call builds a fresh client from Config's auth token and servlet URL and puts the
 * Gson-serialized parameter object under "params". The reply is parsed with Gson into the matching
 * Ws type and passed to the caller's callback. A non-empty error field in the reply goes to
 * onError even when the transport succeeded.
 */
package com.sellarel.jlimomapprototype.utils;

import android.content.Context;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcClient;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcException;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcJavaClient;
import com.sellarel.ws.obj.Ws_MobileFeedback;
import com.sellarel.ws.obj.Ws_MobileFeedbackList;
import com.sellarel.ws.obj.param.Ws_MobileFeedbackParam;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackUtils {
    public static final String TAG = FeedbackUtils.class.getCanonicalName();

    /**
     * Receives the result of saveMobileFeedback; exactly one of the two methods runs per call.
     */
    public interface MobileFeedbackCallback{
        void onError(String errorMsg);
        void onSuccess(Ws_MobileFeedback mobileFeedback);
    }

    /**
     * Receives the result of getMobileFeedbackByCustId, in the same way as MobileFeedbackCallback.
     */
    public interface MobileFeedbackListCallback{
        void onError(String errorMsg);
        void onSuccess(Ws_MobileFeedbackList mobileFeedbackList);
    }


    /**
     * onError is called when the reply is null or its error field is non-empty, when parsing
     * throws, or when the transport fails.
     */
    public static void saveMobileFeedback(Context context, int custId, String feedback, String type,
                                          final MobileFeedbackCallback callback) throws JSONException {
        // The token and URL are read at call time, so changes in Config apply to the next request.
        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        JSONObject jsonObject = new JSONObject();
        // The JSONException in the signature can only come from this put, before any request is
        // sent.
        jsonObject.put("params", GsonUtils.toJson(new Ws_MobileFeedbackParam(custId, feedback, type)));
        client.call("SaveMobileFeedback", jsonObject, new JsonRpcClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null){
                    try{
                        // The reply is turned back into text and parsed again, so its shape must
                        // match Ws_MobileFeedback's fields.
                        Ws_MobileFeedback obj = GsonUtils.fromJson(data.toString(), Ws_MobileFeedback.class);
                        if (obj.getError() == null || obj.getError().isEmpty() ){
                            callback.onSuccess(obj);
                        } else {
                            callback.onError(obj.getError());
                        }
                    } catch (Exception e){
                        callback.onError(e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    callback.onError("Unknown error - data is null");
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                Logger.print(TAG, "error " + caught.getMessage());
                callback.onError(caught.getMessage());
            }
        });
    }

    /**
     * Reply handling matches saveMobileFeedback, including a null reply going to onError.
     */
    public static void getMobileFeedbackByCustId(Context context, final int custId,
                                          final MobileFeedbackListCallback callback) throws JSONException {
        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        JSONObject jsonObject = new JSONObject();
        // Feedback text and type are left null; the request carries only the customer id.
        jsonObject.put("params", GsonUtils.toJson(new Ws_MobileFeedbackParam(custId, null, null)));
        client.call("GetMobileFeedback", jsonObject, new JsonRpcClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null){
                    try{
                        // A reply that does not fit Ws_MobileFeedbackList throws here and is
                        // reported through onError with the exception message.
                        Ws_MobileFeedbackList obj = GsonUtils.fromJson(data.toString(), Ws_MobileFeedbackList.class);
                        if (obj.getError()==null || obj.getError().isEmpty() ){
                            callback.onSuccess(obj);
                        } else {
                            callback.onError(obj.getError());
                        }
                    } catch (Exception e){
                        callback.onError(e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    callback.onError("Unknown error - data is null");
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                Logger.print(TAG, "error " + caught.getMessage());
                callback.onError(caught.getMessage());
            }
        });
    }

}
