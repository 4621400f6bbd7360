package com.sellarel.ws.obj;

/**
 * Result of GetDriverPic: the driver's picture, Base64 encoded.
 */
public class Ws_DriverPicture extends Ws_Base {

    private String iconData64;

    public String getIconData64() {
        return iconData64;
    }
}
