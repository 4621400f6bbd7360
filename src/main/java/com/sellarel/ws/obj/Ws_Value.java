/*
 * Stores a setting as a type tag plus one int, so booleans and integers share the same storage.
 * The factories set the tag. Equality and hashing compare both the tag and the number, and
 * toString renders by tag.
 */
package com.sellarel.ws.obj;

/**
 * A setting value: an integer, a boolean, or nothing (UNKNOWN). A boolean is kept as 1 or 0.
 */
public class Ws_Value {

    public static enum ValueType {
        BOOLEAN, INTEGER, UNKNOWN
    }

    /**
     * A shared constant for an absent value. It equals any other UNKNOWN value built with 0.
     */
    public static final Ws_Value EMPTY_VALUE = new Ws_Value(ValueType.UNKNOWN, 0);

    private ValueType type;
    private int value;

    public Ws_Value(ValueType type, int value) {
        this.type = type;
        this.value = value;
    }

    public static Ws_Value fromInt(int value) {
        return new Ws_Value(ValueType.INTEGER, value);
    }

    public static Ws_Value fromBoolean(boolean value) {
        return new Ws_Value(ValueType.BOOLEAN, value ? 1 : 0);
    }

    public ValueType getType() {
        return type;
    }

    public int getInt() {
        return value;
    }

    /**
     * Any nonzero int reads as true, so an INTEGER holding 5 gives true. fromBoolean only ever
     * stores 1 or 0.
     */
    public boolean getBoolean() {
        return value != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Ws_Value)) {
            return false;
        }
        Ws_Value other = (Ws_Value) o;
        // The type is part of identity: fromInt(1) and fromBoolean(true) both hold 1 but are not
        // equal.
        return type == other.type && value == other.value;
    }

    @Override
    public int hashCode() {
        return (type == null ? 0 : type.hashCode()) * 31 + value;
    }

    @Override
    public String toString() {
        if (type == ValueType.INTEGER) {
            return String.valueOf(value);
        } else if (type == ValueType.BOOLEAN) {
            return String.valueOf(getBoolean());
        }
        // UNKNOWN and a null type both print as an empty string.
        return "";
    }
}
