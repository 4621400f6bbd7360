package com.sellarel.jlimomapprototype.utils;

import android.util.Patterns;

import java.util.regex.Pattern;

public class ValidationUtils {

    /**
     * An optional leading "+", then 7 to 15 digits (the E.164 maximum), once spaces, dots, dashes
     * and brackets are removed.
     */
    private static final Pattern PHONE_NUMBER = Pattern.compile("\\+?[0-9]{7,15}");

    private ValidationUtils() {
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Accepts "2125551234", "+442071234567" and "(212) 555-1234".
     */
    public static boolean isPhoneNumberValid(String phoneNumber) {
        if (phoneNumber == null) {
            return false;
        }
        String stripped = phoneNumber.trim().replaceAll("[\\s.()\\-]", "");
        return PHONE_NUMBER.matcher(stripped).matches();
    }

    /**
     * True when the password and its confirmation are equal and not null.
     */
    public static boolean isPasswordMatching(String password, String confirmPassword) {
        return password != null && password.equals(confirmPassword);
    }
}
