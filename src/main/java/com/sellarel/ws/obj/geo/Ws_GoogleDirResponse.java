package com.sellarel.ws.obj.geo;

import java.util.List;

/**
 * The directions for one request of GetDirs: the routes and the overview polyline (encoded with
 * precision 1e5).
 */
public class Ws_GoogleDirResponse {

    private String overviewPolyline;
    private List<Ws_GoogleDirs> routes;

    public String getOverviewPolyline() {
        return overviewPolyline;
    }

    public List<Ws_GoogleDirs> getRoutes() {
        return routes;
    }
}
