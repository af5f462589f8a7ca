/*
 * Checks AmountValidator's amount rules (positive, at most two decimals, no leading zero or
 * exponent, non-null), rounding to cents and card number and holder checks and masks.
 */
package com.lanlador.paysdk.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AmountValidatorTest {

	@Test
	public void amountMustBePositiveWithAtMostTwoDecimals() {
		assertTrue(AmountValidator.isValidAmount("0.01"));
		assertTrue(AmountValidator.isValidAmount("100"));
		assertTrue(AmountValidator.isValidAmount("12.5"));
		assertFalse(AmountValidator.isValidAmount("0"));
		assertFalse(AmountValidator.isValidAmount("0.00"));
		assertFalse(AmountValidator.isValidAmount("-1"));
		assertFalse(AmountValidator.isValidAmount("1.234"));
		// A leading zero is refused even though the value is positive.
		assertFalse(AmountValidator.isValidAmount("01"));
		assertFalse(AmountValidator.isValidAmount("1e3"));
		assertFalse(AmountValidator.isValidAmount(null));
	}

	@Test
	public void arrivalAmountIsRoundedToCents() {
		assertEquals("99.40", AmountValidator.formatAmount(100.00 - 0.60));
		// 0.1 + 0.2 - 0.2 gives about 0.10000000000000003 in double arithmetic, which must still
		// format as "0.10".
		assertEquals("0.10", AmountValidator.formatAmount(0.1 + 0.2 - 0.2));
	}

	@Test
	public void cardNumberRules() {
		assertTrue(AmountValidator.isValidCardNo("6228480012345678"));
		assertFalse(AmountValidator.isValidCardNo("622848******5678"));
		assertFalse(AmountValidator.isValidCardNo("123456789012"));
		assertEquals("622848******5678", AmountValidator.maskCardNumber("6228480012345678"));
		// Groups into fours with spaces and keeps the asterisks of a masked number.
		assertEquals("6228 48** **** 5678", AmountValidator.formatCardNo("622848******5678"));
		// For the two-character name "张三", the first character is replaced by *.
		assertEquals("*三", AmountValidator.maskCardholder("张三"));
	}
}
