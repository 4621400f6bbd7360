package com.sellarel.jlimomapprototype.utils.carloader;

/**
 * The outcome of one car list request of a CarInfoLoader.
 */
public interface CarInfoLoaderResult {

    enum RequestStatus {
        /**
         * The car list was updated (from the network or the cache).
         */
        OK,
        /**
         * The server answered with no result.
         */
        EMPTY_RESPONSE,
        /**
         * The server answered with an error.
         */
        ERROR,
        /**
         * The request couldn't be built.
         */
        JSON_EXCEPTION,
        /**
         * The call failed (transport or JSON-RPC error).
         */
        JSON_RPC_EXCEPTION,
        /**
         * The answer belongs to a request that a newer one replaced; it was ignored.
         */
        NOT_ACTUAL_RESPONSE,
        /**
         * The answer couldn't be read or applied.
         */
        RESPONSE_PROCESS_EXCEPTION
    }

    RequestStatus getStatus();
}
