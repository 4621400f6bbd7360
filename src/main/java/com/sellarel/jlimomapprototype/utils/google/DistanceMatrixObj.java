package com.sellarel.jlimomapprototype.utils.google;

import com.google.android.gms.maps.model.LatLng;
import com.sellarel.ws.obj.car.Ws_CarInfo;

import java.util.List;

/**
 * Input for DistanceMatrixTask: one origin and either a destination or a list of cars. The car
 * list takes precedence when it is non-empty.
 */
public class DistanceMatrixObj {

	LatLng currentLocation;
	LatLng endLocation; // must contain endLocation or carList
	List<Ws_CarInfo> carList; // must contain endLocation or carList
	StringBuilder sb = new StringBuilder();
	String carListStr;

	// CONSTRUCTOR
	public DistanceMatrixObj(LatLng latLngCurrent, LatLng latLngDestination, List<Ws_CarInfo> list) {
		
		this.currentLocation = latLngCurrent;
		this.endLocation = latLngDestination;
		this.carList = list;
	}

	// GETTERS AND SETTERS
	public LatLng getCurrentLocation() {
		return currentLocation;
	}
	public void setCurrentLocation(LatLng currentLocation) {
		this.currentLocation = currentLocation;
	}
	public List<Ws_CarInfo> getCarList() {
		return carList;
	}
	public void setCarList(List<Ws_CarInfo> carList) {
		this.carList = carList;
	}
	
	// UTILITY METHODS
	/**
	 * Convert List<Ws_CarInfo> to
	 * "location1|location2|location3|..."
	 * @return locations separated by | 
	 */
	public String carListToString() {
		sb.setLength(0);
		// carList must be non-null and non-empty. With no cars, cutting the trailing pipe uses a
		// negative end index and throws. Two cars give "lat1,lng1|lat2,lng2".
		for(Ws_CarInfo cl : carList)
		{			
			sb.append(cl.getLat() + ","+ cl.getLng() + "|");
		}
		if(sb != null)
		{
			carListStr = sb.toString();
		}
		// cut last | and return result
		return carListStr.substring(0, carListStr.length()-1);
	}
	
	/**
	 * Convert LatLng to String
	 * @param location
	 * @return comma-separated lat/lng
	 */
	public String locationToString(LatLng location) {
		// convert location
		String locationStr = location.latitude + "," + location.longitude;
		return locationStr;
	}
	public LatLng getEndLocation() {
		return endLocation;
	}
	public void setEndLocation(LatLng endLocation) {
		this.endLocation = endLocation;
	}
}
