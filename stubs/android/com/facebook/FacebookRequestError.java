/*
 * Stand-in for the Facebook Android SDK 4.x (com.facebook.FacebookRequestError): why a
 * GraphRequest failed.
 */
package com.facebook;

public final class FacebookRequestError {

    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "FacebookRequestError: " + errorMessage;
    }
}
