/*
 * Test scaffolding for bill operation plugins. It builds records from name/value pairs, stores and
 * reloads them through the platform service helpers against an in-memory store cleared before each
 * test, and runs an operation key on one bill with the given plugins. Helpers build a fee
 * application with fixed department, channel, currency and budget year, plus its cash rows and
 * budget balances, so each test varies only what it checks. run returns the validator messages;
 * refusal expects the operation to throw a KDBizException and returns its message.
 */
package kd.occ.ocmem.opplugin.cost;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.InMemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Builds bills and runs operations on them as the platform does. */
public abstract class PluginTestBase {

    /**
     * Fixed dimension records with ids 1 to 4, used by both apply and balance so that bills and
     * balances share the same dimension values.
     */
    protected static final DynamicObject DEPT = obj("bos_org", "id", 1L);
    protected static final DynamicObject CHANNEL = obj("ocdbd_channel", "id", 2L);
    protected static final DynamicObject CURRENCY = obj("bd_currency", "id", 3L);
    protected static final DynamicObject YEAR = obj("ocdbd_budgetyear", "id", 4L);

    @BeforeEach
    void clearStore() {
        // Clearing the store keeps records saved by one test from showing up in queries made by
        // the next.
        InMemoryStore.clear();
    }

    /** A record of name/value pairs; an int value is taken as a decimal amount, but for seq. */
    protected static DynamicObject obj(String entity, Object... pairs) {
        DynamicObject obj = new DynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            // Pairs alternate key and value. An Integer becomes a BigDecimal, so "amount", 300
            // stores a decimal 300, except seq, which stays an int. An odd-length pairs array
            // throws ArrayIndexOutOfBoundsException.
            obj.set((String) pairs[i], pairs[i + 1] instanceof Integer && !"seq".equals(pairs[i]) ? new BigDecimal(pairs[i + 1].toString()) : pairs[i + 1]);
        }
        return obj;
    }

    protected static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(List.of(rows));
        return collection;
    }

    protected static DynamicObject store(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    protected static DynamicObject load(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    protected static Date day(int day) {
        // Calendar months are zero-based, so index 2 is the third month, and day(n) is midnight on
        // day n of that month in the default time zone.
        return new GregorianCalendar(2026, 2, day).getTime();
    }

    protected static List<String> run(String key, DynamicObject bill, AbstractOperationServicePlugIn... plugIns) {
        return OperationServiceHelper.executeOperate(key, new DynamicObject[]{bill}, plugIns);
    }

    protected static String refusal(String key, DynamicObject bill, AbstractOperationServicePlugIn... plugIns) {
        // Passes only when the operation throws KDBizException. Validator messages, which run
        // returns instead of throwing, make this assertion fail.
        return assertThrows(KDBizException.class, () -> run(key, bill, plugIns)).getMessage();
    }

    /** An expense type; control "1" department, "2" channel; no control means no budget. */
    protected static DynamicObject expenseType(long id, String control) {
        // isbudget is true exactly when a control code is given, so expenseType(id, null) builds
        // an uncontrolled type.
        return obj("ocdbd_expensetype", "id", id, "isbudget", control != null, "control", control);
    }

    protected static DynamicObject cashRow(int amount, DynamicObject expenseType) {
        // Uses seq 1, write-off type sign "A" and row dates from day 5 to day 20, which lie inside
        // apply's header range of day 1 to day 31.
        return obj("ocmem_mcostapply_entry", "seq", 1, "entrywriteoff", obj("ocmem_writeofftype", "typesign", "A"),
                "rowexpensetype", expenseType, "amount", amount, "entrybegindate", day(5), "entryenddate", day(20));
    }

    protected static DynamicObject apply(DynamicObject... entryRows) {
        // Every bill gets billno MCA-1, which is the prefix of the refusal messages asserted in
        // the submit tests.
        return obj("ocmem_marketcost_apply", "billno", "MCA-1", "billdate", day(1), "begindate", day(1), "enddate", day(31),
                "costdept", DEPT, "orderchannel", CHANNEL, "currency", CURRENCY, "budgetyear", YEAR, "entryentity", rows(entryRows));
    }

    protected static DynamicObject balance(String number, DynamicObject org, DynamicObject channel, DynamicObject expenseType, int available) {
        // Saved at once so the plugin under test can find it. Passing null for org or channel
        // leaves that dimension empty.
        return store(obj("ocdbd_budgetbalance", "number", number, "org", org, "channel", channel, "currency", CURRENCY,
                "expensetype", expenseType, "budgetyear", YEAR, "availableamount", available));
    }
}
