package com.sellarel.jlimomapprototype.utils.carloader.impl;

import com.sellarel.jlimomapprototype.utils.carloader.CarInfoLoader;
import com.sellarel.jlimomapprototype.utils.carloader.CarInfoLoaderResult;

/**
 * The outcome of one request of a JlimoCarInfoLoader: which loader, how long it took, its status
 * and, for failures, the error text.
 */
public class JlimoCarInfoLoaderResult implements CarInfoLoaderResult {

    private final CarInfoLoader source;
    /**
     * [msec]
     */
    private final long elapsedTime;
    private final RequestStatus status;
    private final String errorMessage;

    public JlimoCarInfoLoaderResult(CarInfoLoader source, long elapsedTime, RequestStatus status) {
        this(source, elapsedTime, status, null);
    }

    public JlimoCarInfoLoaderResult(CarInfoLoader source, long elapsedTime, RequestStatus status, String errorMessage) {
        this.source = source;
        this.elapsedTime = elapsedTime;
        this.status = status;
        this.errorMessage = errorMessage;
    }

    @Override
    public RequestStatus getStatus() {
        return status;
    }
}
