package com.sellarel.jlimomapprototype.utils.jsonrpc;

/**
 * A failed JSON-RPC call. The message is the server's error message for a JSON-RPC error, or a
 * description of the transport failure.
 */
public class JsonRpcException extends Exception {

    public JsonRpcException(String message) {
        super(message);
    }

    public JsonRpcException(String message, Throwable cause) {
        super(message, cause);
    }
}
