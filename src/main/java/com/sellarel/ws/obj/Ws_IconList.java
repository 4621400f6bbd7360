package com.sellarel.ws.obj;

import java.util.List;

/**
 * Result of IconList: the icons with their versions.
 */
public class Ws_IconList extends Ws_Base {

    private List<Ws_Icon> iconList;

    public List<Ws_Icon> getIconList() {
        return iconList;
    }
}
