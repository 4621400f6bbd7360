/*
 * Wraps one option value as an Object tagged with a ValueType, built only through the from*
 * factories. The typed getters cast the stored object, so calling a getter that does not match the
 * type throws ClassCastException. On the empty value, an unboxing getter throws
 * NullPointerException.
 */
package com.sellarel.jlimomapprototype.appdata.reservation;

public class ReservationSettingValue {
	public static final ReservationSettingValue EMPTY_VALUE = new ReservationSettingValue(
			null, ValueType.UNKNOWN);

	private Object value;
	private final ValueType type;

	private ReservationSettingValue(Object v, ValueType t) {
		value = v;
		type = t;
	}

	public static ReservationSettingValue fromInt(int i) {
		return new ReservationSettingValue(i, ValueType.INTEGER);
	}

	public static ReservationSettingValue fromDouble(double d) {
		return new ReservationSettingValue(d, ValueType.DOUBLE);
	}

	public static ReservationSettingValue fromString(String s) {
		return new ReservationSettingValue(s, ValueType.STRING);
	}

	public static ReservationSettingValue fromBoolean(boolean b) {
		return new ReservationSettingValue(b, ValueType.BOOLEAN);
	}

	public int getInt() {
		return ((Integer) value);
	}

	public double getDouble() {
		return ((Double) value);
	}

	public String getString() {
		return ((String) value);
	}

	public boolean getBoolean() {
		return ((Boolean) value);
	}

	public ValueType getType() {
		return type;
	}

	@Override
	public String toString() {
		// Needs a non-null value, which EMPTY_VALUE does not have.
		return value.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ReservationSettingValue) {
			ReservationSettingValue rsv = (ReservationSettingValue) o;
			// Values of different types are never equal, even 1 as INTEGER and 1.0 as DOUBLE.
			if (rsv.getType() == getType()) {
				// When either side is null, the result is true only if both are null.
				if (rsv.value == null || value == null) {
					return ((rsv.value == null && value == null) || (rsv.value != null && value != null));
				}
				switch (getType()) {
				case BOOLEAN:
					return (rsv.getBoolean() == getBoolean());
				case DOUBLE:
					// Compares with ==, so 0.0 equals -0.0 and NaN never equals NaN.
					return (rsv.getDouble() == getDouble());
				case INTEGER:
					return (rsv.getInt() == getInt());
				case STRING:
					return rsv.getString().equals(getString());
				case UNKNOWN:
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		if (value == null || type == ValueType.UNKNOWN) {
			return type.ordinal();
		}
		// 0.0 and -0.0 compare equal, so they share a hash code.
		if (type == ValueType.DOUBLE && getDouble() == 0.0) {
			return type.ordinal();
		}
		// For fromInt(5) this gives 31 * 0 + 5 = 5. EMPTY_VALUE falls into the first branch and
		// hashes to 4, the ordinal of UNKNOWN.
		return 31 * type.ordinal() + value.hashCode();
	}

	public enum ValueType {
		INTEGER, DOUBLE, STRING, BOOLEAN, UNKNOWN
	}
}
