/*
 * Stand-in for the Facebook Android SDK 4.x (com.facebook.GraphRequest): nothing goes to Facebook.
 * A GET of "/me" answers from the request's AccessToken (the signed-in stand-in account) with a
 * JSON object {id, email, name, first_name, last_name} (first and last name split from the name at
 * the first space; absent values are left out). Any other request, or one without a token, gets an
 * error response. The callback runs on the main looper.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public void executeAsync() {
        final GraphResponse response = answer();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response);
            }
        });
    }

    private GraphResponse answer() {
        if (accessToken == null) {
            return new GraphResponse(null, new FacebookRequestError("no access token"));
        }
        if (httpMethod != HttpMethod.GET || !"/me".equals(graphPath)) {
            return new GraphResponse(null, new FacebookRequestError("the stand-in answers only GET /me"));
        }
        try {
            JSONObject me = new JSONObject();
            me.put("id", accessToken.getUserId());
            me.put("email", accessToken.email);
            me.put("name", accessToken.name);
            if (accessToken.name != null) {
                String name = accessToken.name.trim();
                int space = name.indexOf(' ');
                me.put("first_name", space < 0 ? name : name.substring(0, space));
                me.put("last_name", space < 0 ? null : name.substring(space + 1).trim());
            }
            return new GraphResponse(me, null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
