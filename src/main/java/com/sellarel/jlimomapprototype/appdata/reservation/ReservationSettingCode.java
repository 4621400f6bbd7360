package com.sellarel.jlimomapprototype.appdata.reservation;

/**
 * The reservation options of the fixed catalogue in ReservationSetting, with the icons (asset
 * names) and circle colours their setting views draw.
 */
public enum ReservationSettingCode {
	PASSANGERS("setting_passengers.png", "setting_passengers_selected.png"),
	LUGGAGE("setting_luggage.png", "setting_luggage_selected.png"),
	WHEELCHAIR(ReservationSettingCode.DEFAULT_ICON, ReservationSettingCode.DEFAULT_ICON),
	WIFI(ReservationSettingCode.DEFAULT_ICON, ReservationSettingCode.DEFAULT_ICON),
	BABYSEAT(ReservationSettingCode.DEFAULT_ICON, ReservationSettingCode.DEFAULT_ICON),
	WATER(ReservationSettingCode.DEFAULT_ICON, ReservationSettingCode.DEFAULT_ICON),
	FLOWERS(ReservationSettingCode.DEFAULT_ICON, ReservationSettingCode.DEFAULT_ICON),
	PETS(ReservationSettingCode.DEFAULT_ICON, ReservationSettingCode.DEFAULT_ICON);

	/**
	 * The generic option icon, also used for misc charge options.
	 */
	private static final String DEFAULT_ICON = "setting_default.png";

	/**
	 * Light grey circle when not set, dark grey when set, as for misc charge options.
	 */
	private static final int BACKGROUND_COLOR = 0xffd4d4d4;
	private static final int BACKGROUND_COLOR_SELECTED = 0xff616161;

	private final String iconPath;
	private final String iconSelectedPath;

	ReservationSettingCode(String iconPath, String iconSelectedPath) {
		this.iconPath = iconPath;
		this.iconSelectedPath = iconSelectedPath;
	}

	public String getIconPath() {
		return iconPath;
	}

	public String getIconSelectedPath() {
		return iconSelectedPath;
	}

	public int getBackgroundColor() {
		return BACKGROUND_COLOR;
	}

	public int getBackgroundColorSelected() {
		return BACKGROUND_COLOR_SELECTED;
	}
}
