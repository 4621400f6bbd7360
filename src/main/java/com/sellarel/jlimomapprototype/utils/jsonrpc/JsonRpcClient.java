package com.sellarel.jlimomapprototype.utils.jsonrpc;

import org.json.JSONObject;

/**
 * A JSON-RPC client. Calls are asynchronous: call returns at once and the callback runs later on
 * the main thread.
 */
public interface JsonRpcClient {

    /**
     * Receives the outcome of one call, on the main thread.
     */
    interface Callback {
        /**
         * The "result" member of the answer: a JSONObject, JSONArray, String, Number or Boolean,
         * or null when the server sent no result or a JSON null.
         */
        void onSuccess(Object data);

        /**
         * A transport failure, a non-JSON answer or a JSON-RPC "error" member.
         */
        void onError(JsonRpcException e);
    }

    void call(String method, JSONObject params, Callback callback);
}
