package com.sellarel.jlimomapprototype.appdata.misccharges;

import android.content.Context;

import com.sellarel.ws.obj.Ws_Value;

/**
 * One misc charge option of a ride as the options screen shows it: its code, name, data type
 * ("INT" or "BOOL"), range, texts, icon name and the chosen value (null when none).
 */
public class MiscChargeSettingDetails {

	private final Context context;
	private String code;
	private String name;
	private String type;
	private int min;
	private int max;
	private int step;
	private String description;
	private String valueDescription;
	private String icon;
	private Ws_Value value = null;

	public MiscChargeSettingDetails(Context context) {
		this.context = context;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getValueDescription() {
		return valueDescription;
	}

	public void setValueDescription(String valueDescription) {
		this.valueDescription = valueDescription;
	}

	/**
	 * The icon's file name, loaded through IconUtils.
	 */
	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public Ws_Value getValue() {
		return value;
	}

	public void setValue(Ws_Value value) {
		this.value = value;
	}
}
