package com.sellarel.ws.obj.payment;

import com.sellarel.ws.obj.Ws_Base;

/**
 * Result of SavePayment, RemovePayment, AddCompanyAccount and CheckCompanyAccount.
 */
public class Ws_SavePaymentResult extends Ws_Base {
}
