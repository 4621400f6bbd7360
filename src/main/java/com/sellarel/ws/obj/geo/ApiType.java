package com.sellarel.ws.obj.geo;

/**
 * The Google web call an ApiProxy request asks the server to make.
 */
public enum ApiType {
    PLACES_AUTOCOMPLETE
}
