/*
 * Reads and saves a customer's affiliate preferences through two JSON-RPC calls, GetCustAffPref
 * and SaveCustAffPref. Each call uses a new client made from the configured auth token and servlet
 * URL, with the customer id and device id in its parameters. Results come back through the two
 * callback interfaces, while a JSONException from building the request is thrown to the caller.
 * RPC-level failures are logged under TAG before reaching onError.
 */
package com.sellarel.jlimomapprototype.utils;

import android.content.Context;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcClient;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcException;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcJavaClient;
import com.sellarel.ws.obj.affiliate.Ws_CustAffPref;
import com.sellarel.ws.obj.affiliate.Ws_CustAffPrefItem;
import com.sellarel.ws.obj.param.Ws_CustAffPrefParam;
import com.sellarel.ws.obj.param.Ws_SaveCustAffPrefParam;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustAffiliatePrefUtils {

	private static String TAG = CustAffiliatePrefUtils.class.getCanonicalName();

	/**
	 * Receives the preferences fetched by getCustAffPrefByCustId.
	 */
	public interface CustAffPrefCallback {
		void onSuccess(Ws_CustAffPref custAffPref);

		void onError(String err);
	}

	public interface SaveCustAffPrefCallback {
		void onSuccess();

		void onError(String err);
	}

	/**
	 * Fetches the customer's affiliate preferences. A failure while building params is thrown to
	 * the caller. An empty reply or one with non-empty error text goes to onError; otherwise the parsed
	 * preferences go to onSuccess.
	 */
	public static void getCustAffPrefByCustId(Context context, int custId,
			final CustAffPrefCallback callback) throws JSONException {
		JsonRpcJavaClient jsonRpcClient = new JsonRpcJavaClient(
				Config.getAuthToken(), Config.getServletUrl());

		JSONObject args = new JSONObject();
		// The parameter object is serialized and placed under the single key "params".
		args.put("params", GsonUtils.toJson(new Ws_CustAffPrefParam(custId,
				DeviceUtils.getDeviceId(context))));
		jsonRpcClient.call("GetCustAffPref", args, new JsonRpcClient.Callback() {
			@Override
			public void onSuccess(Object data) {
				if (data != null) {
					try {
						Ws_CustAffPref obj = GsonUtils.fromJson(
								data.toString(), Ws_CustAffPref.class);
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
					callback.onError("Empty response");
				}
			}

			@Override
			public void onError(JsonRpcException caught) {
				Logger.print(TAG, "error " + caught.getMessage());
				callback.onError(caught.getMessage());
			}
		});
	}

	/**
	 * Sends the given preference items for custId in a Ws_SaveCustAffPrefParam. The reply data is
	 * not inspected: onSuccess fires whenever the client reports success, whatever the reply
	 * holds, and onError only for a JsonRpcException.
	 */
	public static void SaveCustAffPrefByCustId(Context context, int custId,
			List<Ws_CustAffPrefItem> custAffPrefItems,
			final SaveCustAffPrefCallback callback) throws JSONException {
		JsonRpcJavaClient jsonRpcClient = new JsonRpcJavaClient(
				Config.getAuthToken(), Config.getServletUrl());

		JSONObject args = new JSONObject();
		Ws_SaveCustAffPrefParam param = new Ws_SaveCustAffPrefParam(custId,
				DeviceUtils.getDeviceId(context));
		// The list is set on the parameter before serialization, so the items it holds at this
		// point are what gets sent.
		param.setAffiliateCustPrefItems(custAffPrefItems);
		args.put("params", GsonUtils.toJson(param));
		jsonRpcClient.call("SaveCustAffPref", args, new JsonRpcClient.Callback() {
			@Override
			public void onSuccess(Object data) {				
				callback.onSuccess();
			}

			@Override
			public void onError(JsonRpcException caught) {
				Logger.print(TAG, "error " + caught.getMessage());
				callback.onError(caught.getMessage());
			}
		});
	}
	
}
