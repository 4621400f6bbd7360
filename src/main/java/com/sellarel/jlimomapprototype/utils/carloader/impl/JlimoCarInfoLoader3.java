/*
 * Implements CarInfoLoader without behaviour: every command method returns at once with no effect,
 * both status queries return false and getParameters returns null, so a caller sees a loader that
 * never starts or becomes ready. CarInfoLoaderFactory does not create it.
 */
package com.sellarel.jlimomapprototype.utils.carloader.impl;

import com.sellarel.jlimomapprototype.utils.carloader.CarInfoLoader;
import com.sellarel.ws.obj.param.Ws_ParamCar;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Третья версия класса загрузки данных по автомобилям
 */
public class JlimoCarInfoLoader3 implements CarInfoLoader {

    private ExecutorService executor = Executors.newScheduledThreadPool(1);


    @Override
    public void start() throws IllegalStateException, IllegalArgumentException {

    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isStarted() {
        return false;
    }

    @Override
    public void setParameters(Ws_ParamCar param, boolean refresh) {

    }

    @Override
    public Ws_ParamCar getParameters() {
        return null;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void setLoadInterval(long interval) {

    }

    /**
     * The callback is not kept, so no result or stop notification is delivered from this class.
     */
    @Override
    public void setCallback(Callback callback) {

    }

    @Override
    public void forceRequest() {

    }

    @Override
    public void lockLoading() {

    }

    @Override
    public void unlockLoading() {

    }
}
