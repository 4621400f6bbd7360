package com.sellarel.ws.obj;

import java.util.List;

/**
 * Result of GetBTHTownList: the towns, or the areas, a by-the-hour ride can be booked in. The
 * list type says which of the two lists is filled.
 */
public class Ws_BTHTownList extends Ws_Base {

    private List<PuDoLocType> areaList;
    private ListType listType;
    private List<TownItem> townList;

    public List<PuDoLocType> getAreaList() {
        return areaList;
    }

    public ListType getListType() {
        return listType;
    }

    public List<TownItem> getTownList() {
        return townList;
    }


    public static enum ListType {
        TOWN, AREA, EMPTY
    }

    public static class PuDoLocType {

        private String code;
        private String description;
        private Integer zoneId;

        public String getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }

        public Integer getZoneId() {
            return zoneId;
        }
    }

    public static class TownItem {

        private String areaCd;
        private String townDisplayId;
        private String townName;

        public String getAreaCd() {
            return areaCd;
        }

        public String getTownDisplayId() {
            return townDisplayId;
        }

        public String getTownName() {
            return townName;
        }
    }
}
