/*
 * Converts loosely typed values to long: Numbers are truncated by longValue (3.9 gives 3), and any
 * other value is parsed from its trimmed text.
 */
package kd.occ.ocbase.common.util;

/**
 * 类型转换工具
 */
public class Convert {

    /** 为空或空白时返回0 */
    public static long toLong(Object value) {
        if (value == null || value.toString().isBlank()) {
            return 0L;
        }
        // Text that is not an integer, such as "12a", throws NumberFormatException.
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }
}
