/*
 * Sends a coupon code together with a job to the server's VerifyCoupon JSON-RPC method and hands
 * the parsed Ws_Coupon back through a callback. Unlike the account helpers, a JSONException while
 * building the request is thrown to the caller rather than reported through the callback.
 */
package com.sellarel.jlimomapprototype.utils;

import android.content.Context;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcClient;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcException;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcJavaClient;
import com.sellarel.ws.obj.Ws_Coupon;
import com.sellarel.ws.obj.job.Ws_JobObj;
import com.sellarel.ws.obj.param.Ws_CouponParam;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponUtils {
	public static final String TAG=CouponUtils.class.getCanonicalName();
	
	public interface VerifyCouponCallback {
		public void onSuccess(Ws_Coupon couponResult);
		public void onError(String err);
	}
	/**
	 * Code and job travel together in one Ws_CouponParam; onSuccess receives the coupon object
	 * only when its error text is null or empty.
	 */
	public static void verifyCoupon(final Context context, String couponCode, Ws_JobObj ws_jobObj, final VerifyCouponCallback callback)
			throws JSONException {
		JsonRpcJavaClient jsonRpcClient = new JsonRpcJavaClient(
				Config.getAuthToken(), Config.getServletUrl());

		JSONObject args = new JSONObject();
		Ws_CouponParam param = new Ws_CouponParam();
		param.setCouponCode(couponCode);
		param.setWs_JobObj(ws_jobObj);
		args.put("params", GsonUtils.toJson(param));

		jsonRpcClient.call("VerifyCoupon", args, new JsonRpcClient.Callback() {
			@Override
			public void onSuccess(Object data) {
				if (data != null) {
					try {
						Ws_Coupon obj = GsonUtils.fromJson(data.toString(),
								Ws_Coupon.class);
						if (obj.getError() != null && !obj.getError().isEmpty()) {
							callback.onError(obj.getError());
						} else {
							callback.onSuccess(obj);
						}
					} catch (Exception e) {
						callback.onError(e.getMessage());
						e.printStackTrace();
					}
				} else {
					callback.onError("Empty response from server");
				}
			}

			@Override
			public void onError(JsonRpcException caught) {
				// RPC-level failures are logged under TAG before being forwarded as message text,
				// while parse failures instead print a stack trace.
				Logger.print(TAG, "error " + caught.getMessage());
				callback.onError(caught.getMessage());
			}
		});
	}
}
