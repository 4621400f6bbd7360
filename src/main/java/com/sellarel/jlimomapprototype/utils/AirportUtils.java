/*
 * Looks up airports, scheduled flights and terminals through JSON-RPC calls made with
 * JsonRpcJavaClient. Each method builds a "params" argument, parses the reply with GsonUtils into
 * a Ws_ type and passes it to its callback interface, each of which has onSuccess and onError. A
 * non-empty error field, a null reply or a parse failure goes to onError. The two airport lookups
 * also save every returned Ws_AirportInfo through DbProvider before reporting success.
 * getAirportByCoordCached adds an in-memory cache, keyed by query position, that answers any later
 * query within a configured radius.
 */
package com.sellarel.jlimomapprototype.utils;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcClient;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcException;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcJavaClient;
import com.sellarel.ws.obj.airport.Ws_AirportAirlineTerminal;
import com.sellarel.ws.obj.airport.Ws_AirportInfo;
import com.sellarel.ws.obj.airport.Ws_AirportInfoList;
import com.sellarel.ws.obj.airport.Ws_AirportTerminalList;
import com.sellarel.ws.obj.airport.Ws_TerminalByGpsList;
import com.sellarel.ws.obj.flight.Ws_ScheduledFlightList;
import com.sellarel.ws.obj.param.Ws_CheckFlightParam;
import com.sellarel.ws.obj.param.Ws_GetTerminalByGpsParam;
import com.sellarel.ws.obj.param.Ws_ParamLatLng;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class AirportUtils {

    private AirportUtils() {

    }

    public static interface GetAirportByAutoCompleteCallback {
        void onSuccess(Ws_AirportInfoList airportList);

        void onError(String msg);
    }

    public static interface GetAirportByCoordCallback {
        void onSuccess(Ws_AirportInfoList airportList);

        void onError(String msg);
    }

    public static interface CheckFlightCallback {
        void onSuccess(Ws_ScheduledFlightList flightList);

        void onError(String msg);
    }

    public static interface GetAirlineTerminalByAirportCallback {
        void onSuccess(Ws_AirportAirlineTerminal airlineTerminal);

        void onError(String msg);
    }

    public static interface GetTerminalListByAirportCallback {
        void onSuccess(Ws_TerminalByGpsList terminalList);

        void onError(String msg);
    }

    public static interface getTerminalAirportListByGpsCallback {
        void onSuccess(Ws_AirportTerminalList terminalList);

        void onError(String msg);
    }


    /**
     * Keys are the exact positions of earlier successful queries. Entries are never removed, so
     * the map grows with each query that misses. The concurrent map lets one thread iterate while
     * another inserts.
     */
    private static final Map<LatLng, Ws_AirportInfoList> airportCache = new ConcurrentHashMap<>();

    //************************************************* PUBLIC METHODS ********************************************************
    public static void getAirportByCoordCached(Context context, final double latitude, final double longitude, final GetAirportByCoordCallback c) throws Exception {

        // Scans every cached position in turn; the first key within range answers, and when
        // several are in range the choice follows the map's iteration order.
        for(LatLng latLng : airportCache.keySet()) {
            // The radius is the airport-cache miles parameter times 1600, compared with
            // GPSUtils.distFrom; for example, 5 gives 8000.
            if (GPSUtils.distFrom(latLng.latitude, latLng.longitude, latitude, longitude) <= AppState.getInitParameters(context).getAirportCacheMiles() * 1600) {
                c.onSuccess(airportCache.get(latLng));
                // Returning here means no server call is made on a hit.
                return;
            }
        }


        getAirportByCoord(context, latitude, longitude, new GetAirportByCoordCallback() {
            @Override
            public void onSuccess(Ws_AirportInfoList res) {
                // The result is stored under the queried point, not under an airport's position,
                // so a later query near this point is a hit.
                airportCache.put(new LatLng(latitude, longitude), res);
                c.onSuccess(res);
            }

            @Override
            public void onError(String msg) {
                c.onError(msg);
            }
        });
    }

    public static void getAirportByCoord(final Context context, final double latitude, final double longitude, final GetAirportByCoordCallback c) throws Exception {

        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());

        // Coordinates are wrapped in Ws_ParamLatLng and sent as a JSON string inside "params".
        Ws_ParamLatLng param = new Ws_ParamLatLng(latitude, longitude);

        final JSONObject args = new JSONObject();
        args.put("params", GsonUtils.toJson(param));

        client.call("AirportByCoord", args, new JsonRpcClient.Callback() {
            @Override
            public void onSuccess(Object data) {

                if (data != null) {
                    try {
                        Ws_AirportInfoList obj = GsonUtils.fromJson(data.toString(), Ws_AirportInfoList.class);

                        if(obj.getError() != null && !obj.getError().equals("")) {
                            c.onError(obj.getError());
                        } else {

                            // A reply with no airport list still counts as success; nothing is
                            // saved.
                            if(obj.getAirports() != null) {
                                // Each airport is upserted before the callback runs, so the caller
                                // can already read it from the database in onSuccess.
                                DbProvider db = new DbProvider(context);
                                for (Ws_AirportInfo a : obj.getAirports()) {
                                    db.updateOrCreateAirportInfo(a);
                                }

                            }
                            c.onSuccess(obj);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        c.onError(e.getMessage());
                    }
                } else {
                    c.onError("Unknown error - data is null");
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                c.onError(caught.getMessage());
            }
        });

    }

    public static void getAirportByAutoComplete(final Context context, final String auto, final GetAirportByAutoCompleteCallback c) throws Exception {

        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());

        final JSONObject args = new JSONObject();
        // The typed text is sent as-is in "params".
        args.put("params", auto);

        client.call("AirportByAutoComplete", args, new JsonRpcClient.Callback() {
            @Override
            public void onSuccess(Object data) {

                if (data != null) {
                    try {
                        Ws_AirportInfoList obj = GsonUtils.fromJson(data.toString(), Ws_AirportInfoList.class);

                        if(obj.getError() != null && !obj.getError().equals("")) {
                            c.onError(obj.getError());
                        } else {
                            // Saves results before the callback, in the same order as
                            // getAirportByCoord.
                            DbProvider db = new DbProvider(context);

                            if (obj.getAirports() != null) {
                                for (Ws_AirportInfo a : obj.getAirports()) {
                                    db.updateOrCreateAirportInfo(a);
                                }
                            }
                            c.onSuccess(obj);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        c.onError(e.getMessage());
                    }
                } else {
                    c.onError("Unknown error - data is null");
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                c.onError(caught.getMessage());
            }
        });
    }


    /**
     * Unlike the other methods here, it declares no exception. Failures while building the
     * arguments or starting the call are caught at the end and reported through onError.
     */
    public static void checkFlight(Context context, String airlineCd, String flight, Date date, final CheckFlightCallback callback) {
        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try {
            final JSONObject args = new JSONObject();
            // Airline code, flight number and date go into Ws_CheckFlightParam, serialized to a
            // JSON string.
            args.put("params", GsonUtils.toJson(new Ws_CheckFlightParam(airlineCd, flight, date)));

            client.call("CheckFlight", args, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(Object data) {

                    if (data != null) {
                    	Ws_ScheduledFlightList obj = GsonUtils.fromJson(data.toString(), Ws_ScheduledFlightList.class);
                        try {
                            if(obj.getError() != null && !obj.getError().equals("")) {
                                callback.onError(obj.getError());
                            } else {
                                callback.onSuccess(obj);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onError(e.getMessage());
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    callback.onError(caught.getMessage());
                }
            });
        } catch (Exception e) {
            // Only exceptions from building the arguments or from client.call itself land here;
            // the reply handlers report their own errors.
            callback.onError(e.getMessage());
        }
    }


    /**
     * The airport code is sent as the bare "params" value. The reply is not saved to the database.
     */
    public static void getAirlineTerminalByAirport(Context context, String airport, final GetAirlineTerminalByAirportCallback c) throws Exception {
        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        final JSONObject args = new JSONObject();
        args.put("params", airport);

        client.call("AirlineTerminalByAirport", args, new JsonRpcClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    try {
                        Ws_AirportAirlineTerminal obj = GsonUtils.fromJson(data.toString(), Ws_AirportAirlineTerminal.class);
                        if(obj.getError() != null && !obj.getError().equals("")) {
                            c.onError(obj.getError());
                        } else {
                            c.onSuccess(obj);
                        }
                    } catch (Exception e) {
                        // Unlike the airport lookups, a parse failure here is forwarded without
                        // printing a stack trace.
                        c.onError(e.getMessage());
                    }
                } else {
                    c.onError("Unknown error - data is null");
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                c.onError(caught.getMessage());
            }
        });
    }


    public static void getTerminalListByAirport(Context context, String airportCd, double latitude, double longitude, final GetTerminalListByAirportCallback c) throws Exception {
        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        final JSONObject args = new JSONObject();
        // The airport code and position go together in one Ws_GetTerminalByGpsParam.
        args.put("params", GsonUtils.toJson(new Ws_GetTerminalByGpsParam(airportCd, latitude, longitude)));

        client.call("GetTerminalByGps", args, new JsonRpcClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    try {
                        Ws_TerminalByGpsList obj = GsonUtils.fromJson(data.toString(), Ws_TerminalByGpsList.class);
                        if(obj.getError() != null && !obj.getError().equals("")) {
                            c.onError(obj.getError());
                        } else {
                            c.onSuccess(obj);
                        }
                    } catch (Exception e) {
                        c.onError(e.getMessage());
                    }
                } else {
                    c.onError("Unknown error - data is null");
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                c.onError(caught.getMessage());
            }
        });
    }

    public static void getTerminalAirportListByGps(Context context, double latitude, double longitude, final getTerminalAirportListByGpsCallback c) throws Exception {
        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        final JSONObject args = new JSONObject();
        // Uses the same parameter type with a null airport code, so the query is by position
        // alone, and calls "GetAirportTerminalByGps" instead of "GetTerminalByGps".
        args.put("params", GsonUtils.toJson(new Ws_GetTerminalByGpsParam(null, latitude, longitude)));

        client.call("GetAirportTerminalByGps", args, new JsonRpcClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    try {
                        Ws_AirportTerminalList obj = GsonUtils.fromJson(data.toString(), Ws_AirportTerminalList.class);
                        if(obj.getError() != null && !obj.getError().equals("")) {
                            c.onError(obj.getError());
                        } else {
                            c.onSuccess(obj);
                        }
                    } catch (Exception e) {
                        c.onError(e.getMessage());
                    }
                } else {
                    c.onError("Unknown error - data is null");
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                c.onError(caught.getMessage());
            }
        });
    }


}
