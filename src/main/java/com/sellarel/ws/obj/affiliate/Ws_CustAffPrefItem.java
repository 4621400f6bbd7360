package com.sellarel.ws.obj.affiliate;

/**
 * An affiliate company and whether the customer accepts its cars.
 */
public class Ws_CustAffPrefItem {

    private Affiliate affiliate;
    private boolean checked;

    public Affiliate getAffiliate() {
        return affiliate;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * An affiliate: its company id, system company and name.
     */
    public static class Affiliate {

        private String affCompId;
        private String affSysComp;
        private String affName;

        public String getAffCompId() {
            return affCompId;
        }

        public String getAffSysComp() {
            return affSysComp;
        }

        public String getAffName() {
            return affName;
        }
    }
}
