/*
 * Periodically fetches nearby cars from a JSON-RPC service, stores them in the shared car list
 * store and reports each outcome through a Callback. start() launches a LoaderThread that
 * schedules an immediate LoaderTask on a Timer, then waits on locker for up to the load interval;
 * stop(), setParameters() and forceRequest() notify locker to end that wait early. Each scheduled
 * task takes a fresh id from currentRequestId, and only a response whose id still matches updates
 * the store. Parameters must be set before start(), and lockLoading() makes tasks and parameter
 * changes do nothing until unlocked.
 */
package com.sellarel.jlimomapprototype.utils.carloader.impl;

import android.content.Context;

import com.sellarel.jlimomapprototype.appdata.carlist.impl.CarKey;
import com.sellarel.jlimomapprototype.appdata.carlist.impl.CarListEntry;
import com.sellarel.jlimomapprototype.appdata.carlist.impl.CarListStoreFactory;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.carloader.CarInfoLoader;
import com.sellarel.jlimomapprototype.utils.carloader.CarInfoLoaderResult;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcClient;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcException;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcJavaClient;
import com.sellarel.ws.obj.car.Ws_CarList;
import com.sellarel.ws.obj.param.Ws_ParamCar;

import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Вторая версия класса загрузки данных по автомобилям
 */
public class JlimoCarInfoLoader2 implements CarInfoLoader {

    public static final String TAG = JlimoCarInfoLoader2.class.getCanonicalName();

    /**
     * Shared no-op callback used at construction and whenever setCallback gets null, so callback
     * is never null when invoked.
     */
    private static final CarInfoLoader.Callback DEFAULT_CALLBACK = new SimpleCallback();

    private Context context;
    private final String url;           // адрес сервиса
    private final int CONNECTION_TIMEOUT = 3000;    // таймаут подключения
    private final int SOCKET_TIMEOUT = 3000;        // таймаут чтения из сокета
    private final String authToken;

    /**
     * Read by each LoaderTask when it runs, not when it is scheduled, so a task sends the latest
     * parameters.
     */
    private Ws_ParamCar param = null;   // хранятся параметры запроса
    private boolean isStarted = false;
    private long loadInterval = DEFAULT_LOAD_INTERVAL;

    private CarInfoLoader.Callback callback = DEFAULT_CALLBACK;
    /**
     * Incremented by each scheduleNextRequest; e.g. if task 3 answers without error after the id
     * became 4, it is reported as NOT_ACTUAL_RESPONSE and the store is left untouched.
     */
    private long currentRequestId = 0;  // ид текущего запроса
    /**
     * Created on first scheduling and reused; its single background thread runs LoaderTasks one
     * after another.
     */
    private Timer timer;
    private LoaderTask loaderTask;

    /**
     * Guards param and stopRequested; the loader thread waits on it between requests, and stop,
     * setParameters and forceRequest notify it.
     */
    private Object locker = new Object();
    private volatile boolean stopRequested = false;

    /**
     * While true, tasks skip the network call and setParameters triggers no load, although the
     * loader thread keeps scheduling tasks.
     */
    private volatile boolean loaderLocked = false;
    /**
     * Identifies the current LoaderThread; an older thread that finds itself replaced leaves its
     * loop without resetting shared state.
     */
    private volatile Thread loaderThread;

    JlimoCarInfoLoader2(Context context, String authToken, String url){
        this.context = context;
        this.url = url;
        this.authToken = authToken;
    }

    protected Context getContext(){
        return context;
    }

    @Override
    synchronized public void start() throws IllegalStateException, IllegalArgumentException {
        Logger.print(TAG, "start() was called");
        // Fails before any state changes if parameters were never set or were set to null.
        if (this.param == null){
            throw new IllegalArgumentException("parameters haven't been set");
        }
        if (!isStarted) {
            // The new thread's run begins by taking locker, held here, so it cannot read
            // stopRequested before it is reset; as isStarted is false at this point,
            // startLoaderThread creates a fresh thread.
            synchronized (locker) {
                startLoaderThread();
                this.stopRequested = false;
                isStarted = true;
            }
        }
    }

    private void startLoaderThread(){
        // Replacing loaderThread makes an earlier LoaderThread fail its loaderThread == this check
        // and exit at its next check.
        if (loaderThread == null || !isStarted){
            loaderThread = new LoaderThread();
            loaderThread.start();
        }
    }

    @Override
    public void stop() {
        Logger.print(TAG, "stop() was called");
        // The thread learns of the stop through stopRequested and calls onStopped after leaving
        // its loop, so onStopped arrives on the loader thread, possibly after stop() returns.
        if (isStarted){
            requestLoaderThreadStop();
            synchronized (this) {
                this.isStarted = false;
            }
        }
    }

    /**
     * Послать текущему потоку загрузчика команду на остановку
     */
    private void requestLoaderThreadStop(){
        // Setting the flag and notifying under locker means the loader thread either sees the flag
        // before waiting or is woken out of the wait.
        synchronized (locker) {
            stopRequested = true;
            locker.notifyAll();
        }
    }

