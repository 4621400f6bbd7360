/*
 * Client calls for ETA, directions and a server API proxy, each reporting asynchronously through a
 * small success/error callback interface. getETAMatrix first tries a local DistanceMatrixTask; on
 * an error or a negative travel time it sets the static useServerETA flag and calls itself again,
 * which then converts the cars to Ws_CarGps and goes through getETAMatrixOrig to the server's
 * "GetETAMatrix" method. No code here clears the flag, so once set, every later ETA request in the
 * process goes to the server. getDirs and callApiProxy follow the same pattern: serialize the
 * parameter under "params", call "GetDirs" or "ApiProxy", parse the reply with GsonUtils, and
 * route a non-empty error field, a null reply or any exception to onError.
 */
package com.sellarel.jlimomapprototype.utils;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.utils.google.DistanceMatrixObj;
import com.sellarel.jlimomapprototype.utils.google.DistanceMatrixTask;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcClient;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcException;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcJavaClient;
import com.sellarel.ws.obj.Ws_ETAMatrixResult;
import com.sellarel.ws.obj.Ws_LatLng;
import com.sellarel.ws.obj.car.Ws_CarGps;
import com.sellarel.ws.obj.car.Ws_CarInfo;
import com.sellarel.ws.obj.geo.Ws_ApiProxyParam;
import com.sellarel.ws.obj.geo.Ws_ApiProxyResult;
import com.sellarel.ws.obj.geo.Ws_GetDirsParam;
import com.sellarel.ws.obj.geo.Ws_GetDirsResult;
import com.sellarel.ws.obj.param.Ws_ETAMatrixParam;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SellarelUtils {

    private SellarelUtils() {

    }

	/**
	 * Callback for the ETA matrix request.
	 */
	public static interface GetMatrixCallback {
		public void onSuccess(Ws_ETAMatrixResult result);

		public void onError(String msg);
	}

    /**
     * Static and shared by every caller; once set true by a failed local attempt it stays true.
     */
    private static boolean useServerETA = false;

    /**
     * Requests the ETA locally first and falls back to the server ETA matrix on failure.
     */
    public static void getETAMatrix(final Context context, final LatLng latLng, final List<Ws_CarInfo> pCarsList, final GetMatrixCallback c) {

        // With a null location or a null or empty car list, onError gets "Invalid parameters".
        if ((pCarsList != null) && (latLng != null) && !pCarsList.isEmpty()) {
            if (useServerETA) {
                List<Ws_CarGps> carsList = new ArrayList<Ws_CarGps>();
                for (final Ws_CarInfo item : pCarsList) {
                    // Only company id, car id and position are carried over; the third field is
                    // left null.
                    carsList.add(new Ws_CarGps(item.getCompId(),
                                            item.getCarId(),
                                            null,
                                            item.getLat(),
                                            item.getLng()));
                }
                getETAMatrixOrig(context, latLng, carsList, c);
            } else {
                DistanceMatrixTask task = new DistanceMatrixTask(context, new DistanceMatrixTask.Callback() {
                    @Override
                    public void onSuccess(int ttime) {

                        // A negative time counts as failure; the flag is set before the retry, so
                        // the retry takes the server branch and cannot loop back here.
                        if (ttime < 0) {
                            useServerETA = true;

                            getETAMatrix(context, latLng, pCarsList, c);
                        } else {
                            // A local success yields one entry built from ttime, passed both as a
                            // short and multiplied by 60 (7 gives 7 and 420), with fixed id
                            // strings and 10.0.
                            Ws_ETAMatrixResult resObj = new Ws_ETAMatrixResult();
                            resObj.getCarETAList().add(new Ws_ETAMatrixResult.Ws_CarETA(
                                                                                    "",
                                                                             "XXX",
                                                                                    null,
                                                                                    (short) ttime,
                                                                                    10.0,
                                                                                    ttime * 60) );
                            c.onSuccess(resObj);
                        }

                    }

                    @Override
                    public void onError(final String msg) {

                        useServerETA = true;

                        getETAMatrix(context, latLng, pCarsList, c);
                    }
                });
                // The task receives the target location, null, and the whole car list.
                DistanceMatrixObj param = new DistanceMatrixObj(latLng, null, pCarsList);
                task.execute(param);
            }
		} else {
			c.onError("Invalid parameters");
		}
	}

    /**
     * As in getETAMatrix, bad input here always reaches the callback as "Invalid parameters".
     */
    public static void getETAMatrixOrig(final Context context, final LatLng latLng, final List<Ws_CarGps> carsList, final GetMatrixCallback c) {

        if ((carsList != null) && (latLng != null) && !carsList.isEmpty()) {

			JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
			try {
				JSONObject args = new JSONObject();
                // Argument building sits inside the try, so a serialization failure reaches
                // onError synchronously instead of throwing.
                args.put("params", GsonUtils.toJson(new Ws_ETAMatrixParam(latLng.latitude, latLng.longitude, carsList)));
				client.call("GetETAMatrix", args, new JsonRpcClient.Callback() {

					@Override
					public void onSuccess(final Object data) {

						if (data != null) {
							try {
								final Ws_ETAMatrixResult res = GsonUtils.fromJson(data.toString(), Ws_ETAMatrixResult.class);
								// Even a parsed reply fails when its error field holds a non-empty
								// string.
								if (((res.getError() != null) && (!"".equals(res.getError())))) {
									c.onError(res.getError());
								} else {
									c.onSuccess(res);
								}
							} catch (final Exception e) {
								// A reply that cannot be parsed reaches the callback as the
								// exception's message.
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
			} catch (final Exception e) {
				c.onError(e.getMessage());
			}
		} else {
			c.onError("Invalid parameters");
		}

	}

	/**
	 * Callback for the directions request.
	 */
	public static interface GetDirsCallback {
		public void onSuccess(Ws_GetDirsResult result);

		public void onError(String msg);
	}

	public static void getDirs(final Context context, final List<Ws_LatLng> pointList, final GetDirsCallback c) {



		// Only null is rejected; an empty point list is still sent to the server.
		if (pointList == null) {
			c.onError("Invalid parameters");
		} else {

			JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
			try {

				JSONObject args = new JSONObject();

				Ws_GetDirsParam param = new Ws_GetDirsParam();
				param.setLatLngList(pointList);
				args.put("params", GsonUtils.toJson(param));

				client.call("GetDirs", args, new JsonRpcClient.Callback() {
					@Override
					public void onSuccess(final Object data) {
						if (data != null) {
							try {
								final Ws_GetDirsResult res = GsonUtils.fromJson(data.toString(), Ws_GetDirsResult.class);
								if (((res.getError() != null) && (!"".equals(res.getError())))) {
									c.onError(res.getError());
								} else {
									c.onSuccess(res);
								}
							} catch (final Exception e) {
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
			} catch (final Exception e) {
				c.onError(e.getMessage());
			}
		}

	}

	/**
	 * Callback for the API proxy request.
	 */
	public static interface ApiProxyCallback {
		public void onSuccess(Ws_ApiProxyResult result);

		public void onError(String msg);
	}

	public static void callApiProxy(final Context context, final Ws_ApiProxyParam param, final ApiProxyCallback c) {



		// No parameter check here: param is serialized as given, and any failure building or
		// sending the request reaches onError.
		JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
		try {
			JSONObject args = new JSONObject();
			args.put("params", GsonUtils.toJson(param));

			client.call("ApiProxy", args, new JsonRpcClient.Callback() {

				@Override
				public void onSuccess(final Object data) {
					if (data != null) {
						try {
							final Ws_ApiProxyResult res = GsonUtils.fromJson(data.toString(), Ws_ApiProxyResult.class);
							if (((res.getError() != null) && (!"".equals(res.getError())))) {
								c.onError(res.getError());
							} else {
								c.onSuccess(res);
							}
						} catch (final Exception e) {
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

		} catch (final Exception e) {
			c.onError(e.getMessage());
		}

	}
}
