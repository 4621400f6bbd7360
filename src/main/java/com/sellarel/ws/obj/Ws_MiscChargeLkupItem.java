package com.sellarel.ws.obj;

/**
 * A kind of extra charge the customer can ask for (for example a child seat): its code, name,
 * type ("INT" for a count, "BOOL" for yes/no), the allowed range and step, icon and texts.
 */
public class Ws_MiscChargeLkupItem {

    private String code;
    private String description;
    private String icon;
    private int max;
    private int min;
    private String name;
    private int step;
    private String type;
    private String valueDescription;

    /**
     * A new item has a step of 1; min and max start at 0.
     */
    public Ws_MiscChargeLkupItem(String code, String name, String type) {
        this.code = code;
        this.name = name;
        this.type = type;
        this.step = 1;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public String getName() {
        return name;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public String getType() {
        return type;
    }

    public String getValueDescription() {
        return valueDescription;
    }

    public void setValueDescription(String valueDescription) {
        this.valueDescription = valueDescription;
    }
}
