package com.sellarel.ws.obj.profile;

import com.sellarel.ws.obj.Ws_Base;

/**
 * Result of ForgotPassword: the error, or a message to show.
 */
public class Ws_ForgotPasswordResult extends Ws_Base {
}
