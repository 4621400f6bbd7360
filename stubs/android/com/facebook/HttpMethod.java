/*
 * Stand-in for the Facebook Android SDK 4.x (com.facebook.HttpMethod): the method of a GraphRequest.
 */
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
