/*
 * Adds every property of an entry entity, in the form entryKey.property, to the fields an
 * operation loads. The property named by linkKey is left out.
 */
package kd.occ.ocmem.common.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 营销费用操作插件工具
 */
public class OCMEMOppUtil {

    /**
     * 加载分录实体的全部字段，关联单据的字段除外
     */
    public static void onPreparePropertys(PreparePropertysEventArgs e, String entryKey, String linkKey, String entryEntity) {
        // The property names come from the cached metadata for the entity named entryEntity, so
        // that argument must be an entity name, not the entry key.
        for (String name : EntityMetadataCache.getDataEntityType(entryEntity).getProperties().keySet()) {
            if (!name.equals(linkKey)) {
                e.getFieldKeys().add(entryKey + "." + name);
            }
        }
    }
}
