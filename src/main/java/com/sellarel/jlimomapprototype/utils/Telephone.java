/*
 * Parses and validates phone number strings and renders them for display. getTelephone hands the
 * input to compileTelephone. That method trims the input and picks a format by its leading plus
 * sign, a dot, a leading parenthesis or plain digits. It then checks the layout and stores the
 * number in num. toString later puts dots back into non-international numbers. The static helpers
 * validateAR_CF and formatMobileNumber work on raw strings and do not use num.
 */
package com.sellarel.jlimomapprototype.utils;

import java.text.ParseException;

public class Telephone {
    private String num;

    public static Telephone getTelephone(String number) throws ParseException {
        return compileTelephone(number);
    }

    private boolean isInternational(String number) {
        return number.indexOf("+") == 0;
    }

    /**
     * Every failure is a ParseException with offset -1. Each branch runs its validate check before
     * its parse method, because the parse methods delete fixed indexes that only the checked
     * layout guarantees. A null from parsing means the remaining text is not numeric, and it also
     * throws.
     */
    private static Telephone compileTelephone(String number) throws ParseException {
        if (number == null || number.trim().length() == 0)
            throw new ParseException("No Telephone Provided", -1);

        number = number.trim();

        if (number.length() > 20)
            throw new ParseException("Telephone Length is Greater than Maximum Length [20]", -1);

        Telephone telephone = new Telephone();

        if (telephone.isInternational(number)) {
            if (telephone.validateInternational(number)) {
                telephone.num = number;
            } else {
                throw new ParseException("Invalid International Phone Number Format", -1);
            }
        } else if (number.indexOf(".") > 0) { // Validate dotted stile phone number
            if (telephone.validateDottedNumber(number) && telephone.parseDottedNumber(number) != null) {
                telephone.num = telephone.parseDottedNumber(number);
            } else {
                throw new ParseException("Invalid Telephone [" + number + "].", -1);
            }
        } else if (number.indexOf("(") == 0) {
            if (telephone.validateParenNumber(number) && telephone.parseParenNumber(number) != null)
                telephone.num = telephone.parseParenNumber(number);
            else
                throw new ParseException("Invalid Telephone [" + number + "].", -1);
        } else {
            // Plain input must be exactly 10 characters that Double.parseDouble accepts, and it is
            // stored exactly as typed.
            if (!telephone.validateOnlyNumber(number)) {
                throw new ParseException("Invalid Telephone [" + number + "].", -1);
            } else {
                telephone.num = number;
            }
        }

        return telephone;
    }

    private String parseDottedNumber(String num) {
        StringBuffer sb = new StringBuffer(num);
        // Indexes shift after the first delete. For 555.123.4567, removing index 3 gives
        // 555123.4567, whose second dot now sits at index 6, which leaves 5551234567.
        sb.deleteCharAt(3);
        sb.deleteCharAt(6);

		/* Re-verify number */
        if (!isNumber(sb.toString()))
            return null;

        return sb.toString();
    }

    private String parseParenNumber(String num) {
        StringBuffer sb = new StringBuffer(num);
        // Each delete shifts the rest left, so (555)-123-4567 becomes 555)-123-4567, then
        // 555-123-4567, then 555123-4567, then 5551234567.
        sb.deleteCharAt(0); // (
        sb.deleteCharAt(3); // )
        sb.deleteCharAt(3); // -
        sb.deleteCharAt(6); // -
		
		/* Re-verify number */
        if (!isNumber(sb.toString()))
            return null;

        return sb.toString();
    }


    private boolean validateDottedNumber(String num) {
        boolean result = false;

        if (num.length() == 12) {
            StringBuffer sb = new StringBuffer(num);

            if (sb.charAt(3) == '.' && sb.charAt(7) == '.')
                result = true;
        }

        return result;
    }

    private boolean validateParenNumber(String num) {
        boolean result = false;

        if (num.length() == 14) {
            StringBuffer sb = new StringBuffer(num);

            if (sb.charAt(0) == '(' &&
                    sb.charAt(4) == ')' &&
                    sb.charAt(5) == '-' &&
                    sb.charAt(9) == '-')
                result = true;
        }

        return result;
    }

