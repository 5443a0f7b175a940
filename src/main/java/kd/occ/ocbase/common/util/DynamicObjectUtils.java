/*
 * Null-safe helpers over platform data objects. Primary keys come back as long, with 0 standing
 * for a missing object or reference, and an array becomes a list the caller can modify.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * DynamicObject 工具
 */
public class DynamicObjectUtils {

    /** 主键，为空时返回0 */
    public static long getPkValue(DynamicObject obj) {
        return obj == null ? 0L : Convert.toLong(obj.getPkValue());
    }

    /** 引用属性的主键，单据或引用为空时返回0 */
    public static long getPkValue(DynamicObject obj, String prop) {
        return obj == null ? 0L : getPkValue(obj.getDynamicObject(prop));
    }

    public static List<DynamicObject> convertDynamicObjList(DynamicObject[] objs) {
        // Copying into an ArrayList lets callers add or remove items, which the fixed-size
        // Arrays.asList view would refuse.
        return objs == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(objs));
    }
}
