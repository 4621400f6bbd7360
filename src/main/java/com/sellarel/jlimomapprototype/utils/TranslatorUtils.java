/*
 * Wraps three remote JSON-RPC methods behind callback helpers. Each helper builds a
 * JsonRpcJavaClient from Config's auth token and servlet URL and calls a named method. The two
 * query helpers decode the reply with GsonUtils. A non-empty error field, a null payload or any
 * exception during decoding is sent to the caller's onError. getLanguageList supplies the
 * Ws_Language objects whose codes getTranslations requests and uses as map keys. sendFeedback
 * ignores the reply.
 */
package com.sellarel.jlimomapprototype.utils;

import android.content.Context;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcClient;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcException;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcJavaClient;
import com.sellarel.ws.obj.Ws_Language;
import com.sellarel.ws.obj.Ws_LanguageList;
import com.sellarel.ws.obj.Ws_Translation;
import com.sellarel.ws.obj.Ws_Translations;
import com.sellarel.ws.obj.param.Ws_LanguageFeedbackParam;
import com.sellarel.ws.obj.param.Ws_ParamTranslation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TranslatorUtils {

    private TranslatorUtils() {
    }

    /**
     * Translations arrive keyed by the requested Ws_Language objects. onError receives a server
     * error text, an exception message or a fixed message.
     */
    public interface GetTranslationsCallback {
        void onSuccess(Map<Ws_Language, List<Ws_Translation>> translations);

        void onError(String message);
    }

    public interface GetLanguageListCallback {
        void onSuccess(List<Ws_Language> languages);

        void onError(String message);
    }

    public static void getLanguageList(final Context context, final GetLanguageListCallback callback) {
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        final JSONObject params = new JSONObject();
        // LanguageList takes no arguments, so an empty params object is sent.
        client.call("LanguageList", params, new JsonRpcClient.Callback() {

            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    try {
                        Ws_LanguageList res = GsonUtils.fromJson(data.toString(), Ws_LanguageList.class);
                        // A null or empty error field counts as success; any other value is passed
                        // on as the error message.
                        if (res.getError() != null && !"".equals(res.getError())) {
                            callback.onError(res.getError());
                        } else {
                            callback.onSuccess(res.getLanguages());
                        }
                    } catch (Exception e) {
                        // This also catches exceptions thrown inside callback.onSuccess, so
                        // onError can follow an onSuccess call.
                        callback.onError(e.getMessage());
                    }
                } else {
                    callback.onError("Unknown error - data is null");
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                callback.onError(caught.getMessage());

            }
        });

    }

    /**
     * lngList must not be null: the loop below dereferences it outside the JSONException handler.
     * That failure would reach the caller as a thrown exception instead of through onError.
     */
    public static void getTranslations(final Context context, final List<Ws_Language> lngList, final GetTranslationsCallback callback) {
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try {
            final Ws_ParamTranslation param = new Ws_ParamTranslation();
            List<String> lngStrList = new ArrayList<>();
            for (Ws_Language lng : lngList) {
                lngStrList.add(lng.getCode());
            }
            param.setLanguages(lngStrList);
            final JSONObject params = new JSONObject();
            // The parameter object is sent as a Gson JSON string under the key params, not as a
            // nested JSON object.
            params.put("params", GsonUtils.toJson(param));
            client.call("GetTranslations", params, new JsonRpcClient.Callback() {

                @Override
                public void onSuccess(Object data) {
                    if (data != null) {
                        try {
                            Ws_Translations res = GsonUtils.fromJson(data.toString(), Ws_Translations.class);
                            if (res.getError() != null && !"".equals(res.getError())) {
                                callback.onError(res.getError());
                            } else if (res.getLanguageTranslations() == null) {
                                callback.onError("Unknown error - data is null");
                            } else {
                                Map<Ws_Language, List<Ws_Translation>> resMap = new HashMap<>();
                                // The reply is keyed by code string. Each entry is re-keyed to the
                                // first requested Ws_Language with that code, and codes matching
                                // no requested language are dropped. For example, requesting DE
                                // and FR with a reply holding DE and ES gives a one-entry map for
                                // DE.
                                for (Map.Entry<String, List<Ws_Translation>> entry : res.getLanguageTranslations().entrySet()) {
                                    for (int i = 0; i < lngList.size(); i++) {
                                        if (lngList.get(i).getCode().equals(entry.getKey())) {
                                            resMap.put(lngList.get(i), entry.getValue());
                                            break;
                                        }
                                    }
                                }
                                callback.onSuccess(resMap);
                            }
                        } catch (Exception e) {
                            callback.onError(e.getMessage());
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    callback.onError(caught.getMessage());

                }
            });
        } catch (JSONException e) {
            // Only building params can throw here, so the request is never sent and the caller is
            // told through onError.
            callback.onError(e.getMessage());
            e.printStackTrace();
        }
    }


    public static void sendFeedback(final Context context, String lngCode, String phrase) {
        // No feedback is sent for English or for an empty phrase
        if (lngCode == null || "EN".equals(lngCode)) {
            return;
        }
        if (phrase == null || phrase.isEmpty()) {
            return;
        }
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try {
            final JSONObject params = new JSONObject();
            final Ws_LanguageFeedbackParam param = new Ws_LanguageFeedbackParam(lngCode, phrase);
            param.setCode(lngCode);
            param.setPhrase(phrase);
            params.put("params", GsonUtils.toJson(param));
            // Both replies are ignored, so the caller gets no confirmation either way; only
            // exceptions raised while building or starting the call are printed.
            client.call("SendLanguageFeedback", params, new JsonRpcClient.Callback() {

                @Override
                public void onSuccess(Object data) {
                }

                @Override
                public void onError(JsonRpcException caught) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
