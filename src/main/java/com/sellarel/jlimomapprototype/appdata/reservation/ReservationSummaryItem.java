/*
 * Holds one summary row's fixed type and read-only flag, plus an address and two divider flags
 * that can change after construction. The address stays null unless setAddress is called.
 */
package com.sellarel.jlimomapprototype.appdata.reservation;

import com.sellarel.ws.obj.Ws_Address;

/**
 * One row of the ride summary list: its type, whether it can be edited, the address it shows
 * (address rows only) and how its dividers are drawn.
 */
public class ReservationSummaryItem {

	private final ReservationSummaryItemType type;
	private final boolean readOnly;
	private Ws_Address address;
	/**
	 * When true, the row is drawn without its horizontal divider.
	 */
	private boolean removeHorizontalDivider = false;
	private boolean useVerticalTopDivider = false;

	public ReservationSummaryItem(ReservationSummaryItemType type, boolean readOnly) {
		// Both divider flags start false, so the horizontal divider is kept and the vertical top
		// divider is off.
		this(type, readOnly, false, false);
	}

	/**
	 * The divider flags given here can still be changed later through their setters.
	 */
	public ReservationSummaryItem(ReservationSummaryItemType type, boolean readOnly,
			boolean removeHorizontalDivider, boolean useVerticalTopDivider) {
		this.type = type;
		this.readOnly = readOnly;
		this.removeHorizontalDivider = removeHorizontalDivider;
		this.useVerticalTopDivider = useVerticalTopDivider;
	}

	public ReservationSummaryItemType getType() {
		return type;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public Ws_Address getAddress() {
		return address;
	}

	public void setAddress(Ws_Address address) {
		this.address = address;
	}

	public boolean isRemoveHorizontalDivider() {
		return removeHorizontalDivider;
	}

	public void setRemoveHorizontalDivider(boolean removeHorizontalDivider) {
		this.removeHorizontalDivider = removeHorizontalDivider;
	}

	public void setUseVerticalTopDivider(boolean useVerticalTopDivider) {
		this.useVerticalTopDivider = useVerticalTopDivider;
	}
}
