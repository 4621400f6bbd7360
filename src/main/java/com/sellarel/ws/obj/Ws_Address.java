package com.sellarel.ws.obj;

/**
 * One address of a job (pickup, stop or drop-off), a recent address or a geocoder result. An
 * address is either a street address (building, street, city, state, zip), an airport (airport
 * code with terminal, airline and flight), an "as directed" drop-off, or a by-the-hour drop-off.
 */
public class Ws_Address extends Ws_Base {

    private String address;
    private String building;
    private String street;
    private String city;
    private String state;
    private String zip;
    private String county;
    private String country;
    private double lat;
    private double lon;
    private boolean precise;
    private String airport;
    private String terminal;
    private String airline;
    private String airlineCd;
    private String flight;
    private String comment;
    private Boolean inside;
    private boolean asDirected;
    private boolean bthAddress;
    private double hours;
    private String apTown;
    private String areaCode;
    private Integer zoneId;
    private Integer dispZoneId;

    public Ws_Address() {
    }

    public Ws_Address(boolean asDirected) {
        this.asDirected = asDirected;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Joins the non-empty parts with the separator, trimming each part.
     */
    private static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!isEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(part.trim());
            }
        }
        return sb.toString();
    }

    /**
     * Building and street, for example "350 Fifth Ave".
     */
    public String getBuildingStreetAddress() {
        return join(" ", building, street);
    }

    /**
     * City and state, for example "New York, NY".
     */
    public String getCityState() {
        return join(", ", city, state);
    }

    /**
     * The full address text built from the parts, for example "350 Fifth Ave, New York, NY
     * 10118, US", good for geocoding. An airport starts with its code and terminal.
     */
    public String genAddress() {
        String first = isAirport() ? join(" ", airport, terminal) : getBuildingStreetAddress();
        return join(", ", first, city, join(" ", state, zip), country);
    }

    /**
     * The same text as genAddressLight().
     */
    public String getLightAddress() {
        return genAddressLight();
    }

    /**
     * A short text for lists: the airport with its terminal, or building and street with the
     * city. Falls back to the address text when there are no parts.
     */
    public String genAddressLight() {
        String res;
        if (isAirport()) {
            res = join(" ", airport, terminal);
        } else {
            res = join(", ", getBuildingStreetAddress(), city);
        }
        if (res.isEmpty() && address != null) {
            res = address;
        }
        return res;
    }

    /**
     * Building and street, or, when they are missing, the first part of the address text.
     */
    public String getShortAddress() {
        String res = getBuildingStreetAddress();
        if (res.isEmpty() && !isEmpty(address)) {
            res = address.split(", ")[0];
        }
        if (res.isEmpty() && city != null) {
            res = city;
        }
        return res;
    }

    /**
     * Addresses outside the US use the text the geocoder formatted, since their parts do not
     * follow the building/street order.
     */
    public String getOutsideUSAddress() {
        if (!isEmpty(address)) {
            return address;
        }
        return genAddress();
    }

    /**
     * Splits a leading building number off the street: "350 Fifth Ave" gives building "350" and
     * street "Fifth Ave". A street without a leading number is left as it is.
     */
    public void parseAddress() {
        if (street == null) {
            return;
        }
        String s = street.trim();
        int space = s.indexOf(' ');
        if (space > 0) {
            String first = s.substring(0, space);
            if (isEmpty(building) && first.matches(".*[0-9].*")
                    && !first.matches("(?i)[0-9]+(st|nd|rd|th)")) {
                building = first;
                street = s.substring(space + 1).trim();
            }
        }
    }

    /**
     * Rebuilds the address text from the parts, after a part (such as the building) changed.
     */
    public void prepareAddress() {
        address = genAddress();
    }

    public boolean isAirport() {
        return !isEmpty(airport);
    }

    public boolean equals(Ws_Address other) {
        if (other == null) {
            return false;
        }
        if (this == other) {
            return true;
        }
        return same(airport, other.airport) && same(terminal, other.terminal)
                && same(airlineCd, other.airlineCd) && same(airline, other.airline)
                && same(flight, other.flight) && same(building, other.building)
                && same(street, other.street) && same(city, other.city)
                && same(state, other.state) && same(zip, other.zip)
                && lat == other.lat && lon == other.lon
                && asDirected == other.asDirected && bthAddress == other.bthAddress
                && hours == other.hours;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ws_Address && equals((Ws_Address) o);
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(lat) * 31 + Double.doubleToLongBits(lon);
        int res = (int) (bits ^ (bits >>> 32));
        res = res * 31 + (airport == null ? 0 : airport.hashCode());
        res = res * 31 + (building == null ? 0 : building.hashCode());
        res = res * 31 + (street == null ? 0 : street.hashCode());
        return res;
    }

    @Override
    public String toString() {
        if (asDirected) {
            return "As directed";
        }
        return genAddress();
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setLatLng(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public boolean isPrecise() {
        return precise;
    }

    public void setPrecise(boolean precise) {
        this.precise = precise;
    }

    public String getAirport() {
        return airport;
    }

    public void setAirport(String airport) {
        this.airport = airport;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public String getAirline() {
        return airline;
    }

    public void setAirline(String airline) {
        this.airline = airline;
    }

    public String getAirlineCd() {
        return airlineCd;
    }

    public void setAirlineCd(String airlineCd) {
        this.airlineCd = airlineCd;
    }

    public String getFlight() {
        return flight;
    }

    public void setFlight(String flight) {
        this.flight = flight;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Whether the passenger is met inside the airport; null when not asked yet.
     */
    public Boolean getInside() {
        return inside;
    }

    public void setInside(Boolean inside) {
        this.inside = inside;
    }

    public boolean isAsDirected() {
        return asDirected;
    }

    public void setAsDirected(boolean asDirected) {
        this.asDirected = asDirected;
    }

    public boolean isBthAddress() {
        return bthAddress;
    }

    public void setBthAddress(boolean bthAddress) {
        this.bthAddress = bthAddress;
    }

    public double getHours() {
        return hours;
    }

    public void setHours(double hours) {
        this.hours = hours;
    }

    public String getApTown() {
        return apTown;
    }

    public void setApTown(String apTown) {
        this.apTown = apTown;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public void setZoneId(Integer zoneId) {
        this.zoneId = zoneId;
    }

    public void setDispZoneId(Integer dispZoneId) {
        this.dispZoneId = dispZoneId;
    }
}
