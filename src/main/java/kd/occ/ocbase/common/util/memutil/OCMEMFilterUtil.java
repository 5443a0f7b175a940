/*
 * Wraps a single equality condition in the QFilter array form that platform load and query calls
 * take.
 */
package kd.occ.ocbase.common.util.memutil;

import kd.bos.orm.query.QFilter;

/**
 * 营销费用过滤条件工具
 */
public class OCMEMFilterUtil {

    /** 属性等于值的过滤条件 */
    public static QFilter[] getQFilter(String property, Object value) {
        return new QFilter(property, "=", value).toArray();
    }
}
