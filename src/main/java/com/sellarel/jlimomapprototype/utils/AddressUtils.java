/*
 * Fetches a customer's recent addresses and the BTH town list, and verifies an address, through
 * JSON-RPC calls made with JsonRpcJavaClient using the token and servlet URL from Config. Each
 * reply is parsed with GsonUtils and passed to the caller's callback. A non-empty error field, a
 * null reply or a parse exception becomes onError. The recent-address and town-list fetches have
 * cached wrappers that keep the last successful result in static fields and serve it while it is
 * younger than a delay. Failures are never cached.
 */
package com.sellarel.jlimomapprototype.utils;

import android.content.Context;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcClient;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcException;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcJavaClient;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.Ws_AddressList;
import com.sellarel.ws.obj.Ws_BTHTownList;

import org.json.JSONObject;

public class AddressUtils {

    /**
     * Holds one list for the customer id in cacheCustId: within the delay, only that id receives it.
     */
    private static Ws_AddressList cacheList;
    /**
     * Customer id the cached list belongs to; a request for another id goes to the server and
     * replaces the cache on success.
     */
    private static int cacheCustId;
    /**
     * Set at class load, so the very first request is not served from cache only because cacheList
     * is still null.
     */
    private static long cacheTime = System.currentTimeMillis();
    /**
     * Town list lifetime in milliseconds: 1,500,000 ms is 25 minutes. It is public and not final,
     * so other code can change it.
     */
    public static int CACHE_TIMEOUT = 1500000;
    /**
     * Zero means the town list has never loaded, so the age check fails until the first success.
     */
    private static long lastCacheUpdate = 0;
    private static Ws_BTHTownList cachedBthTownList = null;
    /**
     * Guards lastCacheUpdate and cachedBthTownList together, so a reader never pairs a new time
     * with an old list.
     */
    private static Object bthCityLocker = new Object();

    private AddressUtils() {

    }

    public interface RecentAddressByCustomerIdCallback {
        void onSuccess(Ws_AddressList addrList);

        void onError(String msg);
    }

    public interface GetBTHCityCallback {
        void onSuccess(Ws_BTHTownList townList);

        void onError(String msg);
    }

    public interface VerifyAddressThroughJlimoCallback {
        void onSuccess(Ws_Address address);

        void onError(String msg);
    }

    public static void getRecentAddressByCustomerIdCached(Context context, int custId, RecentAddressByCustomerIdCallback c) throws
            Exception {
        // A cache hit needs a list, the same customer and an age below the recent-cache delay from
        // AppState. With a delay of 60000, a list 30 s old is served and one 61 s old is fetched
        // again.
        if(cacheList != null && cacheCustId == custId && System.currentTimeMillis() - cacheTime < AppState.getInitParameters(context).getRecentCacheDelayMs()) {

            c.onSuccess(cacheList);

        } else {

            // Cache fields change only in onSuccess, so an error keeps the previous entry.
            getRecentAddressByCustomerId(context, custId, new RecentAddressByCustomerIdCallback() {
                @Override
                public void onSuccess(Ws_AddressList addrList) {
                    cacheList = addrList;
                    cacheCustId = custId;
                    cacheTime = System.currentTimeMillis();
                    c.onSuccess(cacheList);
                }

                @Override
                public void onError(String msg) {
                    c.onError(msg);
                }
            });
        }
    }

    public static void getRecentAddressByCustomerId(Context context, int custId, RecentAddressByCustomerIdCallback c) throws
            Exception {
        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        final JSONObject args = new JSONObject();
        // The customer id is sent as the bare "params" value.
        args.put("params", custId);

        client.call("RecentAddrByCustId", args, new JsonRpcClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    try {
                        Ws_AddressList obj = GsonUtils.fromJson(data.toString(), Ws_AddressList.class);
                        // An empty error string counts as success.
                        if(obj.getError() != null && !obj.getError().equals("")) {
                            c.onError(obj.getError());
                        } else {
                            c.onSuccess(obj);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        c.onError(e.getMessage());
                    }
                } else {
                    // A null reply is reported as an error, not as an empty list.
                    c.onError("Server returned nothing");
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                c.onError(caught.getMessage());
            }
        });
    }


    public static void getBTHCityCached(GetBTHCityCallback c) {

        boolean takeCache = false;
        Ws_BTHTownList toReturn = null;

        // The decision and the list are read under the lock, and the callback runs outside it, so
        // a slow caller does not hold the lock.
        synchronized (bthCityLocker) {
            // Example: a list loaded 10 minutes ago is 600,000 ms old, which is below 1,500,000,
            // so the cached list is returned.
            if(System.currentTimeMillis() - lastCacheUpdate < CACHE_TIMEOUT && cachedBthTownList != null) {
                takeCache = true;
            }

            toReturn = cachedBthTownList;
        }

        if(takeCache) {

            c.onSuccess(toReturn);

        } else {

            // Callers that miss the cache at the same time each start their own request, and the
            // last success to arrive is the one kept.
            getBthCity(new GetBTHCityCallback() {
                @Override
                public void onSuccess(Ws_BTHTownList townList) {
                    synchronized (bthCityLocker) {
                        lastCacheUpdate = System.currentTimeMillis();
                        cachedBthTownList = townList;
                    }

                    c.onSuccess(townList);
                }

                @Override
                public void onError(String msg) {

                    c.onError(msg);
                }
            });

        }

    }

    public static void getBthCity(GetBTHCityCallback c) {
        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        // The call takes no arguments and sends an empty object.
        final JSONObject args = new JSONObject();

        client.call("GetBTHTownList", args, new JsonRpcClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    try {
                        Ws_BTHTownList obj = GsonUtils.fromJson(data.toString(), Ws_BTHTownList.class);
                        if(obj.getError() != null && !obj.getError().equals("")) {
                            c.onError(obj.getError());
                        } else {
                            c.onSuccess(obj);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        c.onError(e.getMessage());
                    }
                } else {
                    c.onError("Server returned nothing");
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                c.onError(caught.getMessage());
            }
        });
    }

    public static void verifyAddressThroughJlimo(Ws_Address address, VerifyAddressThroughJlimoCallback callback) throws Exception{
        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        final JSONObject args = new JSONObject();
        // The address is sent as a JSON string inside "params", not as a nested object.
        args.put("params", GsonUtils.toGsonString(address));

        client.call("VerifyAddress", args, new JsonRpcClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                if(data != null) {
                    Ws_Address address = GsonUtils.fromJson(data.toString(), Ws_Address.class);
                    // Unlike the other replies, success here is read from isSuccess(), and the
                    // error text is passed on as is.
                    if(address.isSuccess()) {
                        callback.onSuccess(address);
                    } else {
                        callback.onError(address.getError());
                    }
                } else {
                    callback.onError("Data is null");
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                callback.onError(caught.getMessage());
            }
        });
    }


}
