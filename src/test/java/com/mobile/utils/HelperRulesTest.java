/*
 * Checks two helpers. ConvertToWebServiceVersion yields the leading whole number of a version text
 * after a leading space, or 0 for empty, non-numeric or null text. timeFormat cuts the seconds off
 * a date-time with a space or T separator, keeps a bare date and maps null to an empty string.
 */
package com.mobile.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

	@Test
	public void serviceVersionTextGivesItsLeadingNumberOrZero() {
		assertEquals(3, CommonFunc.ConvertToWebServiceVersion(" 3.1.0"));
		assertEquals(0, CommonFunc.ConvertToWebServiceVersion(""));
		assertEquals(0, CommonFunc.ConvertToWebServiceVersion("Version error"));
		assertEquals(0, CommonFunc.ConvertToWebServiceVersion(null));
	}

	@Test
	public void serviceTimesLoseTheirSecondsAndOtherTextsStay() {
		assertEquals("2024-05-02 09:00", SystemEnum.timeFormat("2024-05-02 09:00:00"));
		assertEquals("2024-05-02 18:30", SystemEnum.timeFormat("2024-05-02T18:30:00"));
		assertEquals("2024-05-02", SystemEnum.timeFormat("2024-05-02"));
		assertEquals("", SystemEnum.timeFormat(null));
	}
}
