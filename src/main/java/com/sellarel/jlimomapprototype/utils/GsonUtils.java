package com.sellarel.jlimomapprototype.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

/**
 * One shared Gson for every JSON conversion of the app: server requests and answers, and objects
 * stored as JSON in the database and preferences.
 */
public class GsonUtils {

    /**
     * Dates are written and read in this form, in the device's time zone.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private static final Gson gson = new GsonBuilder()
            .setDateFormat(DATE_FORMAT)
            .create();

    private GsonUtils() {
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    /**
     * For generic types, e.g. {@code new TypeToken<ArrayList<X>>(){}.getType()}.
     */
    public static <T> T fromJson(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }

    public static String toJson(Object src) {
        return gson.toJson(src);
    }

    /**
     * Same as {@link #toJson(Object)}.
     */
    public static String toGsonString(Object src) {
        return toJson(src);
    }
}
