/*
 * String helpers for capitalising, truncating, compact number display and reading streams to text.
 */
package com.heyzap.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtils {
	
	public static String capitalize(String s) {
		// Requires a non-empty string; an empty one throws.
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	public static String truncate(String str, int count) {
		return truncate(str, count, "...");
	}

	public static String truncate(String str, int count, String suffix) {
		if (str.length() > count) {
			// The suffix is added beyond count, e.g. ("abcdef", 3) gives "abc...".
			str = str.substring(0, count) + suffix;
		}
		return str;
	}
	
	public static String humanizeNumber(long number) {
		if (number < 1000) {
			return String.valueOf(number);
		}
		else if (1E3 <= number && number < 1E4) {
			// E.g. 1234 / 100 / 10 = 1.234, formatted as "1.2K".
			return String.format("%.1fK", number/1E2f/10f);
		}
		else if (1E4 <= number && number < 1E6) {
			// Whole thousands, truncated: 45678 gives "45K".
			return String.format("%dK", number/1000);
		}
		else if (1E6 <= number && number < 1E7) {
			return String.format("%.1fM", number/1E5f/10f);
		}
		else if (1E7 <= number && number < 1E9) {
			return String.format("%dM", number/1000000);
		}
		else {
			// Values of a billion or more show the infinity sign.
			return "\u221E";
		}
	}
	
	public static String fromInputStream(InputStream is) throws IOException {
		byte[] bytes = new byte[1000];

		ByteArrayOutputStream x = new ByteArrayOutputStream();

		int numRead = 0;
		while ((numRead = is.read(bytes)) >= 0) {
			x.write(bytes, 0, numRead);
		}
		// Bytes are decoded with the platform default charset.
		return x.toString();
	}	

}
