/*
 * Tests that unaudit stores execution status A on a market cost application, and refuses the bill
 * while a reimbursement row or an execution refers to it or while it is frozen; each case checks
 * the refusal text for its reason.
 */
package kd.occ.ocmem.opplugin.cost.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocmem.opplugin.cost.PluginTestBase;

class MarketCostApplyUnAuditOpTest extends PluginTestBase {

    private static DynamicObject storedApply() {
        DynamicObject bill = store(apply(cashRow(300, null)));
        // B is set after the bill is stored, on the object that is then passed to the operation.
        bill.set("execstatus", "B");
        return bill;
    }

    @Test
    void unauditSetsTheBillUnexecuted() {
        DynamicObject bill = storedApply();
        assertEquals(List.of(), run("unaudit", bill, new MarketCostApplyUnAuditOp()));
        assertEquals("A", load(bill).getString("execstatus"));
    }

    @Test
    void referencedOrFrozenBillsStayAudited() {
        DynamicObject reimbursed = storedApply();
        store(obj("ocmem_mc_reimburse", "entrys", rows(obj("ocmem_mc_reimburse_entry", "sourceid", reimbursed.getPkValue()))));
        assertTrue(refusal("unaudit", reimbursed, new MarketCostApplyUnAuditOp()).contains("市场费用报销单引用"));

        DynamicObject executed = storedApply();
        store(obj("ocmem_marketcostexecute", "costapplyentry", obj("ocmem_mcostapply_entry", "id", 1L, "bill", executed)));
        assertTrue(refusal("unaudit", executed, new MarketCostApplyUnAuditOp()).contains("市场费用执行引用"));

        DynamicObject frozen = storedApply();
        frozen.set("freezestatus", "C");
        assertTrue(refusal("unaudit", frozen, new MarketCostApplyUnAuditOp()).contains("已经被冻结"));
        // The refused unaudit wrote nothing back: the stored record still has no execstatus, where
        // an accepted unaudit leaves A.
        assertEquals(null, load(frozen).get("execstatus"));
    }
}
