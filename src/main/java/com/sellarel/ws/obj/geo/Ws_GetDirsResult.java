package com.sellarel.ws.obj.geo;

import com.sellarel.ws.obj.Ws_Base;
import java.util.List;

/**
 * Result of GetDirs: one directions response per requested pair of points.
 */
public class Ws_GetDirsResult extends Ws_Base {

    private List<Ws_GoogleDirResponse> responses;

    public List<Ws_GoogleDirResponse> getResponses() {
        return responses;
    }
}
