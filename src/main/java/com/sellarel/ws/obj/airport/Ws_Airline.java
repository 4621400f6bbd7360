package com.sellarel.ws.obj.airport;

/**
 * An airline: its code and its name. Two airlines are equal when both code and name are; the
 * text shown in lists is "CODE - Name", which AirportInfoDlg splits back at " - ".
 */
public class Ws_Airline {

    private String airlineCd;
    private String airlineNme;

    public Ws_Airline(String airlineCd, String airlineNme) {
        this.airlineCd = airlineCd;
        this.airlineNme = airlineNme;
    }

    public String getAirlineCd() {
        return airlineCd;
    }

    public String getAirlineNme() {
        return airlineNme;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Ws_Airline)) {
            return false;
        }
        Ws_Airline other = (Ws_Airline) o;
        return (airlineCd == null ? other.airlineCd == null : airlineCd.equals(other.airlineCd))
                && (airlineNme == null ? other.airlineNme == null : airlineNme.equals(other.airlineNme));
    }

    @Override
    public int hashCode() {
        return (airlineCd == null ? 0 : airlineCd.hashCode()) * 31 + (airlineNme == null ? 0 : airlineNme.hashCode());
    }

    @Override
    public String toString() {
        return airlineCd + " - " + airlineNme;
    }
}
