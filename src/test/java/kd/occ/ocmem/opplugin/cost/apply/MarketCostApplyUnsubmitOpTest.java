/*
 * Tests that unsubmit gives the amounts of budget-controlled application rows back to the balance
 * named by their balancenumber.
 */
package kd.occ.ocmem.opplugin.cost.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocmem.opplugin.cost.PluginTestBase;

class MarketCostApplyUnsubmitOpTest extends PluginTestBase {

    @Test
    void unsubmitGivesEveryBudgetRowBackToItsBalance() {
        DynamicObject expenseType = expenseType(7L, "1");
        DynamicObject balance = balance("YS-1", DEPT, null, expenseType, 500);
        DynamicObject first = cashRow(300, expenseType);
        DynamicObject second = cashRow(200, expenseType);
        // This row's expense type is built with null instead of "1"; the expected total shows its
        // 100 is not given back.
        DynamicObject free = cashRow(100, expenseType(8L, null));
        for (DynamicObject row : List.of(first, second, free)) {
            row.set("balancenumber", "YS-1");
        }
        assertEquals(List.of(), run("unsubmit", apply(first, second, free), new MarketCostApplyUnsubmitOp()));
        // 500 stored plus the 300 and 200 rows given back makes 1000.
        assertEquals(0, new BigDecimal("1000").compareTo(load(balance).getBigDecimal("availableamount")));
    }
}
