package com.sellarel.ws.obj;

import java.util.List;

/**
 * Result of RecentAddrByCustId: the customer's recent addresses.
 */
public class Ws_AddressList extends Ws_Base {

    private List<Ws_Address> addresses;

    public List<Ws_Address> getAddresses() {
        return addresses;
    }
}
