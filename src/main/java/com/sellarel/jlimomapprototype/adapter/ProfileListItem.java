package com.sellarel.jlimomapprototype.adapter;

/**
 * A row of the profile list in the navigation drawer. custId -1 is the "add new profile" row.
 */
public class ProfileListItem {

    private final int custId;
    private final String name;

    public ProfileListItem(int custId, String name) {
        this.custId = custId;
        this.name = name;
    }

    public int getCustId() {
        return custId;
    }

    /**
     * The row text.
     */
    @Override
    public String toString() {
        return name;
    }
}
