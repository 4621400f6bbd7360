/*
 * Describes one reservation option together with the value the user has picked for it. The
 * constructor fills the fields and loads the normal and selected icons from the paths the code
 * supplies, while the colours are read from the code on each call. The chosen value starts null,
 * is set with setValue and cleared with reset, and isSet reports whether it counts as picked. Two
 * details are equal when they have the same code, so a set or map holds at most one detail per
 * code.
 */
package com.sellarel.jlimomapprototype.appdata.reservation;

import android.content.Context;
import android.graphics.Bitmap;

import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.ws.obj.Ws_Value;

import java.util.ArrayList;
import java.util.List;

public class ReservationSettingDetails {
	private ReservationSettingCode code;
	private String name;
	private String description;
	private int priority;
	private Bitmap icon = null;
	private Bitmap iconSelected = null;

	/**
	 * setAvailableValues replaces this list rather than copying it, so the list the caller passes
	 * in is the one held and returned.
	 */
	private List<Ws_Value> availableValues = new ArrayList<Ws_Value>();
	private Ws_Value value = null;
	private final Ws_Value.ValueType targetType;

	private Context context; ///for loading icons

	/**
	 * code must not be null, because its icon paths are read at the end of the constructor.
	 */
	public ReservationSettingDetails(Context context, 
			ReservationSettingCode code, String name, String description,
			Ws_Value.ValueType targetType, List<Ws_Value> availableValues, int priority) {
		this.context = context;
		setCode(code);
		setName(name);
		setDescription(description);
		setAvailableValues(availableValues);
		this.targetType = targetType;
		setPriority(priority);
		icon = IconUtils.loadIcon(getContext(), code.getIconPath());
		iconSelected = IconUtils.loadIcon(getContext(), code.getIconSelectedPath());
	}

	protected Context getContext() {
		return context;
	}

	public ReservationSettingCode getCode() {
		return code;
	}

	public void setCode(ReservationSettingCode code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<Ws_Value> getAvailableValues() {
		return availableValues;
	}

	public void setAvailableValues(List<Ws_Value> availableValues) {
		this.availableValues = availableValues;
	}

	public int getBackgroundColor() {
		return code.getBackgroundColor();
	}

	public int getBackgroundColorSelected() {
		return code.getBackgroundColorSelected();
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setValue(Ws_Value value) {
		this.value = value;
	}

	public Ws_Value getValue() {
		return value;
	}

	/**
	 * A null value is unset. A BOOLEAN value counts as set only when it is true, so a WiFi option
	 * holding false reads as not picked. Any other type counts as set as soon as it is non-null.
	 */
	public boolean isSet() {
		return (value == null) ? false : ((value.getType() == Ws_Value.ValueType.BOOLEAN) ? value
				.getBoolean() : true);
	}

	public void reset() {
		value = null;
	}

	public Ws_Value.ValueType getTargetType() {
		return targetType;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ReservationSettingDetails) {
			ReservationSettingDetails rsd = (ReservationSettingDetails) o;
			if (rsd.getCode() == this.getCode())  ///compare by setting code only
				return true;	}

		return false;
	}

	@Override
	public int hashCode() {
		// Matches equals, which looks only at the code.
		return getCode().hashCode();
	}

	public Bitmap getIconSelected() {
		return iconSelected;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}


}
