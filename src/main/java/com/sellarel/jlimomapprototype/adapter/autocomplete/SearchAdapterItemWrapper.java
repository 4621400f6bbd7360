/*
 * Holds one autocomplete entry of one of three kinds: a free-text address with an optional Google
 * place id, an airport, or a recent address. The constructor that runs fixes the kind. ItemFilter
 * reads the kind to decide which field supplies the text to match, and fromGoogle to decide
 * whether an ALL-mode item bypasses matching.
 */
package com.sellarel.jlimomapprototype.adapter.autocomplete;

import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.airport.Ws_AirportInfo;

public class SearchAdapterItemWrapper {
    private String addrString;
    private Ws_Address recentAddress;
    private Ws_AirportInfo airportInfo;
    private String googlePlaceId;

    /**
     * The kind is final, so the setters can fill other fields without changing how ItemFilter
     * treats the item.
     */
    private final ItemFilter.FilterType filterType;

    public SearchAdapterItemWrapper(String address,String googlePlaceId) {
        this.addrString = address;
        this.setGooglePlaceId(googlePlaceId);
        filterType =  ItemFilter.FilterType.ALL;
    }

    public SearchAdapterItemWrapper(Ws_AirportInfo ai) {
        this.airportInfo = ai;
        filterType =  ItemFilter.FilterType.AIRPORT;
    }

    public SearchAdapterItemWrapper(Ws_Address ra) {
        this.recentAddress = ra;
        filterType =  ItemFilter.FilterType.RECENT;
    }

    public ItemFilter.FilterType getFilterType() {
        return filterType;
    }

    public Ws_AirportInfo getAirportInfo() {
        return airportInfo;
    }

    public void setAirportInfo(Ws_AirportInfo airportInfo) {
        this.airportInfo = airportInfo;
    }

    public Ws_Address getRecentAddress() {
        return recentAddress;
    }

    public void setRecentAddress(Ws_Address recentAddress) {
        this.recentAddress = recentAddress;
    }

    public String getAddrString() {
        return addrString;
    }

    public void setAddrString(String addrString) {
        this.addrString = addrString;
    }

    public String getGooglePlaceId() {
        return googlePlaceId;
    }

    public void setGooglePlaceId(String googlePlaceId) {
        this.googlePlaceId = googlePlaceId;
    }


    /**
     * True only for a non-null id with non-whitespace content; "  " gives false.
     */
    public boolean fromGoogle() {
        return (googlePlaceId!=null&&!googlePlaceId.trim().isEmpty());
    }
}
