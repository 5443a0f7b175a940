// Example start, doing the platform's part: stores a budget balance, then runs save, submit and
// unsubmit of a market cost application through the real plug-ins on the in-memory stand-in.
package example;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocmem.opplugin.cost.apply.MarketCostApplySaveOp;
import kd.occ.ocmem.opplugin.cost.apply.MarketCostApplySubmitOp;
import kd.occ.ocmem.opplugin.cost.apply.MarketCostApplyUnsubmitOp;

public class BudgetExample {

    public static void main(String[] args) {
        DynamicObject dept = reference("bos_org", 1L);
        DynamicObject currency = reference("bd_currency", 2L);
        DynamicObject year = reference("ocdbd_budgetyear", 3L);
        DynamicObject expenseType = reference("ocdbd_expensetype", 4L);
        expenseType.set("isbudget", true);
        expenseType.set("control", "1");

        DynamicObject balance = new DynamicObject("ocdbd_budgetbalance");
        balance.set("number", "YS-0001");
        balance.set("org", dept);
        balance.set("currency", currency);
        balance.set("budgetyear", year);
        balance.set("expensetype", expenseType);
        balance.set("availableamount", new BigDecimal("1000"));
        SaveServiceHelper.save(new DynamicObject[]{balance});
        print("stored balance", balance);

        DynamicObject writeOff = new DynamicObject("ocmem_writeofftype");
        writeOff.set("typesign", "A");
        DynamicObject row = new DynamicObject("ocmem_mcostapply_entry");
        row.set("seq", 1);
        row.set("entrywriteoff", writeOff);
        row.set("rowexpensetype", expenseType);
        row.set("amount", new BigDecimal("300"));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(row);
        DynamicObject apply = new DynamicObject("ocmem_marketcost_apply");
        apply.set("billno", "MCA-0001");
        apply.set("billdate", new Date());
        apply.set("costdept", dept);
        apply.set("currency", currency);
        apply.set("budgetyear", year);
        apply.set("entryentity", rows);

        DynamicObject[] bills = {apply};
        run("save", bills, new MarketCostApplySaveOp(), balance);
        run("submit", bills, new MarketCostApplySubmitOp(), balance);
        run("unsubmit", bills, new MarketCostApplyUnsubmitOp(), balance);
    }

    private static DynamicObject reference(String entityName, long id) {
        DynamicObject reference = new DynamicObject(entityName);
        reference.set("id", id);
        return reference;
    }

    private static void run(String operationKey, DynamicObject[] bills, AbstractOperationServicePlugIn plugIn, DynamicObject balance) {
        List<String> messages = OperationServiceHelper.executeOperate(operationKey, bills, plugIn);
        if (!messages.isEmpty()) {
            System.out.println(operationKey + " refused: " + messages);
        }
        print("after " + operationKey, balance);
    }

    private static void print(String step, DynamicObject balance) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(balance.getPkValue(), "ocdbd_budgetbalance");
        System.out.println(step + ": available amount " + stored.getBigDecimal("availableamount"));
    }
}
