/*
 * Reports whether an expense type is under budget control. A missing expense type counts as not
 * controlled; otherwise its isbudget flag decides.
 */
package kd.occ.ocmem.business.cost;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 费用申请表单工具
 */
public class CostAppFormHelper {

    /**
     * 费用类型是否启用预算管控
     */
    public static boolean ifBudget(DynamicObject expenseType) {
        return expenseType != null && expenseType.getBoolean("isbudget");
    }
}
