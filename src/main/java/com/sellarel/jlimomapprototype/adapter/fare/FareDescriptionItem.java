package com.sellarel.jlimomapprototype.adapter.fare;

/**
 * One line of the fare breakdown: what it is and its value.
 */
public class FareDescriptionItem {

    /**
     * How the value is shown.
     */
    public enum Type {
        MONEY
    }

    private final Type type;
    private final String fareDesc;
    private final double value;

    public FareDescriptionItem(Type type, String fareDesc, double value) {
        this.type = type;
        this.fareDesc = fareDesc;
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public String getFareDesc() {
        return fareDesc;
    }

    public double getValue() {
        return value;
    }
}
