/*
 * Stand-in for the Facebook Android SDK 4.x (com.facebook.AccessToken): the signed-in stand-in
 * account. LoginManager makes it from the login result intent (user id, e-mail, name) and
 * GraphRequest answers "/me" from it. The token string is "stand-in-token:" + user id.
 */
package com.facebook;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String userId;
    final String email;
    final String name;

    public AccessToken(String userId, String email, String name) {
        this.userId = userId;
        this.email = email;
        this.name = name;
    }

    /** The signed-in account, or null when nobody is logged in. */
    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return "stand-in-token:" + userId;
    }

    public String getUserId() {
        return userId;
    }
}
