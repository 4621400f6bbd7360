/*
 * Carries the start-up settings the server returns: counts and limits, time and distance values, a
 * few strings and a long set of on/off switches. Every value is read through its getter, and only
 * disableCallDispatcherFromToolBar also has a setter, so it is the one value the app can change on
 * this object. No code here assigns the other fields, so any that are never filled keep Java's
 * defaults: 0 for numbers, false for switches and null for strings. Whether the call failed is
 * reported separately, by Ws_Base.isSuccess.
 */
package com.sellarel.ws.obj;

/**
 * Result of GetInitParam: the device id, the app version the server wants, and the settings and
 * feature switches of the company the app serves.
 */
public class Ws_InitParam extends Ws_Base {

    /**
     * A distance in miles, held as a double so it can take fractions such as 0.5; it is 0.0 when
     * never filled.
     */
    private double airportCacheMiles;
    /**
     * A delay in whole seconds; multiply it by 1000 before using it where milliseconds are
     * expected, the unit recentCacheDelayMs is already in.
     */
    private int carUpdateDelaySec;
    /**
     * Being an int, this cannot hold a fraction such as 0.15, so it is not in the fraction form
     * Ws_Fare uses for gratuityPercent. If it holds a percent such as 15, it must be divided by
     * 100 before it is compared with or stored in that field.
     */
    private int custMobAppDefaultGratuity;
    private String deviceId;
    private String dispatchPhoneNumber;
    private String googleApiKeyBrowser;
    /**
     * The wanted app version is split between this int major part and the float minor part. A
     * version check must compare the major parts first and look at the minor parts only when the
     * majors are equal; for example, major 3 with minor 1.2 is above major 2 with minor 9.0.
     */
    private int majorAndroidAppVersion;
    /**
     * A limit in whole hours, while Ws_Address.hours is a double, so a check compares a fraction
     * with a whole number; for example, 2.5 hours is over a limit of 2.
     */
    private int maxHoursOnBTH;
    /**
     * This is 0 both when the server sends 0 and when the value was never filled, and this class
     * cannot tell those two cases apart.
     */
    private int maxCarsOnMap;
    /**
     * An upper bound on the number of stops, with the same 0 default.
     */
    private int maxStops;
    /**
     * A float, so a value such as 0.1 is stored only approximately; compare it with a tolerance,
     * or against values read the same way, rather than by exact equality with decimal text.
     */
    private float minorAndroidAppVersion;
    /**
     * Several gratuity values held in one string. Nothing here checks its layout, and it is null
     * when never filled, so parsing needs a guard for null and for bad entries.
     */
    private String mobileApplicationGratuityValues;
    /**
     * Already in milliseconds and held as a long, unlike carUpdateDelaySec, which is in seconds.
     */
    private long recentCacheDelayMs;
    private String regionalGoogleCountryCode;
    /**
     * A count of minutes; it is 0 when never filled.
     */
    private int showCustArrivedBeforeMinutes;
    private String systemCompany;
    private boolean addAccountSimpleLogicEnabled;
    private boolean allowLoginWithAccountAndEmail;
    private boolean allowLoginWithAccountAndPhoneNum;
    private boolean allowLoginWithAcountAndEmployeeId;
    private boolean askCvvOnJobSave;
    private boolean askForAffiliateCars;
    private boolean askPassangersAndLuggageOnNewReservation;
    /**
     * The field name starts with capitals. Bean introspection turns the getter isBTHEnabled into
     * the property name BTHEnabled, which matches the field, so keep both names in step if either
     * is renamed.
     */
    private boolean BTHEnabled;
    private boolean callDriverFromToolbar;
    private boolean checkForExistingJobsBeforeSave;
    private boolean connectedToAleph;
    private boolean corpAccountsEnabled;
    private boolean corporateAccountProfileLogic;
    private boolean custCanSendMsgsToDriver;
    private boolean custMobAppDisableChangeOfGratuityAndUseDefaultValue;
    private boolean custMobAppDisableShowPriceOnSummaryScreen;
    private boolean custMobAppDORequiredForCCFormOfPayment;
    private boolean dial7;
    private boolean disableCallDispatcherFromToolBar;
    /**
     * This follows the same pattern as BTHEnabled: under bean rules the getter isECL maps to the
     * property ECL, because its first two letters are capitals.
     */
    private boolean ECL;
    private boolean emailReq;
    /**
     * enableCashFOP and enableCCFOP are separate switches that both default to false, so a result
     * that fills neither leaves both off.
     */
    private boolean enableCashFOP;
    private boolean enableCCFOP;
    private boolean enableMapMoveDriverOnTheWay;
    private boolean enableMultipleProfiles;
    private boolean enablePhoneNumLogin;
    private boolean forcePassengerAndLuggageSelection;
    private boolean globalApp;
    private boolean legend;
    private boolean matchAddressInJlimo;
    private boolean meetAndGreetEnabled;
    private boolean mirageApp;
    private boolean mobileHideDriverName;
    private boolean mobileShowCarPlate;
    private boolean mobileShowTipQuestion;
    private boolean notShowCCAndCAWhenAccountAdded;
    private boolean overrideCarMarkerIcon;
    private boolean requireDestination;
    private boolean requireProfileForWork;
    private boolean showAllCreditCards;
    private boolean showArrivedGotLuggage;
    private boolean showCallBaseIconOnMainScreen;
    private boolean showCancelCarAssigned;
    private boolean showCancelCarOnLocation;
    private boolean showCancelCurrentJob;
    private boolean showCarNumberInsteadOfBaseInfo;
    private boolean showMapDirectionsOnTripEnabled;
    private boolean showMiscChargesInCarClassList;
    private boolean showMobileAffiliateUsage;
    private boolean showOrderRideBackCurrentJob;
    private boolean showPassengerAndLuggage;
    private boolean showReorderRideOnCurrentJob;
    private boolean showSubTotalOnUnfinishedJob;
    private boolean showTermsAndConditions;
    private boolean showTermsAndConditionsInMobileAppMenu;
    private boolean showVoucherOnSummary;
    private boolean useAlephLogin;
    private boolean useAlephPricing;
    private boolean useEmailAsLogin;
    private boolean useGoogleCalendar;
    private boolean useMiscJobOptions;
    private boolean useOSRMAsDirectionServer;

