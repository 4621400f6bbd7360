/*
 * Builds the fixed catalogue of reservation options a customer can pick. Each call creates a new
 * list of eight ReservationSettingDetails, each carrying a code, a label, a description, the value
 * type, the allowed values and a priority. Integer options list their choices as Ws_Value entries,
 * while boolean options get an empty list because they are only on or off. The details constructor
 * loads both icons, so every call loads them afresh.
 */
package com.sellarel.jlimomapprototype.appdata.reservation;

import android.content.Context;

import com.sellarel.ws.obj.Ws_Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReservationSetting {
	private ReservationSetting() {
	}

	/**
	 * Needs a Context for icon loading. The list comes back in the insertion order below, not in
	 * priority order, so sorting by priority is left to the caller.
	 */
	public static List<ReservationSettingDetails> getAvailableSettings(
			Context context) {
		List<ReservationSettingDetails> res = new ArrayList<ReservationSettingDetails>();
		// Passengers allow 1 to 12 and take priority 0, the lowest number used here.
		res.add(new ReservationSettingDetails(
				context,
				ReservationSettingCode.PASSANGERS,
				"Passengers",
				"Passengers count",
				Ws_Value.ValueType.INTEGER,
				new ArrayList<Ws_Value>(Arrays.asList(Ws_Value.fromInt(1), Ws_Value.fromInt(2), Ws_Value
						.fromInt(3), Ws_Value.fromInt(4), Ws_Value.fromInt(5), Ws_Value
						.fromInt(6), Ws_Value.fromInt(7), Ws_Value.fromInt(8), Ws_Value
						.fromInt(9), Ws_Value.fromInt(10), Ws_Value.fromInt(11),
						Ws_Value.fromInt(12))),0));

		res.add(new ReservationSettingDetails(context,
				ReservationSettingCode.LUGGAGE, "Luggage", "Luggage places",
				Ws_Value.ValueType.INTEGER, new ArrayList<Ws_Value>(Arrays.asList(Ws_Value.fromInt(0),
						Ws_Value.fromInt(1), Ws_Value.fromInt(2),
						Ws_Value.fromInt(3))),1));

		res.add(new ReservationSettingDetails(context,
				ReservationSettingCode.WHEELCHAIR, "Wheelchair",
				"Wheelchair accesseble", Ws_Value.ValueType.INTEGER, new ArrayList<Ws_Value>(Arrays.asList(
						Ws_Value.fromInt(0), Ws_Value.fromInt(1), Ws_Value
								.fromInt(2))),3));

		res.add(new ReservationSettingDetails(context,
				ReservationSettingCode.WIFI, "WIFI", "WiFi in car",
				Ws_Value.ValueType.BOOLEAN, new ArrayList<Ws_Value>(),3));
		res.add(new ReservationSettingDetails(context,
				ReservationSettingCode.BABYSEAT, "Babyseat",
				"Babyseat accesseble", Ws_Value.ValueType.INTEGER, new ArrayList<Ws_Value>(Arrays.asList(
						Ws_Value.fromInt(0), Ws_Value.fromInt(1), Ws_Value
								.fromInt(2))),2));
		res.add(new ReservationSettingDetails(context,
				ReservationSettingCode.WATER, "Water", "Water in car",
				Ws_Value.ValueType.BOOLEAN, new ArrayList<Ws_Value>(),4));
		res.add(new ReservationSettingDetails(context,
				ReservationSettingCode.FLOWERS, "Flowers", "Flowers in car",
				Ws_Value.ValueType.BOOLEAN, new ArrayList<Ws_Value>(),4));

		// Pet weight steps jump from 0 to 20 and then rise by 10 up to 90. This option shares
		// priority 4 with water and flowers, just as wheelchair and WiFi share priority 3.
		res.add(new ReservationSettingDetails(context,
				ReservationSettingCode.PETS, "Pets", "Pets weight(lb)",
				Ws_Value.ValueType.INTEGER, new ArrayList<Ws_Value>(Arrays.asList(Ws_Value.fromInt(0),
						Ws_Value.fromInt(20), Ws_Value.fromInt(30), Ws_Value
								.fromInt(40), Ws_Value.fromInt(50), Ws_Value
								.fromInt(60), Ws_Value.fromInt(70), Ws_Value
								.fromInt(80), Ws_Value.fromInt(90))),4));
		return res;
	}
}
