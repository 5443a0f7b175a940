/*
 * Holds two write-back routines on stored records. The first walks fee application rows and adds
 * their amount back to the budget balance named by each row's balance number, saving once per row.
 * The second adds approved reimbursement amounts onto each rebate account and saves all touched
 * accounts in one call at the end. Both skip bills that lack the row collection and rows that lack
 * the reference they need.
 */
package kd.occ.ocmem.business.money;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocmem.business.cost.CostAppFormHelper;

/**
 * 费用收支：预算释放与返利账户入账
 */
public class MoneyIncomeHelper {

    /**
     * 释放费用申请单占用的预算：预算管控的分录按预算池编码退回申请金额，onlyUnused 时退回申请金额减已退案金额
     */
    public static void releaseBudgetCostsByCostApply(DynamicObject[] applyBills, boolean onlyUnused) {
        for (DynamicObject applyBill : applyBills) {
            DynamicObjectCollection entrys = applyBill.getDynamicObjectCollection("entryentity");
            if (entrys == null) {
                continue;
            }
            for (DynamicObject entry : entrys) {
                // Only rows under budget control are released. A row with no expense type is
                // skipped.
                if (!CostAppFormHelper.ifBudget(entry.getDynamicObject("rowexpensetype"))) {
                    continue;
                }
                // The balance is found by the number stored on the row, not by its dimensions. A
                // row whose number matches nothing is skipped, and when numbers are duplicated
                // only the first balance is credited.
                DynamicObject[] balances = BusinessDataServiceHelper.load("ocdbd_budgetbalance", "id,availableamount",
                        new QFilter("number", "=", entry.getString("balancenumber")).toArray());
                if (balances.length == 0) {
                    continue;
                }
                // For example, amount 500 and refundamount 120 release 380 when onlyUnused is set,
                // and 500 otherwise. A null amount counts as 0.
                Object release = onlyUnused ? BigDecimalUtil.subtractObject(entry.get("amount"), entry.get("refundamount")) : entry.get("amount");
                balances[0].set("availableamount", BigDecimalUtil.addObject(balances[0].get("availableamount"), release));
                SaveServiceHelper.save(new DynamicObject[]{balances[0]});
            }
        }
    }

    /**
     * 报销单审核：分录核准金额计入其返利账户余额，同一账户累加
     */
    public static void batchUpdateRebateAccountListByAudit(DynamicObject[] reimburseBills) {
        // Keyed by account id, so rows on the same account share one loaded record and their
        // amounts add up before a single save. Insertion order keeps the saved array in first-seen
        // order.
        Map<Long, DynamicObject> accounts = new LinkedHashMap<>();
        for (DynamicObject bill : reimburseBills) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entrys");
            if (entrys == null) {
                continue;
            }
            for (DynamicObject entry : entrys) {
                DynamicObject account = entry.getDynamicObject("entryaccountid");
                if (account == null) {
                    continue;
                }
                DynamicObject stored = accounts.computeIfAbsent(DynamicObjectUtils.getPkValue(account),
                        id -> BusinessDataServiceHelper.loadSingle(id, account.getDynamicObjectType().getName()));
                if (stored != null) {
                    // For example, rows of 100 and 50 on the same account raise its balance by 150
                    // in total.
                    stored.set("balance", BigDecimalUtil.addObject(stored.get("balance"), entry.get("amtapproved")));
                }
            }
        }
        // One save covers every touched account. If no row had an account, an empty array is
        // passed.
        SaveServiceHelper.save(accounts.values().toArray(new DynamicObject[0]));
    }
}
