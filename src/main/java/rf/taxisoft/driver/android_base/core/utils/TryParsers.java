/*
 * Parses numbers from strings without throwing: null, empty or unparsable input, or any exception
 * from the library parser, gives the supplied default. The shorter overloads fill in radix 10 and
 * a default of zero.
 */
package rf.taxisoft.driver.android_base.core.utils;

public final class TryParsers {

	public static int parseInt(String val) {
		return parseInt(val, 0);
	}
	public static int parseInt(String val, int defaultValue) {
		return parseInt(val, 10, defaultValue);
	}
	public static int parseInt(String val, int radix, int defaultValue) {
		if (val != null && !val.isEmpty()) {
			try {
				// For example, parseInt("ff", 16, -1) gives 255, while parseInt("12a") falls back
				// to 0.
				return Integer.parseInt(val, radix);
			} catch (Exception ex) {
			}
		}
		return defaultValue;
	}
	public static byte parseByte(String val) {
		return parseByte(val, (byte)0);
	}
	public static byte parseByte(String val, byte defaultValue) {
		return parseByte(val, 10, defaultValue);
	}
	public static byte parseByte(String val, int radix, byte defaultValue) {
		if (val != null && !val.isEmpty()) {
			try {
				// Values outside -128..127 make Byte.parseByte throw, so parseByte("200") returns
				// the default.
				return Byte.parseByte(val, radix);
			} catch (Exception ex) {
			}
		}
		return defaultValue;
	}
	public static double parseDouble(String val, double defaultValue) {
		if (val != null && !val.isEmpty()) {
			try {
				return Double.parseDouble(val);
			} catch (Exception ex) {
			}
		}
		return defaultValue;
	}
	public static float parseFloat(String val, float defaultValue) {
		if (val != null && !val.isEmpty()) {
			try {
				return Float.parseFloat(val);
			} catch (Exception ex) {
			}
		}
		return defaultValue;
	}
	public static long parseLong(String val, long defaultValue) {
		return parseLong(val, 10, defaultValue);
	}
	public static long parseLong(String val, int radix, long defaultValue) {
		if (val != null && !val.isEmpty()) {
			try {
				return Long.parseLong(val, radix);
			} catch (Exception ex) {
			}
		}
		return defaultValue;
	}
}
