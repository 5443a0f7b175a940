/*
 * Tests the reimbursement audit: it writes amounts back to the source application row and its
 * totals, and sets the application status from the approved amount. It also adds approved amounts
 * to each row's rebate account and to the write-off of the budget balance for its expense type.
 * Rows, application rows and bills of one batch add up rather than replace each other.
 */
package kd.occ.ocmem.opplugin.cost.reimburse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.occ.ocmem.opplugin.cost.reimburse.MarketCostReimburseOpTest.reimburse;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocmem.opplugin.cost.PluginTestBase;

class MarketCostReimburseAuditOpTest extends PluginTestBase {

    private static DynamicObject storedApply() {
        DynamicObject bill = apply(cashRow(1000, null));
        bill.set("totalamount", new BigDecimal("1000"));
        return store(bill);
    }

    /**
     * compareTo ignores scale, so 400 matches 400.00; the field name serves as the failure
     * message.
     */
    private static void assertAmount(String expected, DynamicObject obj, String field) {
        assertEquals(0, new BigDecimal(expected).compareTo(obj.getBigDecimal(field)), field);
    }

    /**
     * Gives every bill the shared CURRENCY, DEPT and YEAR and audits all of them in one call,
     * which must raise no message.
     */
    private static void audit(DynamicObject... bills) {
        for (DynamicObject bill : bills) {
            bill.set("currency", CURRENCY);
            bill.set("costdept", DEPT);
            bill.set("budgetyear", YEAR);
        }
        assertEquals(List.of(), OperationServiceHelper.executeOperate("audit", bills, new MarketCostReimburseAuditOp()));
    }

    @Test
    void auditUpdatesApplicationRebateAccountAndBudget() {
        DynamicObject applyBill = storedApply();
        DynamicObject expenseType = expenseType(7L, "1");
        DynamicObject balance = balance("YS-1", DEPT, null, expenseType, 1000);
        // The account starts at 10, so the approved 400 should leave it at 410.
        DynamicObject account = store(obj("ocmem_rebateaccount", "balance", 10));
        DynamicObject bill = reimburse("RB-1", applyBill, 450, 400);
        DynamicObject row = bill.getDynamicObjectCollection("entrys").get(0);
        row.set("rowexpensetype", expenseType);
        row.set("entryaccountid", account);
        audit(bill);

        DynamicObject apply = load(applyBill);
        DynamicObject applyRow = apply.getDynamicObjectCollection("entryentity").get(0);
        // The row records the reimbursed 450, but the approved 400 drives the rest: 1000 − 400
        // leaves 600 unapproved.
        assertAmount("450", applyRow, "refundamount");
        assertAmount("400", applyRow, "amtapproved");
        assertAmount("600", applyRow, "amtunapproved");
        // At bill level the expected refund total is 400, the approved figure, not the row's 450.
        assertAmount("400", apply, "totalrefundamount");
        assertAmount("400", apply, "totalamtapproved");
        assertAmount("600", apply, "totalamtunapproved");
        assertEquals("E", apply.getString("billstatus"));
        assertAmount("410", load(account), "balance");
        assertAmount("400", load(balance), "writeoffamt");
    }

    @Test
    void applicationStatusFollowsTheApprovedTotal() {
        DynamicObject applyBill = storedApply();
        DynamicObject expenseType = expenseType(7L, "1");
        // Each step audits one more bill against the same 1000 application: approving 0 expects C,
        // 600 expects E, and another 400, reaching 1000 in all, expects F.
        for (String[] step : new String[][]{{"0", "C"}, {"600", "E"}, {"400", "F"}}) {
            // The bill's own approved total stays 0 from reimburse; only the row's approved amount
            // is set for each step.
            DynamicObject bill = reimburse("RB-" + step[0], applyBill, 1, 0);
            bill.getDynamicObjectCollection("entrys").get(0).set("amtapproved", new BigDecimal(step[0]));
            bill.getDynamicObjectCollection("entrys").get(0).set("rowexpensetype", expenseType);
            audit(bill);
            assertEquals(step[1], load(applyBill).getString("billstatus"), step[0]);
        }
    }

    @Test
    void rowsAddUpPerRebateAccountAndPerExpenseType() {
        DynamicObject first = expenseType(7L, "1");
        DynamicObject second = expenseType(8L, "1");
        DynamicObject firstBalance = balance("YS-1", DEPT, null, first, 1000);
        DynamicObject secondBalance = balance("YS-2", DEPT, null, second, 1000);
        DynamicObject account = store(obj("ocmem_rebateaccount", "balance", 0));
        DynamicObject bill = obj("ocmem_mc_reimburse", "billno", "RB-1", "entrys", rows(
                obj("ocmem_mc_reimburse_entry", "rowexpensetype", first, "entryaccountid", account, "amtapproved", 100),
                obj("ocmem_mc_reimburse_entry", "rowexpensetype", first, "entryaccountid", account, "amtapproved", 50),
                obj("ocmem_mc_reimburse_entry", "rowexpensetype", second, "amtapproved", 30)));
        audit(bill);
        // 100 + 50 from the two rows with the account; the row without an account adds nothing
        // here, but its 30 still reaches the second balance.
        assertAmount("150", load(account), "balance");
        assertAmount("150", load(firstBalance), "writeoffamt");
        assertAmount("30", load(secondBalance), "writeoffamt");
    }

    @Test
    void totalsAddUpOverApplicationRowsAndOverTheBillsOfOneBatch() {
        DynamicObject applyBill = apply(cashRow(1000, null), cashRow(1000, null));
        applyBill.set("totalamount", new BigDecimal("2000"));
        store(applyBill);
        DynamicObject expenseType = expenseType(7L, "1");
        DynamicObject balance = balance("YS-1", DEPT, null, expenseType, 1000);
        DynamicObject[] bills = {reimburse("RB-1", applyBill, 400, 400), reimburse("RB-2", applyBill, 300, 300), reimburse("RB-3", applyBill, 200, 200)};
        for (DynamicObject bill : bills) {
            bill.getDynamicObjectCollection("entrys").get(0).set("rowexpensetype", expenseType);
        }
        for (int i = 1; i < bills.length; i++) {
            // RB-2 and RB-3 keep the same source bill but point at its second row.
            bills[i].getDynamicObjectCollection("entrys").get(0).set("sourceentryid", applyBill.getDynamicObjectCollection("entryentity").get(1).getPkValue());
        }
        audit(bills[0]);
        // Both bills of this call hit the second row, so each must add rather than overwrite: 300
        // + 200 = 500 on that row, and 400 + 300 + 200 = 900 overall and on the balance.
        audit(bills[1], bills[2]);
        DynamicObject apply = load(applyBill);
        assertAmount("900", apply, "totalrefundamount");
        assertAmount("900", apply, "totalamtapproved");
        assertAmount("500", apply.getDynamicObjectCollection("entryentity").get(1), "amtapproved");
        assertAmount("900", load(balance), "writeoffamt");
    }
}
