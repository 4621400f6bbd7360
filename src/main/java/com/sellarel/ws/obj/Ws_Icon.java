package com.sellarel.ws.obj;

/**
 * An icon the app downloads from the server: its name, its version and its path under the
 * server's icon folder.
 */
public class Ws_Icon {

    private String name;
    private int version;
    private String serverPath;

    public Ws_Icon(String name, int version, String serverPath) {
        this.name = name;
        this.version = version;
        this.serverPath = serverPath;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public String getServerPath() {
        return serverPath;
    }
}
