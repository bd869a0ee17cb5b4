/*
 * Static string helpers: splitting and joining on a delimiter, formatting seconds as m:ss or
 * h:m:ss, and keeping only the digits of a phone number.
 */
package rf.taxisoft.driver.android_base.core.utils;

import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	/**
	 * Split string by delimiter
	 * @param value String value to split
	 * @param delimiter split delimiter
	 * @return List of the non-empty parts
	 */
	public static List<String> splitString(String value, String delimiter) {
		if (value == null) {
			throw new IllegalArgumentException("Src string is null");
		}
		if (delimiter == null || delimiter.isEmpty()) {
			throw new IllegalArgumentException("Delimiter string is null or empty");
		}

		// Each delimiter match cuts off the text before it and empty pieces are dropped, so
		// 'a;;b;' split on ';' gives [a, b] and an empty value gives an empty list.
		List<String> res = new Vector<String>();
		String src = value;
		if (!src.isEmpty()) {
			int pos = src.indexOf(delimiter);
			while (-1 != pos) {
				String s = src.substring(0, pos);
				if (!s.isEmpty()) {
					res.add(s);
				}
				src = src.substring(pos + delimiter.length());
				pos = src.indexOf(delimiter);
			}
			if (!src.isEmpty()) {
				res.add(src);
			}
		}
		return res;
	}
	
	public static String joinStrings(List<String> items, String delimiter) {
		StringBuilder sb = new StringBuilder();
		for (String item : items) {
			// A delimiter is added only after something has been written, so leading empty items
			// add none: ['', 'a'] joins to 'a'.
			if (sb.length() > 0) {
				sb.append(delimiter);
			}
			sb.append(item);
		}
		return sb.toString();
	}

	public static String formatSecondsToMinutes(double dval) {
		boolean neg = dval < 0;
		double val = Math.abs(dval);
		// Minutes are not capped at 59: 3700.9 gives '61:40' and -90 gives '-1:30'; fractions of a
		// second are cut off.
		int mh = (int)(val / 60);
		return String.format("%s%d:%02d", neg ? "-" : "", mh, (int)(val - mh * 60));
	}

	public static String formatSecondsToHours(double dval, boolean floor) {
		boolean neg = dval < 0;
		double val = Math.abs(dval);
		int minutes = (int)(val / 60.);
		int seconds = (int)(val - minutes * 60);
		// For example, 3725 gives 62 minutes and 5 seconds, then 1 hour and 2 minutes, printed as
		// '1:2:05'; below an hour the form is m:ss.
		int hours = minutes / 60;
		minutes = minutes - hours * 60;
		if (hours != 0) {
			return String.format("%s%d:%d:%02d", neg ? "-" : "", hours, minutes, seconds  );
		}
		return String.format("%s%d:%02d", neg ? "-" : "", minutes, seconds);
	}

	private static Pattern _digitsPattern = Pattern.compile("(\\d+)");

	public static String getCleanPhone(String phone) {
		StringBuilder sb = new StringBuilder();
		// Joins every run of digits, so '+7 (912) 345-67' gives '791234567'.
		Matcher matcher = _digitsPattern.matcher(phone);
		while (matcher.find()) {
			sb.append(matcher.group());
		}
		return sb.toString();
	}

}
