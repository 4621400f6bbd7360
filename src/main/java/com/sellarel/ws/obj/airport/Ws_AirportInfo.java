package com.sellarel.ws.obj.airport;

import com.sellarel.ws.obj.Ws_LatLng;
import java.util.List;
import java.util.Map;

/**
 * An airport: its code and name, its position, the town it belongs to, the area and zone the
 * dispatch uses for it, the polygons of its grounds and the position of each terminal by name.
 */
public class Ws_AirportInfo {

    private String code;
    private String name;
    private double latitude;
    private double longitude;
    private String town;
    private String areaCode;
    private Integer zoneId;
    private boolean noInsidePickup;
    private List<List<Ws_LatLng>> polygons;
    private Map<String, Ws_LatLng> terminals;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTown() {
        return town;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public Integer getZoneId() {
        return zoneId;
    }

    public boolean isNoInsidePickup() {
        return noInsidePickup;
    }

    public List<List<Ws_LatLng>> getPolygons() {
        return polygons;
    }

    public Map<String, Ws_LatLng> getTerminals() {
        return terminals;
    }

    @Override
    public String toString() {
        return code + " " + name;
    }
}
