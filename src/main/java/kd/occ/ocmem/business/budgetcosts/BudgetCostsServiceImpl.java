/*
 * Looks up one budget balance by exact equality on org, channel, currency, expense type and budget
 * year. It loads only the id, number, available amount and write-off amount. When several balances
 * match, the first one loaded is returned.
 */
package kd.occ.ocmem.business.budgetcosts;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 预算余额查询
 */
public class BudgetCostsServiceImpl {

    /**
     * 按部门、渠道、币别、费用类型、预算年度查询预算余额，维度不控制时传0；没有时返回null
     */
    public static DynamicObject queryBudgetCostsInfo(long orgId, long channelId, long currencyId, long expenseTypeId, long budgetYearId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("channel", "=", channelId);
        filter.and("currency", "=", currencyId);
        filter.and("expensetype", "=", expenseTypeId);
        filter.and("budgetyear", "=", budgetYearId);
        DynamicObject[] balances = BusinessDataServiceHelper.load("ocdbd_budgetbalance", "id,number,availableamount,writeoffamt", filter.toArray());
        // Callers must check for null before reading fields of the result.
        return balances.length == 0 ? null : balances[0];
    }
}
