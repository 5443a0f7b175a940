/*
 * Does decimal arithmetic that tolerates null. Every operand first goes through one private
 * converter, so null or an empty string counts as zero. Only multiplication and the explicit
 * setScale calls round, always half up.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额计算工具：参数可为空（按0计）、数值或数字字符串
 */
public class BigDecimalUtil {

    public static BigDecimal multiplyObject(Object a, Object b, int scale) {
        return setScale(toBigDecimal(a).multiply(toBigDecimal(b)), scale);
    }

    public static BigDecimal subtractObject(Object a, Object b) {
        return toBigDecimal(a).subtract(toBigDecimal(b));
    }

    public static BigDecimal addObject(Object a, Object b) {
        return toBigDecimal(a).add(toBigDecimal(b));
    }

    public static BigDecimal setScale(BigDecimal value, int scale) {
        return toBigDecimal(value).setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * Defaults to two decimal places, so 2.345 becomes 2.35 and 2.344 becomes 2.34.
     */
    public static BigDecimal setScale(BigDecimal value) {
        return setScale(value, 2);
    }

    /**
     * Any value that is not already a BigDecimal is parsed from its trimmed text, so "12.5 " gives
     * 12.5, while text such as "abc" throws NumberFormatException.
     */
    private static BigDecimal toBigDecimal(Object value) {
        if (value == null || StringUtils.isEmpty(value.toString())) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }
}
