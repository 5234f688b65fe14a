package norrorel.help.customer.utils;

import java.math.BigDecimal;

/** Exact decimal arithmetic for prices. */
public class NumberUtils {

	public static double add(double a, double b) {
		return new BigDecimal(Double.toString(a)).add(new BigDecimal(Double.toString(b))).doubleValue();
	}

	public static double mul(double a, double b) {
		return new BigDecimal(Double.toString(a)).multiply(new BigDecimal(Double.toString(b))).doubleValue();
	}
}
