/*
 * Listens for SMS broadcasts and joins the message parts. When the text carries the activation
 * prompt, it extracts the digits and passes the code to every registered callback. getInstance
 * provides one shared instance that holds the callback set and the last code delivered.
 */
package com.sellarel.jlimomapprototype.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.HashSet;
import java.util.Set;

public class SmsReceiver extends BroadcastReceiver {

    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Lazily created shared instance; getInstance is synchronized, so concurrent first calls still
     * create only one.
     */
    private static SmsReceiver smsReciver = null;
    /**
     * Last code delivered; the next code is compared against it to decide whether to trim.
     */
    private String code = "";
    private Set<SmsReceiverCallback> callbackSet = new HashSet<>();

    public synchronized static SmsReceiver getInstance() {
        if (smsReciver == null) {
            smsReciver = new SmsReceiver();
        }
        return smsReciver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(SMS_RECEIVED)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Object[] pdus = (Object[]) bundle.get("pdus");
                final SmsMessage[] messages = new SmsMessage[pdus.length];
                if (messages.length == 0) return;
                // A multipart SMS arrives as several PDUs, and their bodies are joined in order
                // before the text is searched.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < pdus.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    sb.append(messages[i].getMessageBody());
                }
                String sender = messages[0].getOriginatingAddress();
                String messageText = sb.toString();
                if (messageText.contains("Enter activation code:")) {
                    // Every non-digit character is removed, so all digits in the message run
                    // together: "Enter activation code: 5678, valid 10 min" yields "567810".
                    String code = messageText.replaceAll("[^0-9]", "");
                    if (code != null) {
                        // Only a code that differs from the stored one is cut to its first four
                        // digits, so "567810" becomes "5678". A repeat of the stored value passes
                        // through unchanged.
                        if(!this.code.equals(code)){
                            if (code.length() > 4) {
                                code = code.substring(0, 4);
                            }
                        }
                        // Callbacks run before the code is stored.
                        this.fireCallabck(code);
                        this.code = code;
                    }
                }
            }
        }
    }

    /**
     * Shares the instance lock with addCallback and removeCallback.
     */
    private synchronized void fireCallabck(String code) {
        for (SmsReceiverCallback callback : this.callbackSet) {
            callback.receivedActivationCode(code);
        }
    }

    /**
     * The HashSet keeps one entry per equal callback, and null is ignored.
     */
    public synchronized void addCallback(SmsReceiverCallback callback) {
        if (callback != null) {
            this.callbackSet.add(callback);
        }
    }

    public synchronized void removeCallback(SmsReceiverCallback callback) {
        if (callback != null) {
            this.callbackSet.remove(callback);
        }
    }

    public interface SmsReceiverCallback {
        void receivedActivationCode(String code);
    }
}