    @Override
    public void setParameters(Ws_ParamCar param, boolean refresh) {
        // The parameters are stored even when no load follows, so the next task or a later start()
        // uses them.
        synchronized (locker) {
            this.param = param;
            // если параметры были сброшены, или загрузчик не запущен, или блокировка загрузки, то ничего не делать
            if (param != null && isStarted && !loaderLocked) {
                // Without refresh the store is asked for cars of the requested class around the
                // requested point and radius, capped at maxCars; a non-empty answer is reported as
                // OK with duration 0 and no network request.
                if (!refresh) {
                    // попробовать использовать данные кэша
                    Map<CarKey, LinkedList<CarListEntry>> carMap = CarListStoreFactory.getInstance().
                            getClosestCars(param.getCarClass(),
                                    param.getParamlatlng().getLatitude(),
                                    param.getParamlatlng().getLongitude(),
                                    param.getMaxCars(),
                                    (int) param.getParamlatlng().getRadius(),
                                    false);
                    if (carMap != null && !carMap.isEmpty()) {
                        // в кэше уже есть подходящие данные, взять данные от туда же, и вызвать колбэк
                        Logger.print(TAG, "setParameters - takein info from cache");
                        // This callback runs on the caller's thread while locker is held.
                        callback.onRequestFinished(new JlimoCarInfoLoaderResult(
                                this,
                                0,
                                CarInfoLoaderResult.RequestStatus.OK));
                    } else {
                        // в кэше еще нету подходящих данных, загрузить из сети
                        Logger.print(TAG, "setParameters - loading info from server !refresh");
                        // Waking the loader thread makes it schedule a request at once with a new
                        // id, which turns any request still in flight into a stale one.
                        locker.notifyAll();
                    }
                } else {
                    // вызвать немедленный запрос, пусть он сам проверит актуальность ответа
                    Logger.print(TAG, "setParameters - loading info from server");
                    locker.notifyAll();
                }
            }
        }
    }

    @Override
    synchronized public void setLoadInterval(long interval) {
        Logger.print(TAG, "laodIntevael set to " + interval);
        // Negative values fall back to 15000 ms; zero reaches Object.wait(0), which waits until
        // notified, so loads then follow only notifications.
        loadInterval = interval < 0 ? DEFAULT_LOAD_INTERVAL : interval;
    }

    @Override
    synchronized public void setCallback(Callback callback) {
        this.callback = callback == null ? DEFAULT_CALLBACK : callback;
    }

    /**
     * Запланировать загрузку данных по автомобилям
     *
     * @param requestDelay задержка перед загрузкой
     */
    private void scheduleNextRequest(long requestDelay){
        // The id is incremented before the task is built, so the new task is the only one whose id
        // matches currentRequestId.
        synchronized (this) {
            currentRequestId++;
        }
        if (timer == null) {
            timer = new Timer();
        }
        loaderTask = new LoaderTask(currentRequestId);
        timer.schedule(loaderTask, requestDelay);
        Logger.print(TAG, "new request was scheduled " + currentRequestId);
    }

    /**
     * Задание на обновление списка автомобилей
     */
    class LoaderTask extends TimerTask {

        private final long requestId;

        LoaderTask(long requestId) {
            this.requestId = requestId;
        }

        public long getRequestId() {
            return requestId;
        }