    private boolean isNumber(String number) {
        boolean result = false;
        try {
            // A value counts as a number whenever Double.parseDouble accepts it, so this is a
            // numeric-parse test rather than a digits-only check.
            Double.parseDouble(number);
            result = true;
        } catch (NumberFormatException e) {
            // do nothing
        }

        return result;
    }

    public String toString() {
        // num is null only when no number has been stored.
        if (num == null)
            return null;

        return isInternational(num) ? num : getFormatedNumber();
    }

    private String getFormatedNumber() {
        StringBuffer sb = new StringBuffer(num);
        // The second insert uses index 7 because the first dot already shifted the digits:
        // 5551234567 becomes 555.1234567, then 555.123.4567.
        sb.insert(3, '.');
        sb.insert(7, '.');

        return sb.toString();
    }

    private boolean validateOnlyNumber(String num) {
        if (num.length() != 10)
            return false;

        return (isNumber(num));
    }

    private boolean validateInternational(String number) {
        int i = number.indexOf("+");

        return (i >= 0 && isNumber(number.substring(1, number.length())));
    }

    /**
     * Checks the length of a phone number that may start with a 3 or 4 digit
     * area code separated by a space. A leading "15" adds three digits to the
     * expected length.
     *
     * @return true if the remaining number has the expected length
     */
    public static boolean validateAR_CF(String telNum) {
        boolean result = false;
        int maxNumLen = 0;

        String areaCd = "";
        // For example, 0351 1512345678 has its space at index 4, so the area code is 0351 and the
        // rest is 1512345678. The leading 15 adds 3 and the 4-digit code adds 7, so the expected
        // length 10 matches. With no space at index 3 or 4, the whole string must be 9 characters
        // long, or 12 if it starts with 15.
        if (telNum.length() >= 4 && telNum.charAt(3) == ' ') {
            areaCd = telNum.substring(0, 3); // assume 3 digit area code
            telNum = telNum.substring(4);
        } else if (telNum.length() >= 5 && telNum.charAt(4) == ' ') {
            areaCd = telNum.substring(0, 4); // assume 4 digit area code
            telNum = telNum.substring(5);
        }

        if (telNum.startsWith("15"))
            maxNumLen += 3;

        if (areaCd.length() == 3)
            maxNumLen += 8;
        else if (areaCd.length() == 4)
            maxNumLen += 7;
        else
            maxNumLen += 9;

        if (telNum.length() == maxNumLen) {
            result = true;
        }
        return result;
    }

    public static String formatMobileNumber(String telNum) {
        String result = telNum;

        // If any character is neither a digit nor in the strip list, getDigitsOnly returns null
        // and the input comes back unchanged. For example, (555) 123-4567 becomes 555.123.4567,
        // while +1 555 123 4567 gives 11 digits and is returned bare as 15551234567.
        String numDigitsOnly = Telephone.getDigitsOnly(telNum, "() +-[].");
        if (numDigitsOnly != null) { // all characters were either digits or in the ok to strip list
            if (numDigitsOnly.isEmpty()) {
                result = "";
            } else {
                result = Telephone.formatMobileNumber_US(numDigitsOnly);
            }
        }

        return result;
    }

    private static String getDigitsOnly(String telNum, String charsOKtoStrip) {
        StringBuffer sbDigitsOnly = new StringBuffer();
        char ch;
        for (int i = 0; i < telNum.length(); i++) {
            ch = telNum.charAt(i);
            if (Character.isDigit(ch)) {
                sbDigitsOnly.append(ch);
            } else if (charsOKtoStrip.indexOf(ch) < 0) {
                return null;
            }
        }
        return sbDigitsOnly.toString();
    }

    private static String formatMobileNumber_US(String numDigitsOnly) {
        if (numDigitsOnly.length() == 10) {
            return numDigitsOnly.substring(0,3) + '.' + numDigitsOnly.substring(3,6) + '.' + numDigitsOnly.substring(6);
        } else {
            return numDigitsOnly;
        }
    }
}
