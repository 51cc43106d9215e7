/*
 * Divides one long by another through BigDecimal, keeping two significant digits (2000/3 gives
 * 670.0, 1/3 gives 0.33), and returns a double; a zero divisor throws.
 */
package com.cylalix.hosa.util;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * 各种数学运算
 *
 */
public class MathsUtil {
	
	public static double divideLong(long num1,long num2){
		BigDecimal big1=BigDecimal.valueOf(num1);
		BigDecimal big2=BigDecimal.valueOf(num2);
		BigDecimal result=big1.divide(big2,new MathContext(2));
		return result.doubleValue();
	}
}
