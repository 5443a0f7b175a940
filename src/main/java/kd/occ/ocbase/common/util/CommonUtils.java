/*
 * Holds one check that treats a null array and a zero-length array alike as empty.
 */
package kd.occ.ocbase.common.util;

/**
 * 通用工具
 */
public class CommonUtils {

    /** 数组为空或无元素 */
    public static boolean isNull(Object[] objs) {
        return objs == null || objs.length == 0;
    }
}
