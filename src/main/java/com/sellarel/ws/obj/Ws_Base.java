package com.sellarel.ws.obj;

/**
 * Common part of every server result: the error text (null or empty when the call succeeded) and
 * an optional message the server wants shown to the user.
 */
public class Ws_Base {

    private String error;
    private String serverMessage;

    public String getError() {
        return error;
    }

    public String getServerMessage() {
        return serverMessage;
    }

    public boolean isSuccess() {
        return error == null || error.isEmpty();
    }
}
