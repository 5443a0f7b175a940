/*
 * Tests the execution plug-in: saving an execution flags the application row it points to as
 * executed, a blank execution address is refused, and the flag is cleared only once no execution
 * of that row remains.
 */
package kd.occ.ocmem.opplugin.cost.execute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocmem.opplugin.cost.PluginTestBase;

class CostExecuteOpTest extends PluginTestBase {

    private static DynamicObject execution(DynamicObject applyEntry, String address) {
        return obj("ocmem_marketcostexecute", "execaddress", address, "costapplyentry", applyEntry);
    }

    @Test
    void savingAnExecutionMarksTheApplyRowExecuted() {
        DynamicObject applyEntry = store(obj("ocmem_mcostapply_entry", "isexecuted", false));
        assertEquals(List.of(), run("save", execution(applyEntry, "Shanghai"), new CostExecuteOp()));
        assertTrue(load(applyEntry).getBoolean("isexecuted"));
    }

    @Test
    void blankAddressIsRefused() {
        // A single space counts as blank, and the address check refuses even though no application
        // row is given.
        DynamicObject bill = execution(null, " ");
        assertTrue(refusal("save", bill, new CostExecuteOp()).contains("未获取到当前执行地址"));
        // The id is still empty, so the refused save stored nothing.
        assertNull(bill.getPkValue());
    }

    @Test
    void deletingTheLastExecutionClearsTheFlag() {
        DynamicObject applyEntry = store(obj("ocmem_mcostapply_entry", "isexecuted", false));
        DynamicObject first = execution(applyEntry, "Shanghai");
        DynamicObject second = execution(applyEntry, "Beijing");
        run("submit", first, new CostExecuteOp());
        run("submit", second, new CostExecuteOp());
        // The second execution still refers to the row, so the flag must stay set.
        run("delete", first, new CostExecuteOp());
        assertTrue(load(applyEntry).getBoolean("isexecuted"));
        run("delete", second, new CostExecuteOp());
        assertFalse(load(applyEntry).getBoolean("isexecuted"));
    }
}
