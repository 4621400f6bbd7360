package com.sellarel.ws.obj.geo;

import java.util.List;

/**
 * One route: its encoded polylines (precision 1e5).
 */
public class Ws_GoogleDirs {

    private List<String> routeEncoded;

    public List<String> getRouteEncoded() {
        return routeEncoded;
    }
}
