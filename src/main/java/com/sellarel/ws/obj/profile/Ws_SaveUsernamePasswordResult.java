package com.sellarel.ws.obj.profile;

import com.sellarel.ws.obj.Ws_Base;

/**
 * Result of SaveUsernamePassword: the error, or a message to show.
 */
public class Ws_SaveUsernamePasswordResult extends Ws_Base {
}
