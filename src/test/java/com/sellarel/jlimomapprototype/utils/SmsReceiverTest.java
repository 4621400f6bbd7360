/*
 * Tests SmsReceiver with hand-built SMS-DELIVER PDUs, and offers smsIntent to the activation test.
 * deliverPdu assembles one PDU byte by byte. smsIntent wraps one PDU per text part in an
 * SMS_RECEIVED intent with the pdus and format extras, so onReceive can be called directly. Each
 * test registers a callback that collects codes and checks which codes reach it.
 */
package com.sellarel.jlimomapprototype.utils;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import com.android.internal.telephony.GsmAlphabet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

    /** An SMS-DELIVER PDU as the radio hands it over, text in the GSM 7-bit alphabet. */
    static byte[] deliverPdu(String text) throws Exception {
        // The header fields are written in PDU order, and the packed text comes after the
        // timestamp.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);                                   // no SMSC address
        out.write(0x04);                                   // SMS-DELIVER
        out.write(0x04); out.write(0x81);                  // sender: 4 digits, unknown type
        out.write(0x21); out.write(0x43);                  // "1234"
        out.write(0x00); out.write(0x00);                  // PID, DCS (7-bit)
        byte[] time = {0x62, 0x21, 0x71, 0x21, 0x43, 0x65, 0x00};
        out.write(time, 0, time.length);
        byte[] packed = GsmAlphabet.stringToGsm7BitPacked(text); // first byte is the septet count
        out.write(packed, 0, packed.length);
        return out.toByteArray();
    }

    static Intent smsIntent(String... parts) throws Exception {
        // Each part becomes its own PDU, the way a long message arrives split across several.
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) pdus[i] = deliverPdu(parts[i]);
        Bundle extras = new Bundle();
        extras.putSerializable("pdus", pdus);
        // The 3gpp format tells the platform parser to read the bytes as GSM PDUs.
        extras.putString("format", "3gpp");
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtras(extras);
    }

    @Test
    public void activationCodeReachesEveryCallback() throws Exception {
        SmsReceiver receiver = new SmsReceiver();
        final List<String> codes = new ArrayList<>();
        receiver.addCallback(codes::add);

        // Two parts that only form a code message when joined; the test expects them read as one
        // text, giving 5678.
        receiver.onReceive(RuntimeEnvironment.getApplication(), smsIntent("Enter activation code: ", "5678"));
        // This text has no activation prefix, so its 42 must not be taken as a code.
        receiver.onReceive(RuntimeEnvironment.getApplication(), smsIntent("Hello, no code here 42"));

        // Exactly one code in all; the second message adds nothing.
        assertEquals(List.of("5678"), codes);
    }

    @Test
    public void aNewLongCodeIsCutToFourDigits() throws Exception {
        SmsReceiver receiver = new SmsReceiver();
        final List<String> codes = new ArrayList<>();
        receiver.addCallback(codes::add);

        // A six-digit code after the prefix.
        receiver.onReceive(RuntimeEnvironment.getApplication(), smsIntent("Enter activation code: 123456"));

        // Only the first four digits reach the callback, so 123456 gives 1234.
        assertEquals(List.of("1234"), codes);
    }
}
