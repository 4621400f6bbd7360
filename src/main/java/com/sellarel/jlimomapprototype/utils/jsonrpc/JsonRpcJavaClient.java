package com.sellarel.jlimomapprototype.utils.jsonrpc;

import android.os.Handler;
import android.os.Looper;

import com.sellarel.jlimomapprototype.utils.IOUtils;
import com.sellarel.jlimomapprototype.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * JSON-RPC 2.0 over HTTP POST. The request body is
 * {"jsonrpc":"2.0","method":M,"params":ARGS,"id":N}, where ARGS is the JSONObject given to call,
 * sent unchanged. The answer is {"result":...} or {"error":{"code":..,"message":..}}.
 * <p>
 * The auth token goes in the {@link #AUTH_TOKEN_HEADER} header and the caller tag in the
 * {@link #SOURCE_HEADER} header; each is left out when null.
 * <p>
 * Calls run on a shared worker pool, or one at a time on a shared serial worker after
 * setSerialExecution(true), so call may be used from any thread. Callbacks are posted to the main
 * Looper.
 */
public class JsonRpcJavaClient implements JsonRpcClient {

    public static final String TAG = JsonRpcJavaClient.class.getCanonicalName();

    public static final String AUTH_TOKEN_HEADER = "X-Auth-Token";
    public static final String SOURCE_HEADER = "X-Source";

    /**
     * [msec]
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 15000;
    /**
     * [msec]
     */
    public static final int DEFAULT_SOCKET_TIMEOUT = 30000;

    private static final int POOL_SIZE = 8;

    private static final AtomicInteger requestId = new AtomicInteger(0);

    private static final ExecutorService parallelExecutor = Executors.newFixedThreadPool(POOL_SIZE, new WorkerFactory("JsonRpc-"));
    /**
     * Shared by every client with serial execution, so such calls run in the order they were made.
     */
    private static final ExecutorService serialExecutor = Executors.newSingleThreadExecutor(new WorkerFactory("JsonRpc-serial-"));

    private final String authToken;
    private final String url;
    private final String source;
    private final int connectionTimeout;
    private final int socketTimeout;
    private volatile boolean serialExecution = false;

    public JsonRpcJavaClient(String authToken, String url) {
        this(authToken, url, null, DEFAULT_CONNECTION_TIMEOUT, DEFAULT_SOCKET_TIMEOUT);
    }

    /**
     * @param source tag of the caller, sent in the {@link #SOURCE_HEADER} header
     */
    public JsonRpcJavaClient(String authToken, String url, String source) {
        this(authToken, url, source, DEFAULT_CONNECTION_TIMEOUT, DEFAULT_SOCKET_TIMEOUT);
    }

    /**
     * @param connectionTimeout [msec]
     * @param socketTimeout     read timeout [msec]
     */
    public JsonRpcJavaClient(String authToken, String url, int connectionTimeout, int socketTimeout) {
        this(authToken, url, null, connectionTimeout, socketTimeout);
    }

    private JsonRpcJavaClient(String authToken, String url, String source, int connectionTimeout, int socketTimeout) {
        this.authToken = authToken;
        this.url = url;
        this.source = source;
        this.connectionTimeout = connectionTimeout;
        this.socketTimeout = socketTimeout;
    }

    /**
     * false (the default) runs calls in parallel; true runs them one after another.
     */
    public void setSerialExecution(boolean serialExecution) {
        this.serialExecution = serialExecution;
    }

    @Override
    public void call(final String method, final JSONObject params, final Callback callback) {
        final int id = requestId.incrementAndGet();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Object result = null;
                JsonRpcException error = null;
                try {
                    result = execute(method, params, id);
                } catch (JsonRpcException e) {
                    error = e;
                }
                Logger.print(TAG, method + " #" + id + (source != null ? " from " + source : "")
                        + (error != null ? " failed: " + error.getMessage() : " done"));
                final Object res = result;
                final JsonRpcException err = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (err != null) {
                            callback.onError(err);
                        } else {
                            callback.onSuccess(res);
                        }
                    }
                });
            }
        };
        (serialExecution ? serialExecutor : parallelExecutor).execute(task);
    }

    /**
     * Runs on a worker thread. Returns the result, or null for a missing or JSON null result.
     */
    private Object execute(String method, JSONObject params, int id) throws JsonRpcException {
        String body;
        try {
            JSONObject request = new JSONObject();
            request.put("jsonrpc", "2.0");
            request.put("method", method);
            request.put("params", params == null ? JSONObject.NULL : params);
            request.put("id", id);
            body = request.toString();
        } catch (JSONException e) {
            throw new JsonRpcException("Can't build request: " + e.getMessage(), e);
        }

        String answer;
        int httpCode;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(socketTimeout);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            if (authToken != null) {
                conn.setRequestProperty(AUTH_TOKEN_HEADER, authToken);
            }
            if (source != null) {
                conn.setRequestProperty(SOURCE_HEADER, source);
            }
            byte[] bytes = body.getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream os = conn.getOutputStream();
            try {
                os.write(bytes);
            } finally {
                os.close();
            }
            httpCode = conn.getResponseCode();
            InputStream is = httpCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            answer = is == null ? "" : IOUtils.toString(is);
        } catch (IOException e) {
            throw new JsonRpcException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        } catch (RuntimeException e) {
            // For example a malformed URL scheme or a missing network permission.
            throw new JsonRpcException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        JSONObject response;
        try {
            response = new JSONObject(answer);
        } catch (JSONException e) {
            if (httpCode != HttpURLConnection.HTTP_OK) {
                throw new JsonRpcException("HTTP error " + httpCode);
            }
            throw new JsonRpcException("Invalid JSON-RPC response: " + e.getMessage(), e);
        }

        Object errorObj = response.opt("error");
        if (errorObj != null && errorObj != JSONObject.NULL) {
            String message;
            if (errorObj instanceof JSONObject) {
                message = ((JSONObject) errorObj).optString("message", errorObj.toString());
            } else {
                message = errorObj.toString();
            }
            throw new JsonRpcException(message);
        }
        if (httpCode != HttpURLConnection.HTTP_OK) {
            throw new JsonRpcException("HTTP error " + httpCode);
        }

        Object result = response.opt("result");
        return result == JSONObject.NULL ? null : result;
    }

    /**
     * Daemon threads, so pending calls never keep the process alive.
     */
    private static class WorkerFactory implements ThreadFactory {
        private final String prefix;
        private final AtomicInteger count = new AtomicInteger(0);

        WorkerFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, prefix + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    }
}
