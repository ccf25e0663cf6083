/*
 * Checks humanizeNumber's cut points: below a thousand the number is shown as is, then K and M
 * with one decimal only below ten, truncated rather than rounded (999999 gives 999K), and a
 * billion is shown as the infinity sign.
 */
package com.heyzap.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void countsAreShortenedByTheirSize() {
		assertEquals("999", StringUtils.humanizeNumber(999));
		assertEquals("1.5K", StringUtils.humanizeNumber(1500));
		assertEquals("12K", StringUtils.humanizeNumber(12345));
		assertEquals("999K", StringUtils.humanizeNumber(999999));
		assertEquals("2.3M", StringUtils.humanizeNumber(2300000));
		assertEquals("45M", StringUtils.humanizeNumber(45000000));
		assertEquals("\u221E", StringUtils.humanizeNumber(1000000000L));
	}

}
