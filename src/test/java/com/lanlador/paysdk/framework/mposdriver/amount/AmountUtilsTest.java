/*
 * Checks that amount-to-cents conversion keeps values past Integer.MAX_VALUE: 30000000.00 gives
 * 3000000000, and the padded form has twelve digits.
 */
package com.lanlador.paysdk.framework.mposdriver.amount;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AmountUtilsTest {

	@Test
	public void centsHoldAmountsPastTheIntRange() {
		assertEquals("1234", AmountUtils.toCents("12.34"));
		assertEquals("3000000000", AmountUtils.toCents("30000000.00"));
		assertEquals("003000000000", AmountUtils.toPaddedCents("30000000"));
	}
}
