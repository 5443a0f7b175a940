/*
 * Deducts each budget movement from its balance record one at a time: load by id, subtract the
 * movement amount, and save at once, so every movement is its own save. An id that loads no record
 * is skipped without any error.
 */
package kd.occ.ocmem.business.budgetcosts;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.entity.BudgetCosts;
import kd.occ.ocbase.common.util.BigDecimalUtil;

/**
 * 预算余额更新
 */
public class BudgetCostsUpdateHelper {

    /**
     * 占用预算：按预算余额id扣减可用金额
     */
    public static void occupyBudgetCosts(List<BudgetCosts> budgetCostsList) {
        for (BudgetCosts budgetCosts : budgetCostsList) {
            DynamicObject balance = BusinessDataServiceHelper.loadSingle(budgetCosts.getId(), "ocdbd_budgetbalance");
            if (balance != null) {
                // For example, available 1000 minus a movement of 300 leaves 700. Two movements on
                // the same id each reload the record, so both deductions apply.
                balance.set("availableamount", BigDecimalUtil.subtractObject(balance.get("availableamount"), budgetCosts.getAvailableAmount()));
                SaveServiceHelper.save(new DynamicObject[]{balance});
            }
        }
    }
}
