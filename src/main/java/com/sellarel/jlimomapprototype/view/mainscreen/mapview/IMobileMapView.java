/*
 * Declares the contract for a map view that shows cars: lifecycle calls forwarded from its host,
 * markers, car filtering and animation, camera control, map padding, route drawing and ETA
 * display. Events flow back through MobileMapViewCallback, registered with
 * setMobileMapViewCallback. DEFAULT_CALLBACK is a ready-made listener whose methods all do
 * nothing.
 */
package com.sellarel.jlimomapprototype.view.mainscreen.mapview;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sellarel.ws.obj.Ws_LatLng;
import com.sellarel.ws.obj.car.Ws_CarInfo;

import java.util.List;

public interface IMobileMapView {
	
	/**
	 * The host's saved-state Bundle is handed in here, and outgoing state is written in
	 * onSaveViewState.
	 */
	public void onInit(Bundle savedState);
	
	public void onResumeView();
	
	public void onPauseView();
	
	public void onSaveViewState(Bundle outState);
	
	public void onLowMemoryView();
	
	public void onDestroyView();
	
	public void setMobileMapViewCallback(MobileMapViewCallback callback);
	
	public void setCarClassIdFilter(String carClassId);
	
	public Marker addMarker(MarkerOptions markerOptions);
	
	public void removeMarker(Marker marker);
	
	public void setShowOneCar(boolean isShowOneCar);
	
	public void setShowCarsOnMap(boolean isShowCarsOnMap);
	
	public void addCarsToAnimate(List<Ws_CarInfo> carsToAnimate);
	
	public void setAnchorLocationToShowClosestCars(LatLng anchorLatLng);
	
	public void resetData(String debugSource);
	
	public GoogleMap getGoogleMap();
	
	public LatLng getCameraPosition();
	
	/**
	 * Latitude comes before longitude here, as in the LatLng constructor.
	 */
	public void setCameraPosition(double latitude, double longitude, boolean isAnimate);
	
	/**
	 * Padding arguments follow the left, top, right, bottom order of GoogleMap.setPadding.
	 */
	public void setGoogleMapPadding(int left, int top, int right, int bottom);
	
	public boolean isMapTouched();
	
	public void drawPathOnMapView(List<Ws_LatLng> points);
	
	public boolean isETAOnMap();
	
	public void showETAONCar(int etaMinutes);
	
	public void hideETAFromCar();
	
	public void setClickable(boolean isClickable);

	/**
	 * Interface fields are implicitly public, static and final, so this one shared instance serves
	 * every user; each method body is empty, so any event sent to it is ignored.
	 */
	static final MobileMapViewCallback DEFAULT_CALLBACK = new MobileMapViewCallback() {
		
		public void onMapLoaded() {
		}
		
		public void onMapMovedEnough() {
		}
		
		public void onCameraPositionChanged(double latitude, double longitude) {
		}
		
		public void onStartMovingMap() {
		}
		
		public void onStopMovingMap() {
		}
		
		public void onInitializeError() {
			
		}
	};
	
	/**
	 * A nested interface is implicitly static, so it can be implemented without any IMobileMapView
	 * instance.
	 */
	public static interface MobileMapViewCallback {
		public void onMapLoaded();
		public void onMapMovedEnough();
		/**
		 * Same latitude-then-longitude order as setCameraPosition.
		 */
		public void onCameraPositionChanged(double latitude, double longitude);
		public void onStartMovingMap();
		public void onStopMovingMap();
		public void onInitializeError();
	}
	
}
