/*
 * Gets car paths through SellarelUtils.getDirs rather than a direct HTTP call. It sends each car's
 * previous and current positions as consecutive points. In the callback it decodes the routes of
 * each response, in order, into the cars' coordinate lists. Results and errors reach this task's
 * callback only from within the getDirs callback.
 */
package com.sellarel.jlimomapprototype.utils.google;

import android.content.Context;

import com.sellarel.jlimomapprototype.utils.GPSUtils;
import com.sellarel.jlimomapprototype.utils.SellarelUtils;
import com.sellarel.jlimomapprototype.utils.MathUtils;
import com.sellarel.ws.obj.Ws_LatLng;
import com.sellarel.ws.obj.car.Ws_CarInfo;
import com.sellarel.ws.obj.geo.Ws_GetDirsResult;
import com.sellarel.ws.obj.geo.Ws_GoogleDirResponse;
import com.sellarel.ws.obj.geo.Ws_GoogleDirs;

import java.util.ArrayList;
import java.util.List;

class CarDirectionsTaskGoogleEnterprise extends
		CarDirectionsTask {

    public static final String TAG = CarDirectionsTaskGoogleEnterprise.class.getCanonicalName();

	public CarDirectionsTaskGoogleEnterprise(Context context, CarDirectionsTask.Callback c) {
		super(context, c);
	}
	
	@Override
	protected List<Ws_CarInfo> doInBackground(List<Ws_CarInfo>... params) {
		// The point list alternates previous and current positions, which is why the parser below
		// takes routes at every second index.
		final List<Ws_CarInfo> param = params[0];
		List<Ws_LatLng> pointList = new ArrayList<Ws_LatLng>();

		for(Ws_CarInfo car: param) {
			pointList.add(new Ws_LatLng(car.getPrevLat(), car.getPrevLng()));
			pointList.add(new Ws_LatLng(car.getLat(), car.getLng()));
		}

		SellarelUtils.getDirs(getContext(), pointList, new SellarelUtils.GetDirsCallback() {
            @Override
            public void onSuccess(Ws_GetDirsResult res) {
				//Parse result
                if(res != null &&
						(res.getError() == null || res.getError().isEmpty()) &&
						res.getResponses() != null) {

					int firstIndex = 0;
					int carIndex = 0;
					for(Ws_GoogleDirResponse response: res.getResponses()) {
						if(response.getRoutes() != null) {
							// Takes one route per car at every second index from firstIndex and
							// stops once each car has been served; any remaining routes are
							// ignored.
							for(int i = firstIndex; i < response.getRoutes().size(); i+=2) {
								 Ws_GoogleDirs route = response.getRoutes().get(i);
								if(carIndex >= param.size()) {
									break;
								}
								if(param.get(carIndex).getCoordList() == null) {
									param.get(carIndex).setCoordList(new ArrayList<Ws_LatLng>());
								}
								for(String encoded: route.getRouteEncoded()) {
									param.get(carIndex).getCoordList().addAll(GPSUtils.decodePoly(encoded, MathUtils.PolylinePresisionMultiplier.P_1E5));
								}
								carIndex ++;
							}

							// The next response starts at route 1 when this one had an even number of routes
							firstIndex = response.getRoutes().size() % 2 == 0 ? 1 : 0;
						}
					}

					getCallback().onSuccess(param);
				} else {
					getCallback().onError("Invalid result");
				}
            }

            @Override
            public void onError(String msg) {
				getCallback().onError(msg);
            }
		});
		// Returns null and leaves onPostExecute empty, so the base class never calls onSuccess
		// with null; delivery happens only from the getDirs callback.
		return null;
	}
	
	@Override
	protected void onPostExecute(List<Ws_CarInfo> res) {
		//do nothing (note: there is no call to super method)
	}

}
