package com.sellarel.ws.obj;

/**
 * A language the app can be shown in: its code, name and translation version.
 */
public class Ws_Language {

    private String code;
    private String name;
    private int version;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
