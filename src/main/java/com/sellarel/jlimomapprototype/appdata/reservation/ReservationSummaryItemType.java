/*
 * Lists the row kinds of a reservation summary, each with a numeric id and an optional icon file
 * name.
 */
package com.sellarel.jlimomapprototype.appdata.reservation;

public enum ReservationSummaryItemType {
	/**
	 * Ids run 0 to 18 in declaration order, so each id equals the constant's ordinal and getCount
	 * returns 19.
	 */
	TIME(0,"time.png"),
	PICKUP_ADDRESS(1, "pick-up.png"),
	STOP_ADDRESS(2,null),
	STOP_DIVIDER(3,null),
	DROP_OFF_ADDRESS(4, "drop-off.png"), 
	RESERVATION_OPTIONS(5, "car-type.png"),
	MISC_CHARGE_OPTIONS(6, "car-option.png"),
	PAYMENT_OPTIONS(7, "payment.png"),
	COUPON_CODE(8, "payment.png"),
	COMMENT_FOR_DRIVER(9, "comment.png"),	
	AIRPORT_INFO(10, null),
	AIRPORT_MEET_AND_GREET(11, null),
	RATING_INFO(12, null),
	DRIVER_INFO_FINAL(13, null),
    MAP_IMAGE(14,null),
    PASSENGER_AND_LUGGAGE(15,"comment.png"),
	DROP_OFF_BTH(16,null),
	DROP_OFF_BTH_HOURS(17,null),
	ADDRESS_BAR_VIEW_NEW_UI(18,null),

    ;

	private int id;
	private String iconPath;
	
	ReservationSummaryItemType(int id, String iconPath){
		this.id=id;
		this.iconPath=iconPath;
	}
	
	public int getId() {
		return id;
	}
	
	/**
	 * Returns null for rows that have no icon, such as STOP_ADDRESS.
	 */
	public String getIcon(){
		return iconPath;
	}

	public static int getCount() {
		return values().length;
	}
	
	
}
