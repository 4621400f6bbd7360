package com.sellarel.jlimomapprototype.utils.carloader;

import com.sellarel.ws.obj.param.Ws_ParamCar;

/**
 * Асинхронный загрузчик списка автомобилей
 */
public interface CarInfoLoader {
    /**
     * [msec]
     */
    public static final long DEFAULT_LOAD_INTERVAL = 15000;

    /**
     * onRequestFinished receives the outcome of every request, including answers served from
     * cache. onStopped follows once the loader has actually stopped.
     */
    public interface Callback {
        void onRequestFinished(CarInfoLoaderResult result);
        void onStopped();
    }

    /**
     * Implementations may refuse to start before setParameters by throwing
     * IllegalArgumentException.
     */
    public void start() throws IllegalStateException, IllegalArgumentException;

    /**
     * Stopping can be asynchronous, so onStopped is the signal that the loader has finished.
     */
    public void stop();

    public boolean isStarted();

    /**
     * Установить параметры запроса загрузки
     *
     * @param param параметры
     * @param refresh флаг, указывающий что требуется загрузить данные
     *                из сети; если false, то сначала будет попытка
     *                использовать для ответа данные из кэша, а если
     *                в кэше не будет подходящих данных, то будет
     *                осуществленна загрузка из сети
     */
    public void setParameters(Ws_ParamCar param, boolean refresh);

    /**
     * Текущие установленные параметры запроса загрузки
     *
     * @return параметры, если ранее были установлены, null - иначе
     */
    public Ws_ParamCar getParameters();

    /**
     * @return true, если параметры запроса загрузки инициализированны
     */
    public boolean isReady();

    /**
     * Задать перeоодичность загрузки данных из сети
     *
     * @param interval период в миллисекундах (< 0 - по умолчанию)
     */
    public void setLoadInterval(long interval);

    /**
     * Задать callback
     *
     * @param callback обработчик или null
     */
    public void setCallback(Callback callback);

    /**
     * Задать немедленную загрузку данных из сети
     */
    public void forceRequest();

    /**
     * Не останавливая загрузчик, запретить загрузку данных.<br>
     * Загрузчик не будет учитывать свои вызовы при смене параметров.
     */
    public void lockLoading();

    /**
     * Опустить блокировку загрузки данных
     */
    public void unlockLoading();

}