    public double getAirportCacheMiles() {
        return airportCacheMiles;
    }

    public int getCarUpdateDelaySec() {
        return carUpdateDelaySec;
    }

    public int getCustMobAppDefaultGratuity() {
        return custMobAppDefaultGratuity;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDispatchPhoneNumber() {
        return dispatchPhoneNumber;
    }

    public String getGoogleApiKeyBrowser() {
        return googleApiKeyBrowser;
    }

    public int getMajorAndroidAppVersion() {
        return majorAndroidAppVersion;
    }

    public int getMaxHoursOnBTH() {
        return maxHoursOnBTH;
    }

    public int getMaxCarsOnMap() {
        return maxCarsOnMap;
    }

    public int getMaxStops() {
        return maxStops;
    }

    public float getMinorAndroidAppVersion() {
        return minorAndroidAppVersion;
    }

    public String getMobileApplicationGratuityValues() {
        return mobileApplicationGratuityValues;
    }

    public long getRecentCacheDelayMs() {
        return recentCacheDelayMs;
    }

    public String getRegionalGoogleCountryCode() {
        return regionalGoogleCountryCode;
    }

    public int getShowCustArrivedBeforeMinutes() {
        return showCustArrivedBeforeMinutes;
    }

    public String getSystemCompany() {
        return systemCompany;
    }

    public boolean isAddAccountSimpleLogicEnabled() {
        return addAccountSimpleLogicEnabled;
    }

    public boolean isAllowLoginWithAccountAndEmail() {
        return allowLoginWithAccountAndEmail;
    }

    public boolean isAllowLoginWithAccountAndPhoneNum() {
        return allowLoginWithAccountAndPhoneNum;
    }

    public boolean isAllowLoginWithAcountAndEmployeeId() {
        return allowLoginWithAcountAndEmployeeId;
    }

    public boolean isAskCvvOnJobSave() {
        return askCvvOnJobSave;
    }

    public boolean isAskForAffiliateCars() {
        return askForAffiliateCars;
    }

    public boolean isAskPassangersAndLuggageOnNewReservation() {
        return askPassangersAndLuggageOnNewReservation;
    }

    public boolean isBTHEnabled() {
        return BTHEnabled;
    }

    public boolean isCallDriverFromToolbar() {
        return callDriverFromToolbar;
    }

    public boolean isCheckForExistingJobsBeforeSave() {
        return checkForExistingJobsBeforeSave;
    }

    public boolean isConnectedToAleph() {
        return connectedToAleph;
    }

    public boolean isCorpAccountsEnabled() {
        return corpAccountsEnabled;
    }

    public boolean isCorporateAccountProfileLogic() {
        return corporateAccountProfileLogic;
    }

    public boolean isCustCanSendMsgsToDriver() {
        return custCanSendMsgsToDriver;
    }

    public boolean isCustMobAppDisableChangeOfGratuityAndUseDefaultValue() {
        return custMobAppDisableChangeOfGratuityAndUseDefaultValue;
    }

    public boolean isCustMobAppDisableShowPriceOnSummaryScreen() {
        return custMobAppDisableShowPriceOnSummaryScreen;
    }

    public boolean isCustMobAppDORequiredForCCFormOfPayment() {
        return custMobAppDORequiredForCCFormOfPayment;
    }

    public boolean isDial7() {
        return dial7;
    }

    public boolean isDisableCallDispatcherFromToolBar() {
        return disableCallDispatcherFromToolBar;
    }

    /**
     * This is the only setter in the class, so this switch can be turned on or off in the app
     * after the server result arrives; every other value stays as received.
     */
    public void setDisableCallDispatcherFromToolBar(boolean disableCallDispatcherFromToolBar) {
        this.disableCallDispatcherFromToolBar = disableCallDispatcherFromToolBar;
    }

    public boolean isECL() {
        return ECL;
    }

    public boolean isEmailReq() {
        return emailReq;
    }

    public boolean isEnableCashFOP() {
        return enableCashFOP;
    }

    public boolean isEnableCCFOP() {
        return enableCCFOP;
    }

    public boolean isEnableMapMoveDriverOnTheWay() {
        return enableMapMoveDriverOnTheWay;
    }

    public boolean isEnableMultipleProfiles() {
        return enableMultipleProfiles;
    }

    public boolean isEnablePhoneNumLogin() {
        return enablePhoneNumLogin;
    }

    public boolean isForcePassengerAndLuggageSelection() {
        return forcePassengerAndLuggageSelection;
    }

    public boolean isGlobalApp() {
        return globalApp;
    }

    public boolean isLegend() {
        return legend;
    }

    public boolean isMatchAddressInJlimo() {
        return matchAddressInJlimo;
    }

    public boolean isMeetAndGreetEnabled() {
        return meetAndGreetEnabled;
    }

    public boolean isMirageApp() {
        return mirageApp;
    }

    public boolean isMobileHideDriverName() {
        return mobileHideDriverName;
    }

    public boolean isMobileShowCarPlate() {
        return mobileShowCarPlate;
    }

    public boolean isMobileShowTipQuestion() {
        return mobileShowTipQuestion;
    }

    public boolean isNotShowCCAndCAWhenAccountAdded() {
        return notShowCCAndCAWhenAccountAdded;
    }

    public boolean isOverrideCarMarkerIcon() {
        return overrideCarMarkerIcon;
    }

    public boolean isRequireDestination() {
        return requireDestination;
    }

    public boolean isRequireProfileForWork() {
        return requireProfileForWork;
    }

    public boolean isShowAllCreditCards() {
        return showAllCreditCards;
    }

    public boolean isShowArrivedGotLuggage() {
        return showArrivedGotLuggage;
    }

    public boolean isShowCallBaseIconOnMainScreen() {
        return showCallBaseIconOnMainScreen;
    }

    public boolean isShowCancelCarAssigned() {
        return showCancelCarAssigned;
    }

    public boolean isShowCancelCarOnLocation() {
        return showCancelCarOnLocation;
    }

    public boolean isShowCancelCurrentJob() {
        return showCancelCurrentJob;
    }

    public boolean isShowCarNumberInsteadOfBaseInfo() {
        return showCarNumberInsteadOfBaseInfo;
    }

    public boolean isShowMapDirectionsOnTripEnabled() {
        return showMapDirectionsOnTripEnabled;
    }

    public boolean isShowMiscChargesInCarClassList() {
        return showMiscChargesInCarClassList;
    }

    public boolean isShowMobileAffiliateUsage() {
        return showMobileAffiliateUsage;
    }

    public boolean isShowOrderRideBackCurrentJob() {
        return showOrderRideBackCurrentJob;
    }

    public boolean isShowPassengerAndLuggage() {
        return showPassengerAndLuggage;
    }

    public boolean isShowReorderRideOnCurrentJob() {
        return showReorderRideOnCurrentJob;
    }

    public boolean isShowSubTotalOnUnfinishedJob() {
        return showSubTotalOnUnfinishedJob;
    }

    public boolean isShowTermsAndConditions() {
        return showTermsAndConditions;
    }

    public boolean isShowTermsAndConditionsInMobileAppMenu() {
        return showTermsAndConditionsInMobileAppMenu;
    }

    public boolean isShowVoucherOnSummary() {
        return showVoucherOnSummary;
    }

    public boolean isUseAlephLogin() {
        return useAlephLogin;
    }

    public boolean isUseAlephPricing() {
        return useAlephPricing;
    }

    public boolean isUseEmailAsLogin() {
        return useEmailAsLogin;
    }

    public boolean isUseGoogleCalendar() {
        return useGoogleCalendar;
    }

    public boolean isUseMiscJobOptions() {
        return useMiscJobOptions;
    }

    public boolean isUseOSRMAsDirectionServer() {
        return useOSRMAsDirectionServer;
    }
}
