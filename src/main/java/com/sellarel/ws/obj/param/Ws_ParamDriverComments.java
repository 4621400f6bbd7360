package com.sellarel.ws.obj.param;

/**
 * Request of GetDriverComments: the comments offered to the customer (cust_id 0 for none).
 */
public class Ws_ParamDriverComments {

    private int cust_id;

    public void setCust_id(int cust_id) {
        this.cust_id = cust_id;
    }
}
