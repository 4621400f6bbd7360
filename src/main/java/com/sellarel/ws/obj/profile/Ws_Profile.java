/*
 * Mutable data holder for one customer profile. The three constructors set only the id, or the id
 * plus username, email, phone and names. Everything else keeps its Java default (null, 0, 0.0 or
 * false) until a setter runs. Most fields have a getter and a setter, but emailVerified and
 * phoneNumIsAlreadyActivated have only getters. Those two change only when a profile is read in
 * from JSON, as GsonUtils.fromJson does with the SaveProfile result in AppRun.
 */
package com.sellarel.ws.obj.profile;

import com.sellarel.ws.obj.Ws_Base;

/**
 * A customer profile: the customer id (0 or less for none yet), names, phone, email, sign-in
 * names (username, Facebook and Google ids), the company account link, the default gratuity (a
 * fraction, 0.15 for 15%) and the state flags.
 */
public class Ws_Profile extends Ws_Base {

    private String compId;
    /**
     * A new customer is sent with 0, as AppRun.customer does. The id to keep is the one in the
     * profile the server returns.
     */
    private int custId;
    /**
     * A 20% default tip is held as 0.2, not 20; the field defaults to 0.0.
     */
    private double defaultGratuityPct;
    private String email;
    /**
     * Boxed, so it is null when never set; unboxing getEmailVerified() into a boolean then throws
     * NullPointerException.
     */
    private Boolean emailVerified;
    private String facebookUID;
    private String googleUID;
    private String nameFirst;
    private String nameLast;
    private String phoneNumber;
    private String username;
    private boolean acctEmployee;
    private boolean active;
    private boolean chargeAgree;
    private boolean hasAlephProfile;
    private boolean phoneNumberActive;
    private boolean phoneNumIsAlreadyActivated;

    /**
     * Leaves custId at 0 and every other field at its default.
     */
    public Ws_Profile() {
    }

    /**
     * Only custId is set; names, contacts, sign-in ids and flags stay null or false.
     */
    public Ws_Profile(int custId) {
        this.custId = custId;
    }

    /**
     * Leaves compId, the Facebook and Google ids, the gratuity and all flags at their defaults.
     * AppRun.customer calls it with id 0 and a null username.
     */
    public Ws_Profile(int custId, String username, String email, String phoneNumber, String nameFirst, String nameLast) {
        this.custId = custId;
        this.username = username;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.nameFirst = nameFirst;
        this.nameLast = nameLast;
    }

    public String getCompId() {
        return compId;
    }

    public void setCompId(String compId) {
        this.compId = compId;
    }

    public int getCustId() {
        return custId;
    }

    public void setCustId(int custId) {
        this.custId = custId;
    }

    public double getDefaultGratuityPct() {
        return defaultGratuityPct;
    }

    public void setDefaultGratuityPct(double defaultGratuityPct) {
        this.defaultGratuityPct = defaultGratuityPct;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Boolean getEmailVerified() {
        return emailVerified;
    }

    public String getFacebookUID() {
        return facebookUID;
    }

    public void setFacebookUID(String facebookUID) {
        this.facebookUID = facebookUID;
    }

    public String getGoogleUID() {
        return googleUID;
    }

    public void setGoogleUID(String googleUID) {
        this.googleUID = googleUID;
    }

    public String getNameFirst() {
        return nameFirst;
    }

    public void setNameFirst(String nameFirst) {
        this.nameFirst = nameFirst;
    }

    public String getNameLast() {
        return nameLast;
    }

    public void setNameLast(String nameLast) {
        this.nameLast = nameLast;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isAcctEmployee() {
        return acctEmployee;
    }

    public void setAcctEmployee(boolean acctEmployee) {
        this.acctEmployee = acctEmployee;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isChargeAgree() {
        return chargeAgree;
    }

    public void setChargeAgree(boolean chargeAgree) {
        this.chargeAgree = chargeAgree;
    }

    public boolean isHasAlephProfile() {
        return hasAlephProfile;
    }

    public void setHasAlephProfile(boolean hasAlephProfile) {
        this.hasAlephProfile = hasAlephProfile;
    }

    public boolean isPhoneNumberActive() {
        return phoneNumberActive;
    }

    public void setPhoneNumberActive(boolean phoneNumberActive) {
        this.phoneNumberActive = phoneNumberActive;
    }

    public boolean isPhoneNumIsAlreadyActivated() {
        return phoneNumIsAlreadyActivated;
    }
}
