package com.sellarel.ws.obj;

/**
 * An extra charge chosen for a job (for example two child seats): the charge code, the count,
 * the titles and, in a price answer, its price.
 */
public class Ws_MiscCharge {

    private String code;
    private int count;
    private String data_type;
    private String icon;
    private Double price;
    private String shortTitle;
    private String title;

    /**
     * Fills this charge from a lookup item: code, title, type and icon, with a count of 0.
     */
    public void Ws_MiscChargeFromWs_MiscChargeLkupItem(Ws_MiscChargeLkupItem item) {
        this.code = item.getCode();
        this.title = item.getName();
        this.shortTitle = item.getName();
        this.data_type = item.getType();
        this.icon = item.getIcon();
        this.count = 0;
    }

    public String getCode() {
        return code;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getData_type() {
        return data_type;
    }

    public void setData_type(String data_type) {
        this.data_type = data_type;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Double getPrice() {
        return price;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public String getTitle() {
        return title;
    }
}
