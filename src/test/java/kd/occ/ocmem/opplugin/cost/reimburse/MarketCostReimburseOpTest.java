/*
 * Tests the reimbursement plug-in's checks: a bill number that is present and unique, row amounts
 * that are filled and within the applied amount, offsets within loans, and receivables plus
 * offsets equal to the approved total. It also checks that approved amounts against one
 * application row stay within that row, and that audit adds offsets to the loan bills. The
 * reimburse helper is shared with the audit test.
 */
package kd.occ.ocmem.opplugin.cost.reimburse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocmem.opplugin.cost.PluginTestBase;

class MarketCostReimburseOpTest extends PluginTestBase {

    /** A reimbursement of the first row of the stored application. */
    static DynamicObject reimburse(String billno, DynamicObject applyBill, int amount, int approved) {
        // Amount and applied amount both take amount, while the row and the bill's approved total
        // take approved; the application's id and its first row's id are read here, so the
        // application needs them before the call.
        return obj("ocmem_mc_reimburse", "billno", billno, "totalamtapproved", approved, "entrys", rows(obj("ocmem_mc_reimburse_entry",
                "sourceid", applyBill.getPkValue(), "sourceentryid", applyBill.getDynamicObjectCollection("entryentity").get(0).getPkValue(),
                "amount", amount, "amtapply", amount, "amtapproved", approved)));
    }

    private static DynamicObject storedApply(int amount) {
        return store(apply(cashRow(amount, null)));
    }

    @Test
    void goodReimbursementIsSaved() {
        DynamicObject bill = reimburse("RB-1", storedApply(1000), 400, 400);
        assertEquals(List.of(), run("save", bill, new MarketCostReimburseOp()));
        assertNotNull(load(bill));
    }

    @Test
    void billnoMustBeFilledAndUnique() {
        DynamicObject applyBill = storedApply(1000);
        // An empty bill number is refused, and a second bill under an already saved number is
        // refused as existing.
        assertTrue(run("save", reimburse("", applyBill, 100, 100), new MarketCostReimburseOp()).get(0).contains("单据编号不能为空"));
        run("save", reimburse("RB-1", applyBill, 100, 100), new MarketCostReimburseOp());
        assertTrue(run("save", reimburse("RB-1", applyBill, 100, 100), new MarketCostReimburseOp()).get(0).contains("已存在"));
    }

    @Test
    void rowAmountsAreCheckedTogether() {
        DynamicObject bill = reimburse("RB-1", storedApply(1000), 0, 0);
        DynamicObject over = obj("ocmem_mc_reimburse_entry", "amount", 300, "amtapply", 200);
        bill.getDynamicObjectCollection("entrys").add(over);
        // Row 1 was built with 0, and the added row has 300 against 200 applied; both rows are
        // checked in one pass, with messages in row order, each ending in a newline and showing
        // amounts to two decimals.
        assertEquals("第1行报销金额不能为空或为0\n第2行报销金额(300.00)不能大于申请金额(200.00)。\n",
                refusal("save", bill, new MarketCostReimburseOp()));
    }

    @Test
    void receivablesAndOffsetsMustMatchTheApprovedTotal() {
        DynamicObject bill = reimburse("RB-1", storedApply(1000), 100, 100);
        bill.set("offsetborrow", rows(obj("ocmem_offsetborrow", "offsetamt", 50, "brwamt", 40)));
        // Row 1 offsets 50 against only 40 borrowed.
        assertTrue(refusal("save", bill, new MarketCostReimburseOp()).contains("第1行冲销金额不能大于借款金额"));
        bill.set("offsetborrow", rows(obj("ocmem_offsetborrow", "offsetamt", 40, "brwamt", 40)));
        bill.set("receivable", rows(obj("ocmem_receivable", "receivableamt", 50)));
        // An offset of 40 plus a receivable of 50 is 90, not the approved 100.
        assertTrue(refusal("save", bill, new MarketCostReimburseOp()).contains("必须等于核准金额合计"));
        bill.set("receivable", rows(obj("ocmem_receivable", "receivableamt", 60)));
        // 40 + 60 = 100 matches the approved total.
        assertEquals(List.of(), run("save", bill, new MarketCostReimburseOp()));
    }

    @Test
    void approvedAmountsOfOneApplyRowMayNotExceedIt() {
        DynamicObject applyBill = storedApply(1000);
        run("save", reimburse("RB-1", applyBill, 600, 600), new MarketCostReimburseOp());
        DynamicObject rejected = reimburse("RB-2", applyBill, 900, 900);
        // The expected 1100 = 600 + 500 leaves this stored 900 bill with status D out of the
        // running total.
        rejected.set("billstatus", "D");
        store(rejected);
        DynamicObject bill = reimburse("RB-3", applyBill, 500, 500);
        assertTrue(refusal("submit", bill, new MarketCostReimburseOp()).contains("累计生成的市场费用报销单金额1100.00大于市场费用申请单金额1000.00"));
        // Lowered to 400, the total is 600 + 400 = 1000, which no longer exceeds the row; the bill
        // is stored first, yet its own amount is counted only once.
        bill.getDynamicObjectCollection("entrys").get(0).set("amtapproved", new BigDecimal("400"));
        bill.set("totalamtapproved", new BigDecimal("400"));
        store(bill);
        assertEquals(List.of(), run("submitlist", bill, new MarketCostReimburseOp()));
        // Only the row changes here and the bill total stays 400, yet 600 + 401 = 1001 is refused,
        // so the sum comes from row amounts.
        bill.getDynamicObjectCollection("entrys").get(0).set("amtapproved", new BigDecimal("401"));
        store(bill);
        assertTrue(refusal("submitlist", bill, new MarketCostReimburseOp()).contains("1001.00"));
    }

    @Test
    void auditAddsTheOffsetsToTheLoanBills() {
        // This loan has 60 used of 100 approved and status G; offsetting 40 fills it to 100, which
        // must turn it to I.
        DynamicObject paidOff = store(obj("er_dailyloanbill", "usedamount", 60, "approveamount", 100, "billstatus", "G"));
        DynamicObject open = store(obj("er_dailyloanbill", "usedamount", 0, "approveamount", 100, "billstatus", "G"));
        DynamicObject bill = reimburse("RB-1", storedApply(1000), 100, 100);
        bill.set("offsetborrow", rows(obj("ocmem_offsetborrow", "borrow", paidOff, "offsetamt", 40, "brwamt", 40),
                obj("ocmem_offsetborrow", "borrow", open, "offsetamt", 60, "brwamt", 100)));
        assertEquals(List.of(), run("audit", bill, new MarketCostReimburseOp()));
        assertEquals(0, new BigDecimal("100").compareTo(load(paidOff).getBigDecimal("usedamount")));
        assertEquals("I", load(paidOff).getString("billstatus"));
        assertEquals(0, new BigDecimal("60").compareTo(load(open).getBigDecimal("usedamount")));
        // 60 of 100 is used, so this loan stays G.
        assertEquals("G", load(open).getString("billstatus"));
    }
}
