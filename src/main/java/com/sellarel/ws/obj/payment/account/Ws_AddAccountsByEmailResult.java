package com.sellarel.ws.obj.payment.account;

import com.sellarel.ws.obj.Ws_Base;

/**
 * Result of AddAccountsByEmail: a message about the accounts added, if any.
 */
public class Ws_AddAccountsByEmailResult extends Ws_Base {
}
