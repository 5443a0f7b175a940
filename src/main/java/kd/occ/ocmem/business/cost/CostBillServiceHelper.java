/*
 * Fetches the bill configuration for an activity type, together with its field rows (the field, a
 * required flag and a display flag). If several configurations share the activity type, only the
 * first is returned.
 */
package kd.occ.ocmem.business.cost;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 费用单据服务
 */
public class CostBillServiceHelper {

    /**
     * 活动类型对应的单据配置，没有时返回null
     */
    public static DynamicObject getBillConfigByActivityType(long activityTypeId) {
        DynamicObject[] configs = BusinessDataServiceHelper.load("ocmem_billconfig",
                "activitytype,billconfigentry.fieldname,billconfigentry.isrequired,billconfigentry.isdisplay",
                new QFilter("activitytype", "=", activityTypeId).toArray());
        return configs.length == 0 ? null : configs[0];
    }
}
