/*
 * Creates CarInfoLoader instances: the three-argument overload uses ALL_CARS, which maps to a
 * JlimoCarInfoLoader2 built with the given context, token and service address.
 */
package com.sellarel.jlimomapprototype.utils.carloader.impl;

import android.content.Context;

import com.sellarel.jlimomapprototype.utils.carloader.CarInfoLoader;

/**
 * Фабрика загрузчиков
 */
public class CarInfoLoaderFactory {

    private CarInfoLoaderFactory() {}

    public static CarInfoLoader createInstance(Context context, String authToken, String url){
        return createInstance(context, LoaderType.ALL_CARS, authToken, url);
    }

    public static CarInfoLoader createInstance(Context context, LoaderType loaderType, String authToken, String url){
        switch (loaderType){
            case ALL_CARS:
                return new JlimoCarInfoLoader2(context, authToken, url);
            // Every other type, ONE_CAR included, throws IllegalArgumentException; a null type
            // fails in the switch itself with NullPointerException.
            default:
                throw new IllegalArgumentException("Invalid car loader type");
        }
    }

    public enum LoaderType {
        ALL_CARS, ONE_CAR
    }
}
