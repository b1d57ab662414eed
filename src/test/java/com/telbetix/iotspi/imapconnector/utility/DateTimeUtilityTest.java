/*
 * Checks the shapes of DateTimeUtility's texts with regular expressions rather than their values,
 * so the test holds at any time of day.
 */
package com.telbetix.iotspi.imapconnector.utility;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DateTimeUtilityTest {

	private static void assertMatches(String aPattern, String aValue) {
		assertTrue(aValue.matches(aPattern), aValue + " !~ " + aPattern);
	}

	@Test
	void formatsDatesAndTimes() {
		assertMatches("\\d{2}:\\d{2}:\\d{2}", DateTimeUtility.getOraAttuale(false));
		// Milliseconds show as two or three digits.
		assertMatches("\\d{2}:\\d{2}:\\d{2}:\\d{2,3}", DateTimeUtility.getOraAttuale(true));
		assertMatches("\\d{2}\\.\\d{2}\\.\\d{4}", DateTimeUtility.getDataOdierna(false));
		// With true, the month appears as letters.
		assertMatches("\\d{2}/\\p{L}+/\\d{4}", DateTimeUtility.getDataOdierna(true, "/"));
		assertMatches("\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}:\\d{2}:\\d{2,3}", DateTimeUtility.getDataOra(false, "-"));
		assertMatches("\\d{2}\\.\\d{2}\\.\\d{4} \\d{2}:\\d{2}:\\d{2}:\\d{2,3}", DateTimeUtility.getDataOra(false));
		// The ISO stamp is digits only, 15 to 17 of them.
		assertMatches("\\d{15,17}", DateTimeUtility.getDataOraOdiernaISO());
	}
}