        @Override
        public void run() {
            // A locked loader skips the request and makes no callback for this task.
            if (!loaderLocked) {
                final long startTime = System.currentTimeMillis();
                JsonRpcJavaClient client = new JsonRpcJavaClient(authToken, url, CONNECTION_TIMEOUT, SOCKET_TIMEOUT);
                try {
                    // The parameters go as one JSON string under the key params of the
                    // ClosestCarsByCoord call.
                    String args = GsonUtils.toJson(param);
                    JSONObject params = new JSONObject();
                    params.put("params", args);
                    client.call("ClosestCarsByCoord", params, new JsonRpcClient.Callback() {
                        @Override
                        public void onSuccess(Object response) {
                            if (response != null) {
                                try {
                                    final Ws_CarList res = GsonUtils.fromJson(response.toString(), Ws_CarList.class);
                                    // Success needs an empty or missing error and an id still
                                    // equal to currentRequestId; only then is the store updated
                                    // and OK reported with the elapsed time.
                                    if ((res.getError() == null || "".equals(res.getError()))
                                            && requestId == currentRequestId) {
                                        // получены данные
                                        updateCarList(res);
                                        // задать колбэку состояние запроса: все ок
                                        callback.onRequestFinished(new JlimoCarInfoLoaderResult(
                                                JlimoCarInfoLoader2.this,
                                                System.currentTimeMillis() - startTime,
                                                CarInfoLoaderResult.RequestStatus.OK));
                                    } else {
                                        // в ответе пришла ошибка, или выполняется не актуальный запрос
                                        if (res.getError() != null && !res.getError().isEmpty()) {
                                            // произошла ошибка
                                            callback.onRequestFinished(new JlimoCarInfoLoaderResult(
                                                    JlimoCarInfoLoader2.this,
                                                    System.currentTimeMillis() - startTime,
                                                    CarInfoLoaderResult.RequestStatus.ERROR,
                                                    res.getError()));
                                        } else if (requestId < currentRequestId) {
                                            // ответ не актуален
                                            callback.onRequestFinished(new JlimoCarInfoLoaderResult(
                                                    JlimoCarInfoLoader2.this,
                                                    System.currentTimeMillis() - startTime,
                                                    CarInfoLoaderResult.RequestStatus.NOT_ACTUAL_RESPONSE));
                                        }
                                    }
                                } catch (Exception e) {
                                    // This catch also covers updateCarList and the OK callback, so
                                    // an exception from either is reported as
                                    // RESPONSE_PROCESS_EXCEPTION with its message.
                                    callback.onRequestFinished(new JlimoCarInfoLoaderResult(
                                            JlimoCarInfoLoader2.this,
                                            System.currentTimeMillis() - startTime,
                                            CarInfoLoaderResult.RequestStatus.RESPONSE_PROCESS_EXCEPTION,
                                            e.getMessage()));
                                }

                            } else {
                                // A null response is reported as EMPTY_RESPONSE without checking
                                // whether the request is still current.
                                callback.onRequestFinished(new JlimoCarInfoLoaderResult(
                                        JlimoCarInfoLoader2.this,
                                        System.currentTimeMillis() - startTime,
                                        CarInfoLoaderResult.RequestStatus.EMPTY_RESPONSE));
                            }
                        }

                        // Transport or protocol failures report JSON_RPC_EXCEPTION without a
                        // message, also without checking the request id.
                        @Override
                        public void onError(JsonRpcException caught) {
                            callback.onRequestFinished(new JlimoCarInfoLoaderResult(
                                    JlimoCarInfoLoader2.this,
                                    System.currentTimeMillis() - startTime,
                                    CarInfoLoaderResult.RequestStatus.JSON_RPC_EXCEPTION));
                        }
                    });
                } catch (JSONException e) {
                    // If building the request raises JSONException, it is reported as
                    // JSON_EXCEPTION with its message and no call is made.
                    callback.onRequestFinished(new JlimoCarInfoLoaderResult(
                            JlimoCarInfoLoader2.this,
                            System.currentTimeMillis() - startTime,
                            CarInfoLoaderResult.RequestStatus.JSON_EXCEPTION,
                            e.getMessage()));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Поток загрузчика
     */
    class LoaderThread extends Thread {

        @Override
        public void run() {
            synchronized (locker){
                isStarted = true;
            }
            // Each pass schedules one immediate request and then waits; the loop ends on a stop
            // request or when another LoaderThread replaces this one.
            while (!stopRequested && loaderThread == this) {

                scheduleNextRequest(0);

                synchronized (locker) {
                    // Rechecking under locker avoids waiting a full interval after a stop
                    // signalled between the loop check and this block.
                    if (!stopRequested && loaderThread == this) {
                        try {
                            Logger.print(TAG, "waiting for " + loadInterval + " before next request");
                            // Returns after loadInterval ms or at the first notifyAll; with the
                            // default interval a load runs every 15 s unless woken sooner.
                            locker.wait(loadInterval);
                        } catch (InterruptedException e) {
                            // An interrupt is treated like a stop request.
                            stopRequested = true;
                            e.printStackTrace();
                        }
                    }
                }
            }
            synchronized (locker){
                // Only the current thread resets the flags, so an old thread finishing late cannot
                // undo a newer start().
                if (loaderThread == this) {
                    isStarted = false;
                    stopRequested = false;
                }
            }
            callback.onStopped();
        }

        public void forceRequest(){
            // Forcing a request also lifts any loading lock before waking the loop.
            unlockLoading();
            synchronized (locker) {
                locker.notifyAll();
            }
        }
    }

    /**
     * Обновить список автомобилей
     */
    private void updateCarList(Ws_CarList carList){
        CarListStoreFactory.getInstance().updateCarList(carList);
    }

    @Override
    synchronized public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void forceRequest() {
        // Does nothing before the first start(); after a stop the thread has left its loop, so
        // only the lock is cleared.
        if (loaderThread != null && loaderThread instanceof LoaderThread) {
            ((LoaderThread) loaderThread).forceRequest();
        }
    }

    @Override
    public boolean isReady() {
        // Means parameters are set; it says nothing about whether the loader is started.
        return param != null;
    }

    @Override
    public Ws_ParamCar getParameters() {
        return param;
    }

    @Override
    synchronized public void lockLoading() {
        // Tasks already scheduled see the flag too, since each reads it when it runs.
        loaderLocked = true;
    }

    @Override
    synchronized public void unlockLoading() {
        loaderLocked = false;
    }

    public static class SimpleCallback implements CarInfoLoader.Callback {

        @Override
        public void onRequestFinished(CarInfoLoaderResult result) {

        }

        @Override
        public void onStopped() {
        }
    }
}
