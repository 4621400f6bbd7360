package com.sellarel.jlimomapprototype.utils;

import android.view.View;

import com.sellarel.jlimomapprototype.view.IconView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CreditCardUtils {

	private static List<String> discoverPref;
	private static List<String> mcPref;

	private CreditCardUtils() {
		super();
	}
	
	// Luhn checksum
	public static boolean isCCNumberValid(String ccType, String num) {
		boolean res = false;
		
		// Null, blank or non-numeric input returns false.
		if (num != null && !"".equals(num.trim()) && StringUtils.isNumeric(num)) {	
			
			// Digits are stored reversed, so index 0 is the check digit and every odd index
			// (second from the right) gets doubled. For example, "79927398713" sums to 70 and
			// passes.
			int[] ints = new int[num.length()];
			for (int i = 0; i < num.length(); i++) {
		    	ints[num.length()-i-1] = Integer.parseInt(num.substring(i, i+1));;	    	
		    }
		    
		    int sum = 0;
		    for (int i = 0; i < ints.length; i++) {
		         if ((i+1) % 2 == 0) {//even
		              ints[i] *= 2;
		              if (ints[i] > 9) {
		                   // For a doubled digit of 10 to 18, n % 10 + 1 equals its digit sum. For
		                   // example, 7 doubled is 14, giving 4 + 1 = 5.
		                   ints[i] = (ints[i] % 10) + 1;
		              }
		         }
		         sum += ints[i];
		    } 
		
		    if (sum % 10 == 0) {
		         res = true;
		    }
		}
		
		return res;
	}
	
	
	/**
	 * Returns "VI", "DC", "AE", "DS" or "MC" for the first prefix match, checked in that order.
	 * Returns null for blank or non-numeric input, or when nothing matches. Matching uses
	 * startsWith, so the six-digit ranges only match once six digits are entered.
	 */
	public static String predictCCType(String ccNumberPart)
	{		
		String res = null;
		
		if(ccNumberPart != null && !"".equals(ccNumberPart.trim())) {
			ccNumberPart = ccNumberPart.trim();
			
			if (!StringUtils.isNumeric(ccNumberPart)) {
				return res;
			}	
			
			if(StringUtils.startsWith(ccNumberPart, "4")) { //$NON-NLS-1$
				res = "VI";
			}		
			//Diners: 300-305, 309, 36, 38, 39
			else if(StringUtils.startsWithAny(ccNumberPart, new String[] {"300", "301", "302", "303", "304", "305", "309","36", "38", "39" })) {		
				res = "DC";		
			}
			
			//AMEX
			else if(StringUtils.startsWithAny(ccNumberPart, new String[] {"34", "37"})) { //$NON-NLS-1$
				res = "AE";
			}
			
			//Discover: 6011, 644-649, 65, 622126-622925
			else if (discoverPref == null) {
				//prepare once
				discoverPref = new ArrayList<String>(Arrays.asList("6011", "65"));//$NON-NLS-1$ //$NON-NLS-2$
				for (int i = 644; i <= 649; i++) {
					discoverPref.add(String.valueOf(i));				
				} 
				for (int i = 622126; i <= 622925; i++) {
					discoverPref.add(String.valueOf(i));				
				} 
			}				
			// discoverPref is always set when res is null here: the else-if chain skips its
			// initialization only when an earlier brand has matched.
			if (res == null && StringUtils.startsWithAny(ccNumberPart, discoverPref.toArray(new String[discoverPref.size()]))) {						
				res = "DS";		
			}	
			
			//MasterCard: 222100-272099, 51-55
			if (res == null) {
				// Built once on first need: 50,000 six-digit prefixes plus 51 to 55.
				if (mcPref == null) {
					mcPref = new ArrayList<String>();							
					for (int i = 222100; i <= 272099; i++) {
						mcPref.add(String.valueOf(i));				
					} 
					for (int i = 51; i <= 55; i++) {
						mcPref.add(String.valueOf(i));				
					}	
				}						
				if (StringUtils.startsWithAny(ccNumberPart, mcPref.toArray(new String[mcPref.size()]))) {						
					res = "MC";
				}
			}
			
			

		}
		return res;
	}
	

	
	/**
	 * Returns 0 for null or unknown types.
	 */
	public static int getMinCcNumberLength(String CCType) {
		int res = 15;
		
		if ("AE".equals(CCType)) {
			res = 15;
		}
		else if ("DC".equals(CCType)) {
			res = 14;
		}
		else if ("DS".equals(CCType)) {
			res = 16;
		}
		else if ("MC".equals(CCType)) {
			res = 16;
		}
		else if ("VI".equals(CCType)) {
			res = 15;
		}
		else {
			res = 0;
		}
		
		return res;
	}
	
	/**
	 * Splits on "/" into {month, year} as typed. For example, "4/9" gives {4, 9}; the year is not
	 * widened. Returns null for null or empty input, for anything other than exactly two parts, or
	 * for parts that are not integers.
	 */
	public static int[] getMonthYear(String expire) {
		int[] res = null;
		String month;
		String year;
		if (expire != null && !expire.isEmpty()) {
			String[] arr = expire.split("/");
			if (arr.length == 2) {
				try {
					month = arr[0];
					year = arr[1];
					int intYear = Integer.parseInt(year);
					int intMonth = Integer.parseInt(month);
					res = new int[] { intMonth, intYear };
				} catch (java.lang.NumberFormatException e) {
					return res;
				}
			}
		}
		
		return res;
	}

	/**
	 * The warning the card editors show for a typed card number, or null when there is none:
	 * empty input has none, fewer than 12 characters is too short, and a longer number must be of
	 * a known type and pass its check.
	 */
	public static String getCCNumberWarning(String num) {
		if ("".equals(num)) {
			return null;
		}
		if (num.length() < 12) {
			return "Credit card number is too short";
		}
		String ccType = predictCCType(num);
		if (ccType == null) {
			return "Unsupported credit card type";
		}
		return isCCNumberValid(ccType, num) ? null : "Invalid credit card number";
	}

	/**
	 * Shows the icon of the type predicted for a number of 12 or more characters and returns that
	 * type; an empty or unsupported number hides the icon, a shorter one leaves it as it is.
	 */
	public static String showPredictedType(IconView icon, String num) {
		String ccType = num.length() < 12 ? null : predictCCType(num);
		if (ccType != null) {
			icon.setIcon(ccType + ".png");
			icon.setVisibility(View.VISIBLE);
		} else if ("".equals(num) || num.length() >= 12) {
			icon.setVisibility(View.GONE);
		}
		return ccType;
	}

	/**
	 * True when the expiry month (0-11, as Calendar.MONTH) of the year is not before the month of
	 * since (a day with the time zeroed): only year and month decide.
	 */
	public static boolean isExpiryDateValid(Calendar since, int year, int month) {
		Calendar c = Calendar.getInstance(Locale.US);
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return !c.before(since);
	}

	/**
	 * The expiry as "MM/YY", e.g. month 3 (1-12) of 2019 gives "03/19".
	 */
	public static String formatExpire(int month, int year) {
		return String.format(Locale.US, "%02d/%02d", month, year % 100);
	}

}
