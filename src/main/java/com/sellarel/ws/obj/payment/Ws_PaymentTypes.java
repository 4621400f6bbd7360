/*
 * Response wrapper: the base result fields plus one list of payment types, which the getter
 * returns as stored, without copying.
 */
package com.sellarel.ws.obj.payment;

import com.sellarel.ws.obj.Ws_Base;
import java.util.List;

/**
 * Result of PaymentTypes: the form-of-payment types.
 */
public class Ws_PaymentTypes extends Ws_Base {

    private List<Ws_PaymentType> paymentTypeList;

    public List<Ws_PaymentType> getPaymentTypeList() {
        return paymentTypeList;
    }
}
