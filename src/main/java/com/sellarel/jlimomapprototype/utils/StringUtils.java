/*
 * Static string helpers: digit and prefix checks, random alphanumeric strings, suffix removal,
 * comma-list parsing, and date formatting. The date helpers take their patterns either from the
 * device settings through android.text.format.DateFormat or from a fixed day-month-year pattern.
 * date2StringFull also labels the current day with the word "Today", translated through
 * TranslationManager.
 */
package com.sellarel.jlimomapprototype.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateFormat;

import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.translator.TranslationManager;
import com.sellarel.jlimomapprototype.translator.impl.TranslationManagerImpl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class StringUtils {

    /**
     * 62 characters in three runs: lowercase at 0-25, uppercase at 26-51 and digits at 52-61.
     * randomString picks from a window of this order.
     */
    private static String randomStringData = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private StringUtils() {

    }

    /**
     * True only for one or more ASCII digits; null, "", "-1" and "1.5" are all false. Length is
     * not limited, so true does not mean the value fits in an int.
     */
    public static boolean isNumeric(String str) {
        String regex = "[0-9]+";
        if (str == null) {
            return false;
        }
        return str.matches(regex);
    }


    public static boolean startsWith(String source, String pattern) {
        // Unlike String.startsWith, an empty pattern gives false.
        if (pattern == null || pattern.isEmpty() || source == null) return false;
        return source.startsWith(pattern);
    }

    /**
     * An empty string in patterns matches every source, because String.startsWith("") is true.
     */
    public static boolean startsWithAny(String source, String[] patterns) {
        if (source == null || patterns == null || patterns.length == 0) return false;
        for (int i = 0; i < patterns.length; i++) {
            if (source.startsWith(patterns[i])) return true;
        }
        return false;
    }


    /**
     * Builds exactly maxLength characters from a window of randomStringData. Returns "" when
     * maxLength is not positive or when both flags are false. With capitals only, the window is
     * offset 0, size 52, covering both letter cases. With both flags it is size 62. With digits
     * only it is offset 52, size 10.
     */
    public static String randomString(int maxLength, boolean useCapital, boolean useDigits) {
        if (maxLength <= 0 || (!useCapital && !useDigits)) {
            return "";
        }
        Random r = new Random();
        int offset = 0;
        // Without letters, skip straight to the digits
        if (!useCapital) offset = 52;
        int random_max = 26;
        if (useCapital && useDigits) {
            random_max += 26 + 10;
        } else if (useCapital && !useDigits) {
            random_max += 26;
        } else if (!useCapital && useDigits) {
            random_max = 10;
        }
        char[] resChar = new char[maxLength];
        int index;
        char ch;
        for (int i = 0; i < maxLength; i++) {
            index = r.nextInt(random_max) + offset;
            ch = randomStringData.charAt(index);
            resChar[i] = ch;
        }
        return String.valueOf(resChar);
    }


    /**
     * Strips a single trailing occurrence, so removeEnd("a.txt.txt", ".txt") gives "a.txt". A null
     * or empty pattern returns the input unchanged.
     */
    public static String removeEnd(String input, String pattern) {
        if (input == null) return null;
        if (pattern == null || pattern.isEmpty()) return input;
        if (input.endsWith(pattern)) {
            return input.substring(0, input.length() - pattern.length());
        } else {
            return input;
        }
    }


    /**
     * Returns null for a null context and "" for a null date. Otherwise it formats day,
     * abbreviated month and four-digit year, followed by the device time pattern. A date on the
     * current day gives the word Today plus only the time.
     */
    @SuppressLint("SimpleDateFormat")
    public static String date2StringFull(Context context, Date date) {
        if (context == null) return null;
        String res = "";
        if (date != null) {

            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
            String pattern = sdf.toLocalizedPattern();

            // The time part follows the device 12/24-hour setting through
            // DateFormat.getTimeFormat.
            String timePattern = ((SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(context)).toLocalizedPattern();

            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern + " " + timePattern);

            Calendar currentDtm = Calendar.getInstance(context.getResources()
                    .getConfiguration().locale);
            Calendar calendar = Calendar.getInstance(context.getResources()
                    .getConfiguration().locale);
            currentDtm.setTimeInMillis(System.currentTimeMillis());
            calendar.setTime(date);

            // The year and the day of year are both compared, so only the current day is shown
            // as Today.
            if (currentDtm.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                    && currentDtm.get(Calendar.DAY_OF_YEAR) == calendar
                    .get(Calendar.DAY_OF_YEAR)) {
                dateFormat = new SimpleDateFormat(timePattern);
                String today = "Today";

                // Non-English languages look up a translation of "Today". If that lookup returns
                // null, the result is the bare English word with no time.
                if (!"EN".equals(AppState.getCurrentLangCode(context))) {
                    TranslationManager tm = new TranslationManagerImpl(
                            context);
                    today = tm.getTranslation(AppState.getCurrentLangCode(context), today);
                }

                if (today != null) {
                    res = today + " " + dateFormat.format(date);
                } else {
                    res = "Today";
                }
            } else {
                res = dateFormat.format(date);
            }
        }
        return res;
    }

    /**
     * Uses the device's short date format, so the context is needed.
     */
    public static String date2StringDate(Context context, Date date) {
        String res = "";
        if (date != null) {
            String datePattern = ((SimpleDateFormat) DateFormat.getDateFormat(context)).toLocalizedPattern();

            SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);

            res = dateFormat.format(date);
        }
        return res;
    }


    /**
     * Ignores context and always uses the fixed day, abbreviated month and year pattern in the
     * default locale.
     */
    public static String date2StringDateLongVersion(Context context, Date date) {
        String res = "";
        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
            String datePattern = sdf.toLocalizedPattern();

            SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);

            res = dateFormat.format(date);
        }
        return res;
    }


    public static String date2StringTime(Context context, Date date) {
        String res = "";
        if (date != null) {
            String timePattern = ((SimpleDateFormat) DateFormat.getTimeFormat(context)).toLocalizedPattern();

            SimpleDateFormat dateFormat = new SimpleDateFormat(timePattern);

            res = dateFormat.format(date);
        }
        return res;
    }




    /**
     * Whitespace-only strings count as empty.
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }


    /**
     * Splits on commas and parses each piece; pieces that are not integers stay 0. Null input
     * returns null. String.split drops trailing empty pieces, so "1,x,3" gives [1,0,3], "1,2,"
     * gives [1,2] and "" gives [0]. Spaces are not trimmed, so "1, 2" gives [1,0].
     */
    public static int[] stringWithIntValuesListedByCommaToIntArray(String stringWithInts) {
        int[] arrayWithInts = null;
        if (stringWithInts != null) {
            String[] arrayWithStringInts = stringWithInts.split(",");
            if (arrayWithStringInts != null && arrayWithStringInts.length > 0) {
                arrayWithInts = new int[arrayWithStringInts.length];
                for (int i = 0; i < arrayWithStringInts.length; i++) {
                    if (isInteger(arrayWithStringInts[i])) {
                        arrayWithInts[i] = Integer.parseInt(arrayWithStringInts[i]);
                    }
                }
            }
        }
        return arrayWithInts;
    }

    /**
     * Accepts an optional leading sign; values outside the int range throw inside parseInt and
     * give false.
     */
    private static boolean isInteger(String stringWithInt) {
        try{
            Integer.parseInt(stringWithInt);
            return true;
        }catch(NumberFormatException e){
            return false;
        }
    }

}
