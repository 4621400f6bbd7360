/*
 * Wraps the payment-related JSON-RPC calls and mirrors the server's payment list into the local
 * database. The four remote methods share one pattern: build a JsonRpcJavaClient from the
 * configured auth token and servlet URL, serialize a parameter object that includes the device id,
 * send it under a single "params" key, and report the parsed reply or the error text through the
 * caller's callback. savePayments and loadPayments both clear the customer's stored rows and
 * rewrite them as card, card-in-car, cash and account rows; loadPayments first fetches the list
 * through getPayments. hasAccount and the is* helpers classify payment type codes against fixed
 * delimited lists.
 */
package com.sellarel.jlimomapprototype.utils;

import android.content.Context;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcClient;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcException;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcJavaClient;
import com.sellarel.ws.obj.param.Ws_GetAccountInfoParam;
import com.sellarel.ws.obj.param.Ws_GetPaymentsParam;
import com.sellarel.ws.obj.param.Ws_RemovePaymentParam;
import com.sellarel.ws.obj.param.Ws_SavePaymentParam;
import com.sellarel.ws.obj.payment.Ws_Payment;
import com.sellarel.ws.obj.payment.Ws_Payments;
import com.sellarel.ws.obj.payment.Ws_SavePaymentResult;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentUtils {


    /**
     * Sends one payment to the server's SavePayment method for the given customer. When context is
     * null nothing is sent and the callback is not invoked at all.
     */
    public static void savePayment(final Context context,
                                   int custId,
                                   Ws_Payment payment,
                                   final SavePaymentCallback callback) {

        if (context != null) {

            // A new client is built on every call from the current Config values, so a changed
            // token or URL is picked up by the next request.
            JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(),
                    Config.getServletUrl());

            try {
                Ws_SavePaymentParam args = new Ws_SavePaymentParam(payment,
                        DeviceUtils.getDeviceId(context),
                        custId);

                JSONObject namedParameters = new JSONObject();

                // The value of "params" is the Gson JSON text of the parameter object stored as a
                // string, not a nested JSON object.
                namedParameters.put("params", GsonUtils.toJson(args));

                client.call("SavePayment", namedParameters, new JsonRpcClient.Callback() {
                    @Override
                    public void onSuccess(Object data) {
                        if (data != null) {
                            try {
                                // A reply counts as failed when its error field is non-null and
                                // non-empty; an empty error string is treated as success.
                                Ws_SavePaymentResult res = GsonUtils.fromJson(data.toString(), Ws_SavePaymentResult.class);
                                if (res.getError() != null && !"".equals(res.getError())) {
                                    callback.onError(res.getError());
                                } else {
                                    callback.onSuccess(res);
                                }
                            } catch (Exception ex) {
                                // Any exception in this block reaches here and becomes onError
                                // with its message. That includes a parse failure and an exception
                                // thrown from the caller's own onSuccess.
                                callback.onError(ex.getMessage());
                            }
                        } else {
                            // A null reply body is reported as an error rather than passed on.
                            callback.onError("Unknown error - data is null");
                        }
                    }

                    @Override
                    public void onError(JsonRpcException caught) {
                        // Transport or RPC failures from the client are passed on as their message
                        // text only.
                        callback.onError(caught.getMessage());
                    }
                });

            } catch (JSONException e) {
                // Reached if building or sending the request throws JSONException; the message
                // goes to the callback and the stack trace is also printed.
                callback.onError(e.getMessage());
                e.printStackTrace();
            }

        }

    }



    /**
     * Asks the server's RemovePayment method to delete the payment with the given sequence number
     * for the customer. Unlike savePayment, there is no null-context check here.
     */
    public static void removePayment(final Context context,
                                   int custId,
                                   int paymentSeqNum,
                                   final RemovePaymentCallback callback) {

        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(),
                Config.getServletUrl());

        try {
            Ws_RemovePaymentParam args = new Ws_RemovePaymentParam(custId,
                    DeviceUtils.getDeviceId(context),
                    paymentSeqNum);

            JSONObject namedParameters = new JSONObject();

            namedParameters.put("params", GsonUtils.toJson(args));

            client.call("RemovePayment", namedParameters, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(Object data) {
                    if (data != null) {
                        try {
                            // The reply is parsed with the save-result class only to read its
                            // error field; nothing from it is handed to the caller.
                            Ws_SavePaymentResult res = GsonUtils.fromJson(data.toString(), Ws_SavePaymentResult.class);
                            if (res.getError() != null && !"".equals(res.getError())) {
                                callback.onError(res.getError());
                            } else {
                                callback.onSuccess();
                            }
                        } catch (Exception ex) {
                            callback.onError(ex.getMessage());
                        }
                    } else {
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
     * Fetches the customer's payment list. The reply is parsed into Ws_Payments, whose card,
     * account, cash and card-in-car fields feed savePayments and loadPayments.
     */
    public static void getPayments(final Context context,
                                     int custId,
                                     final GetPaymentsCallback callback) {

        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(),
                Config.getServletUrl());

        try {
            Ws_GetPaymentsParam args = new Ws_GetPaymentsParam(DeviceUtils.getDeviceId(context),
                    custId,
                    false,
                    false);

            JSONObject namedParameters = new JSONObject();

            namedParameters.put("params", GsonUtils.toJson(args));

            client.call("GetPayments", namedParameters, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(Object data) {
                    if (data != null) {
                        try {
                            Ws_Payments res = GsonUtils.fromJson(data.toString(), Ws_Payments.class);
                            if (res.getError() != null && !"".equals(res.getError())) {
                                callback.onError(res.getError());
                            } else {
                                callback.onSuccess(res);
                            }
                        } catch (Exception ex) {
                            callback.onError(ex.getMessage());
                        }
                    } else {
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
     * Looks up one account by company id and account display id and returns the parsed
     * Ws_MobileAccount. It stores nothing locally; saveAccount can be used for that.
     */
    public static void getAccountInfo(final Context context,
                                         int custId,
                                         String compId,
                                         String acctDisplayId,
                                         final GetAccountInfoCallback callback) {

        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(),
                Config.getServletUrl());

        try {
            Ws_GetAccountInfoParam args = new Ws_GetAccountInfoParam(custId,
                                                                 DeviceUtils.getDeviceId(context),
                                                                 compId,
                                                                 acctDisplayId);

            JSONObject namedParameters = new JSONObject();

            namedParameters.put("params", GsonUtils.toJson(args));

            client.call("GetAccountInfo", namedParameters, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(Object data) {
                    if (data != null) {
                        try {
                            Ws_MobileAccount res = GsonUtils.fromJson(data.toString(), Ws_MobileAccount.class);
                            if (res.getError() != null && !"".equals(res.getError())) {
                                callback.onError(res.getError());
                            } else {
                                callback.onSuccess(res);
                            }
                        } catch (Exception ex) {
                            callback.onError(ex.getMessage());
                        }
                    } else {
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
     * Replaces the stored payment rows of the current profile's customer with the contents of an
     * already fetched Ws_Payments. The customer id comes from AppState's current profile rather
     * than a parameter, so the list passed in should belong to that profile.
     */
    public static void savePayments(final Context context,
                                    Ws_Payments payments) {
        boolean paymentsFound = false;
        boolean defaultFound = false;
        PaymentObj pObj;
        DbProvider db = new DbProvider(context);


        // Existing rows are deleted first so that payments removed on the server do not linger;
        // the inserts below rebuild the whole set.
        db.deletePayments(AppState.getCurrentProfile(context).getCustId());

        // When the card-in-car flag is set, the card list is ignored entirely and a single
        // placeholder card row is written instead.
        boolean ccInCar = payments.isCcInCar();
        if (!ccInCar) {
            if (payments.getCreditCards() != null && !payments.getCreditCards().isEmpty()) {
                for (Ws_Payment payment : payments.getCreditCards()) {
                    // Entries in the card list whose isCreditCard is false are skipped and do not
                    // count toward paymentsFound.
                    if (payment.isCreditCard()) {

                        pObj = new PaymentObj();

                        // defaultFound records whether any stored card is flagged default; the
                        // cash row below depends on it.
                        if (payment.getIsDefault()) {
                            defaultFound = true;
                        }

                        pObj.setDefault(payment.getIsDefault());
                        pObj.setDisplayStr(payment.getCreditCardInfo().getDisplayNumber());
                        pObj.setFopSeqNum(payment.getSeqInt());
                        pObj.setPaymentType(payment.getType());

                        db.savePayment(AppState.getCurrentProfile(context).getCustId(), pObj);

                        paymentsFound = true;
                    }
                }
            }
        } else {

            pObj = new PaymentObj();

            pObj.setDefault(false);
            pObj.setDisplayStr("Credit card in car");
            // Fixed sequence number for the card-in-car row; the cash row uses -99.
            pObj.setFopSeqNum(-98);
            pObj.setPaymentType("CC");

            db.savePayment(AppState.getCurrentProfile(context).getCustId(), pObj);

        }

        if (payments.isCashEnabled()) {

            // Worked cases: two cards with neither marked default give paymentsFound true and
            // defaultFound false, so cash becomes default. With one default card and no card in
            // car, cash is not default.
            pObj = new PaymentObj();

            pObj.setDefault(!paymentsFound || !defaultFound || ccInCar); // Cash is default only if no ccs found in ws response or no default cc found or cc in car exist
            pObj.setDisplayStr("CASH");
            pObj.setFopSeqNum(-99);
            pObj.setPaymentType("CA");

            db.savePayment(AppState.getCurrentProfile(context).getCustId(), pObj);

        }

        // Accounts go through saveAccount, which drops any account without a display id.
        if (payments.getAccounts() != null && !payments.getAccounts().isEmpty()) {

            for (Ws_MobileAccount acct : payments.getAccounts()) {

                saveAccount(db, context, acct);

            }

        }

    }



    /**
     * Stores one account row under the current profile's customer id. Null accounts and accounts
     * whose display id is null or empty are ignored silently. A null db is replaced with a new
     * DbProvider, so callers outside savePayments can pass null.
     */
    public static void saveAccount(DbProvider db,
                                   final Context context,
                                   Ws_MobileAccount acct) {
        if (acct != null &&
            acct.getAccountDispId() != null &&
            !acct.getAccountDispId().isEmpty()) {

            if (db == null) {
                db = new DbProvider(context);
            }

            db.savePayment(AppState.getCurrentProfile(context).getCustId(), acct);
        }
    }



    /**
     * Fetches payments from the server and, on success, rewrites the local rows for custId using
     * the same card, card-in-car and cash rules as savePayments, then signals callback.onSuccess.
     * Unlike savePayments, it keys rows by the passed custId rather than the current profile. It
     * also writes every account directly, without the display-id check that saveAccount applies.
     */
    public static void loadPayments(final Context context,
                                    int custId,
                                    final LoadPaymentsCallback callback) {

        getPayments(context,
                custId,
                new GetPaymentsCallback() {
                    @Override
                    public void onSuccess(Ws_Payments payments) {
                        boolean paymentsFound = false;
                        boolean defaultFound = false;
                        PaymentObj pObj;
                        DbProvider db = new DbProvider(context);


                        // Deletion happens only after a successful fetch, so an error reply leaves
                        // the previously stored rows untouched.
                        db.deletePayments(custId);

                        boolean ccInCar = payments.isCcInCar();
                        if (!ccInCar) {
                            if (payments.getCreditCards() != null && !payments.getCreditCards().isEmpty()) {
                                for (Ws_Payment payment : payments.getCreditCards()) {
                                    if (payment.isCreditCard()) {

                                        pObj = new PaymentObj();

                                        if (payment.getIsDefault()) {
                                            defaultFound = true;
                                        }

                                        pObj.setDefault(payment.getIsDefault());
                                        pObj.setDisplayStr(payment.getCreditCardInfo().getDisplayNumber());
                                        pObj.setFopSeqNum(payment.getSeqInt());
                                        pObj.setPaymentType(payment.getType());

                                        db.savePayment(custId, pObj);

                                        paymentsFound = true;
                                    }
                                }
                            }
                        } else {

                            pObj = new PaymentObj();

                            pObj.setDefault(false);
                            pObj.setDisplayStr("Credit card in car");
                            pObj.setFopSeqNum(-98);
                            pObj.setPaymentType("CC");

                            db.savePayment(custId, pObj);

                        }

                        if (payments.isCashEnabled()) {

                            pObj = new PaymentObj();

                            pObj.setDefault(!paymentsFound || !defaultFound || ccInCar); // Cash is default only if no ccs found in ws response or no default cc found or cc in car exist
                            pObj.setDisplayStr("CASH");
                            pObj.setFopSeqNum(-99);
                            pObj.setPaymentType("CA");

                            db.savePayment(custId, pObj);

                        }

                        if (payments.getAccounts() != null && !payments.getAccounts().isEmpty()) {

                            for (Ws_MobileAccount acct : payments.getAccounts()) {

                                db.savePayment(custId, acct);

                            }

                        }
                        // Called after every savePayment call above has returned.
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(String msg) {
                        // Errors from getPayments, including the server's error field, are
                        // forwarded unchanged, and no rows are deleted.
                        callback.onError(msg);
                    }
                });

    }


    /**
     * Checks the locally stored rows, not the server. Returns true at the first row whose type
     * code is found in the same list that isAccount uses, and false when there are no rows.
     */
    public static boolean hasAccount(final Context context,
                              int custId) {

        DbProvider db = new DbProvider(context);

        List<PaymentObj> paymentObjList = db.getPaymentObjList(custId);

        for (PaymentObj pObj : paymentObjList) {
            if (pObj.getPaymentType() != null && ";CH;CV;PV;".contains(pObj.getPaymentType())) {
                return true;
            }
        }

        return false;

    }


    /**
     * Type codes are matched by substring search in a semicolon-delimited list, so a code such as
     * "CV" matches; a null code is never a match. isCreditCard and isCash work the same way with
     * their own lists.
     */
    public static boolean isAccount(String paymentType) {
        return paymentType != null && ";CH;CV;PV;".contains(paymentType);
    }

    public static boolean isCreditCard(String paymentType) {
        return paymentType != null && ";1C;AE;DC;DS;JB;MC;VI;".contains(paymentType);
    }

    public static boolean isCash(String paymentType) {
        return paymentType != null && ";CA;".contains(paymentType);
    }


    /**
     * Callback contracts for the remote calls and loadPayments. The error text comes from the
     * server's error field, an exception message, or the fixed null-data message.
     */
    public interface SavePaymentCallback {
        void onSuccess(Ws_SavePaymentResult result);
        void onError(String errorStr);
    }

    public interface RemovePaymentCallback {
        void onSuccess();
        void onError(String errorStr);
    }

    public interface GetPaymentsCallback {
        void onSuccess(Ws_Payments response);
        void onError(String errorStr);
    }

    public interface LoadPaymentsCallback {
        void onSuccess();
        void onError(String errorStr);
    }

    public interface GetAccountInfoCallback {
        void onSuccess(Ws_MobileAccount account);
        void onError(String errorStr);
    }


    /**
     * Mutable pair of account id and password held in public fields.
     */
    public static class AccountHolder {
        public String accountId;
        public String password;

        /**
         * Valid only when both fields are non-null and contain something other than whitespace, so
         * "  " fails.
         */
        public boolean isValid() {
            return accountId != null && !accountId.trim().isEmpty() &&
                   password != null && !password.trim().isEmpty();
        }

    }


}
