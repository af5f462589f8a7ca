/*
 * Converts a decimal yuan amount given as text into whole cents, either as plain digits or
 * zero-padded to twelve characters, dropping any fraction of a cent.
 */
package com.lanlador.paysdk.framework.mposdriver.amount;

import java.math.BigDecimal;

public class AmountUtils {

    public static String toCents(String yuan) {
        long cents = new BigDecimal(yuan).multiply(new BigDecimal(100)).longValue();
        return String.valueOf(cents);
    }

    public static String toPaddedCents(String yuan) {
        long cents = new BigDecimal(yuan).multiply(new BigDecimal(100)).longValue();
        return String.format("%012d", cents);
    }
}
