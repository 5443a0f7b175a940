/*
 * Tests the fee application submit plugin. Submitting occupies the budget balance chosen by the
 * expense type's control dimension and records that balance's number and amount on the row.
 * Missing or insufficient balances refuse the submit and leave the balance unchanged. The
 * save-time checks are enforced as well.
 */
package kd.occ.ocmem.opplugin.cost.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocmem.opplugin.cost.PluginTestBase;

class MarketCostApplySubmitOpTest extends PluginTestBase {

    /**
     * Reads the stored balance again, so assertions see what the plugin saved rather than the
     * local object.
     */
    private static BigDecimal available(DynamicObject balance) {
        return load(balance).getBigDecimal("availableamount");
    }

    @Test
    void submitOccupiesTheDepartmentBalance() {
        DynamicObject expenseType = expenseType(7L, "1");
        DynamicObject balance = balance("YS-1", DEPT, null, expenseType, 1000);
        // Rows of 300 and 200 on a department-controlled type draw on YS-1, leaving 1000 − 500 =
        // 500. The first row records the pre-submit 1000 as rowbudget.
        DynamicObject bill = apply(cashRow(300, expenseType), cashRow(200, expenseType));
        assertEquals(List.of(), run("submit", bill, new MarketCostApplySubmitOp()));
        DynamicObject storedRow = load(bill).getDynamicObjectCollection("entryentity").get(0);
        assertEquals("YS-1", storedRow.getString("balancenumber"));
        assertEquals(0, new BigDecimal("1000").compareTo(storedRow.getBigDecimal("rowbudget")));
        assertEquals(0, new BigDecimal("500").compareTo(available(balance)));
    }

    @Test
    void controlPicksTheBudgetDimensionsAndUncontrolledRowsTouchNoBalance() {
        // Control code "2" should hit only the balance with a channel and no department. The
        // department-only balance and the balance with both department and channel must stay
        // untouched.
        DynamicObject byChannel = expenseType(7L, "2");
        DynamicObject byDept = balance("YS-DEPT", DEPT, null, byChannel, 1000);
        DynamicObject byBoth = balance("YS-BOTH", DEPT, CHANNEL, byChannel, 1000);
        DynamicObject channelOnly = balance("YS-CHANNEL", null, CHANNEL, byChannel, 1000);
        DynamicObject free = expenseType(8L, null);
        DynamicObject freeBalance = balance("YS-FREE", null, null, free, 1000);
        // The uncontrolled row of 100 leaves even the balance built for its own uncontrolled type
        // at 1000.
        assertEquals(List.of(), run("submit", apply(cashRow(300, byChannel), cashRow(100, free)), new MarketCostApplySubmitOp()));
        assertEquals(0, new BigDecimal("700").compareTo(available(channelOnly)));
        assertEquals(0, new BigDecimal("1000").compareTo(available(byDept)));
        assertEquals(0, new BigDecimal("1000").compareTo(available(byBoth)));
        assertEquals(0, new BigDecimal("1000").compareTo(available(freeBalance)));
    }

    @Test
    void missingOrShortBalanceRefusesTheSubmit() {
        DynamicObject expenseType = expenseType(7L, "1");
        // With no balance stored, the refusal reports that the balance does not exist.
        assertTrue(refusal("submit", apply(cashRow(300, expenseType)), new MarketCostApplySubmitOp()).contains("余额不存在"));
        DynamicObject balance = balance("YS-1", DEPT, null, expenseType, 250);
        // A balance of 250 is short for 300. The message is the billno, a colon, and the available
        // amount.
        assertEquals("MCA-1：余额为 250", refusal("submit", apply(cashRow(300, expenseType)), new MarketCostApplySubmitOp()));
        // Rows of 200 and 100 each fit within 250 but need 300 together. The refusal shows the
        // check works on the combined amount.
        assertEquals("MCA-1：余额为 250", refusal("submit", apply(cashRow(200, expenseType), cashRow(100, expenseType)), new MarketCostApplySubmitOp()));
        // The refused submits leave the balance at 250.
        assertEquals(0, new BigDecimal("250").compareTo(available(balance)));
    }

    @Test
    void submitRunsTheSaveChecksToo() {
        DynamicObject bill = apply();
        bill.set("billno", "");
        // An empty billno comes back from run as a validator message, while the later cases throw.
        assertTrue(run("submit", bill, new MarketCostApplySubmitOp()).get(0).contains("单据编号"));
        assertTrue(refusal("submit", apply(), new MarketCostApplySubmitOp()).contains("分录不能为空"));
        assertTrue(refusal("submit", apply(cashRow(0, null)), new MarketCostApplySubmitOp()).contains("申请金额必须大于0"));
        DynamicObject late = apply(cashRow(300, null));
        late.set("enddate", day(19));
        assertTrue(refusal("submit", late, new MarketCostApplySubmitOp()).contains("最晚结束日期小于"));
    }
}
