/*
 * Wraps company-account server operations (add, check, add with email verification, edit, remove)
 * as JSON-RPC calls that all follow one pattern. Each method builds a parameter object that
 * includes the device id and serializes it into a JSONObject under the key "params". It sends that
 * object through a new JsonRpcJavaClient made from the configured auth token and servlet URL. The
 * reply is parsed into a result type, and its error text decides between the caller's onError and
 * onSuccess. No state is kept between calls, and a JSONException from building the request goes to
 * the callback rather than being thrown.
 */
package com.sellarel.jlimomapprototype.utils;

import android.content.Context;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcClient;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcException;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcJavaClient;
import com.sellarel.ws.obj.Ws_Base;
import com.sellarel.ws.obj.param.Ws_AddAccountWithEmailVerficationParam;
import com.sellarel.ws.obj.param.Ws_AddCompanyAccountParam;
import com.sellarel.ws.obj.param.Ws_EditCompanyAccountParam;
import com.sellarel.ws.obj.param.Ws_RemoveCompanyAccountParam;
import com.sellarel.ws.obj.payment.Ws_SavePaymentResult;
import com.sellarel.ws.obj.payment.account.Ws_AddAccountWithEmailVerificationResult;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyAccountUtils {

	/**
	 * Reports the outcome of both addCompanyAccount and checkCompanyAccount; onError gets the
	 * server's error text, an exception message, or a fixed message for a null reply.
	 */
	public interface AddCompanyAccountCallback {
		public void onSuccess();
		public void onError(String err);
	}

	/**
	 * Asks the server to link accountId and password to customer custId under company cmpId,
	 * optionally as the default account. onSuccess means the parsed Ws_SavePaymentResult carried
	 * no error text; the result object itself is not passed back.
	 */
	public static void addCompanyAccount(
			final Context context,
			final String cmpId,
			final int custId,
			final String accountId,
			final String password, 
			final boolean isDefault,
			final AddCompanyAccountCallback callback) {

		// A new client per call, so the auth token and servlet URL are read from Config each time
		// and a changed token is used from the next request on.
		JsonRpcJavaClient jsonRpcClient = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
		try {
			Ws_AddCompanyAccountParam args = new Ws_AddCompanyAccountParam(
					cmpId, DeviceUtils.getDeviceId(context), custId, accountId, password, isDefault);					
			JSONObject params = new JSONObject();
			// The whole argument object travels serialized under the single key "params".
			params.put("params", GsonUtils.toJson(args));		
			jsonRpcClient.call("AddCompanyAccount", params, new JsonRpcClient.Callback() {
				@Override
				public void onSuccess(Object data) {
					// A null reply has nothing to parse, so it becomes a fixed error message
					// rather than a success.
					if (data != null) {	
						try {							
							Ws_SavePaymentResult obj = GsonUtils.fromJson(data.toString(), Ws_SavePaymentResult.class);							
							// Only non-empty error text counts as failure: a null error and ""
							// both lead to onSuccess.
							if (obj.getError() != null && !"".equals(obj.getError())) {
								callback.onError(obj.getError());
							}
							else {								
									callback.onSuccess();  							
							}
						}
						catch(Exception e) {
							// Any exception while parsing or inspecting the reply is caught here
							// and reported through onError with its message, so it never reaches
							// the caller as a throw.
							callback.onError(e.getMessage());
						}
					}
					else {
						callback.onError("Unknown error - data is null");
					}
				}
				@Override
				public void onError(JsonRpcException caught) {	
					// Failures reported by the RPC client itself are passed on as their message
					// text only.
					callback.onError(caught.getMessage());
				}
			}); 



		} catch (JSONException e) {
			// Putting into the JSONObject can throw JSONException; it reaches the callback like a
			// server error, and its stack trace is also printed.
			callback.onError(e.getMessage());
			e.printStackTrace();				
		}
	}

	/**
	 * Sends the same parameter type as addCompanyAccount to CheckCompanyAccount, but with cmpId
	 * null and custId 0, so only the account, password and default flag are given; the reply
	 * handling is identical.
	 */
	public static void checkCompanyAccount(
			final Context context,
			final String accountId,
			final String password, 
			final boolean isDefault,
			final AddCompanyAccountCallback callback) {

		JsonRpcJavaClient jsonRpcClient = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
		try {
			Ws_AddCompanyAccountParam args = new Ws_AddCompanyAccountParam(
					null, DeviceUtils.getDeviceId(context), 0, accountId, password, isDefault);					
			JSONObject params = new JSONObject();
			params.put("params", GsonUtils.toJson(args));		
			jsonRpcClient.call("CheckCompanyAccount", params, new JsonRpcClient.Callback() {
				@Override
				public void onSuccess(Object data) {
					if (data != null) {	
						try {							
							Ws_SavePaymentResult obj = GsonUtils.fromJson(data.toString(), Ws_SavePaymentResult.class);							
							if (obj.getError() != null && !"".equals(obj.getError())) {
								callback.onError(obj.getError());
							}
							else {								
									callback.onSuccess();  							
							}
						}
						catch(Exception e) {
							callback.onError(e.getMessage());
						}
					}
					else {
						callback.onError("Unknown error - data is null");
					}
				}
				@Override
				public void onError(JsonRpcException caught) {	
					callback.onError(caught.getMessage());
				}
			}); 



		} catch (JSONException e) {
			callback.onError(e.getMessage());
			e.printStackTrace();				
		}
	}
	
	
	public static interface AddAccountWithEmailVerificationCallback {
		void onSuccess(Ws_AddAccountWithEmailVerificationResult res);
		void onError(String err);		
	}

	/**
	 * Requests adding accountId for custId with email verification; unlike the other operations,
	 * success hands the parsed Ws_AddAccountWithEmailVerificationResult to the caller.
	 */
	public static void addAccountWithEmailVerification(final Context context,
			final int custId, final String accountId, final AddAccountWithEmailVerificationCallback callback) {
		JsonRpcJavaClient jsonRpcClient = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
		try {
			Ws_AddAccountWithEmailVerficationParam args = 
					new Ws_AddAccountWithEmailVerficationParam(custId, DeviceUtils.getDeviceId(context), accountId);
			JSONObject params = new JSONObject();		
			params.put("params", GsonUtils.toJson(args));		
			jsonRpcClient.call("AddAccountWithEmailVerification", params, new JsonRpcClient.Callback() {
				@Override
				public void onSuccess(Object data) {
					if (data != null) {	
						try {							
							Ws_AddAccountWithEmailVerificationResult obj = 
									GsonUtils.fromJson(data.toString(), Ws_AddAccountWithEmailVerificationResult.class);							
							if (obj.getError() != null && !"".equals(obj.getError())) {
								callback.onError(obj.getError());
							}
							else {								
								// The whole result goes to the caller only when its error text is
								// null or empty.
								callback.onSuccess(obj);									
							}
						}
						catch(Exception e) {
							callback.onError(e.getMessage());
						}
					}
					else {
						callback.onError("Unknown error - data is null");
					}
				}
				@Override
				public void onError(JsonRpcException caught) {	
					callback.onError(caught.getMessage());
				}
			});
		} catch (JSONException e) {
			callback.onError(e.getMessage());
			e.printStackTrace();				
		}
	}


	/**
	 * Sends the changed Ws_MobileAccount for custId; the reply is read only as Ws_Base, so its
	 * error text is all that decides the outcome.
	 */
	public static void editCompanyAccount(
			final Context context, final int custId, final Ws_MobileAccount mobileAcct, final EditCompanyAccountCallback callback) {
		JsonRpcJavaClient jsonRpcClient = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
		try {
			Ws_EditCompanyAccountParam args = new Ws_EditCompanyAccountParam(
					DeviceUtils.getDeviceId(context), custId, mobileAcct);				
			JSONObject params = new JSONObject();	   	
			params.put("params", GsonUtils.toJson(args));		
			jsonRpcClient.call("EditCompanyAccount", params, new JsonRpcClient.Callback() {
				@Override
				public void onSuccess(Object data) {
					if (data != null) {	
						try {							
							Ws_Base obj = GsonUtils.fromJson(data.toString(), Ws_Base.class);							
							if (obj.getError() != null && !"".equals(obj.getError())) {
								callback.onError(obj.getError());
							}
							else {								
								callback.onSuccess();  							
							}
						}
						catch(Exception e) {
							callback.onError(e.getMessage());
						}
					}
					else {
						callback.onError("Unknown error - data is null");
					}
				}
				@Override
				public void onError(JsonRpcException caught) {	
					callback.onError(caught.getMessage());
				}
			});
		} catch (JSONException e) {
			callback.onError(e.getMessage());
			e.printStackTrace(); 				
		}
	}

	/**
	 * Outcome of editCompanyAccount; onSuccess carries no data.
	 */
	public static interface EditCompanyAccountCallback {
		public void onSuccess();
		public void onError(String err);
	}

	public static interface RemoveCompanyAccountCallback {
		public void onSuccess();
		public void onError(String err);
	}

	/**
	 * Asks the server to remove accountId for customer custId under company cmpId; the reply is
	 * handled as in editCompanyAccount.
	 */
	public static void removeCompayAccount(final Context context, final String cmpId, final int custId,  final String accountId, final RemoveCompanyAccountCallback callback) {
		JsonRpcJavaClient jsonRpcClient = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
		try {
			Ws_RemoveCompanyAccountParam args = new Ws_RemoveCompanyAccountParam(
					cmpId, DeviceUtils.getDeviceId(context), custId, accountId);					
			JSONObject params = new JSONObject();
			params.put("params", GsonUtils.toJson(args));		
			jsonRpcClient.call("RemoveCompanyAccount", params, new JsonRpcClient.Callback() {
				@Override
				public void onSuccess(Object data) {
					if (data != null) {	
						try {							
							Ws_Base obj = GsonUtils.fromJson(data.toString(), Ws_Base.class);							
							if (obj.getError() != null && !"".equals(obj.getError())) {
								callback.onError(obj.getError());
							}
							else {								
								callback.onSuccess();  							
							}
						}
						catch(Exception e) {
							callback.onError(e.getMessage());
						}
					}
					else {
						callback.onError("Unknown error - data is null");
					}
				}
				@Override
				public void onError(JsonRpcException caught) {	
					callback.onError(caught.getMessage());
				}
			});
		} catch (JSONException e) {
			callback.onError(e.getMessage());
			e.printStackTrace();				
		}
	}

}
