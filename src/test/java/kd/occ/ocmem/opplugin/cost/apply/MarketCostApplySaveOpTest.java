/*
 * Tests the fee application save plugin through the platform operation runner. A valid bill is
 * stored with row ids. Validator failures come back as messages and nothing is stored. Row, date
 * and configured-field rules refuse the save by throwing. The bill configuration of the bill's
 * activity type decides which row fields are required and whether a shown cost price replaces a
 * hidden price before amounts are derived.
 */
package kd.occ.ocmem.opplugin.cost.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocmem.opplugin.cost.PluginTestBase;

class MarketCostApplySaveOpTest extends PluginTestBase {

    /**
     * The field reference uses the same text for number and name, so messages show the field key
     * itself.
     */
    private static DynamicObject configRow(String field, boolean required, boolean display) {
        return obj("ocmem_billconfigentry", "fieldname", obj("ocmem_field", "number", field, "name", field),
                "isrequired", required, "isdisplay", display);
    }

    /**
     * Stores a bill configuration for activity type id 9. A bill must reference the returned
     * activity type through activitytype for the configuration to apply.
     */
    private static DynamicObject activityWithConfig(DynamicObject... configRows) {
        DynamicObject activityType = obj("ocmem_activitytype", "id", 9L);
        store(obj("ocmem_billconfig", "activitytype", activityType, "billconfigentry", rows(configRows)));
        return activityType;
    }

    @Test
    void goodBillIsStoredWithIds() {
        // An expense type with no control keeps the row free of budget rules.
        DynamicObject bill = apply(cashRow(300, expenseType(7L, null)));
        assertEquals(List.of(), run("save", bill, new MarketCostApplySaveOp()));
        // Reloading from the store proves the save persisted the bill and gave its row a primary
        // key.
        DynamicObject stored = load(bill);
        assertNotNull(stored);
        assertNotNull(stored.getDynamicObjectCollection("entryentity").get(0).getPkValue());
    }

    @Test
    void validatorsReportEmptyBillnoAndForeignExpenseType() {
        // The department and the expense type carry different org pattern ids, 11 and 12, and the
        // test expects that mismatch to be reported for the row's expense type.
        DynamicObject dept = obj("bos_org", "id", 1L, "orgpattern", obj("bos_orgpattern", "id", 11L));
        DynamicObject expenseType = obj("ocdbd_expensetype", "id", 7L, "orgpattern", obj("bos_orgpattern", "id", 12L));
        DynamicObject row = cashRow(300, expenseType);
        // seq 2 makes the expected message name row 2, which shows the message takes the row's seq
        // rather than its position.
        row.set("seq", 2);
        DynamicObject bill = apply(row);
        bill.set("billno", " ");
        bill.set("costdept", dept);
        List<String> messages = run("save", bill, new MarketCostApplySaveOp());
        // Both problems arrive as validator messages, billno first, and the bill is not stored.
        assertEquals(2, messages.size());
        assertTrue(messages.get(0).contains("单据编号"));
        assertTrue(messages.get(1).contains("第2行的费用类型"));
        assertEquals(null, load(bill));
    }

    @Test
    void rowRulesRefuseTheBill() {
        // Each case below is a separate bill refused by a thrown exception. The first rule that
        // fails decides the message.
        DynamicObject noRows = apply();
        assertTrue(refusal("save", noRows, new MarketCostApplySaveOp()).contains("分录不能为空"));

        DynamicObject noAux = cashRow(300, null);
        // A material that uses auxiliary properties requires the row's auxiliary property to be
        // filled.
        noAux.set("material", obj("bd_material", "id", 5L, "isuseauxpty", true));
        assertTrue(refusal("save", apply(noAux), new MarketCostApplySaveOp()).contains("辅助属性未填写"));

        // A cash row, with write-off sign "A", is refused when its amount is 0.
        assertTrue(refusal("save", apply(cashRow(0, null)), new MarketCostApplySaveOp()).contains("现金类,申请金额必须大于0"));

        DynamicObject material = cashRow(0, null);
        // Write-off sign "B" makes this a material row. Each following set fills the field the
        // previous refusal named, which shows the checks run in the order item, base unit,
        // quantity, price.
        material.set("entrywriteoff", obj("ocmem_writeofftype", "typesign", "B"));
        assertTrue(refusal("save", apply(material), new MarketCostApplySaveOp()).contains("产品名称必填"));
        material.set("iteminfo", obj("ocmem_iteminfo", "id", 6L));
        assertTrue(refusal("save", apply(material), new MarketCostApplySaveOp()).contains("基本计量单位必填"));
        material.set("baseunit", obj("bd_measureunits", "id", 7L));
        assertTrue(refusal("save", apply(material), new MarketCostApplySaveOp()).contains("数量要大于0"));
        material.set("qty", BigDecimal.ONE);
        assertTrue(refusal("save", apply(material), new MarketCostApplySaveOp()).contains("单价需要填写"));
    }

    @Test
    void headerDatesMustEncloseRowDates() {
        // Header begin day 6 is later than the row's begin day 5.
        DynamicObject early = apply(cashRow(300, null));
        early.set("begindate", day(6));
        assertTrue(refusal("save", early, new MarketCostApplySaveOp()).contains("最早开始日期大于"));
        DynamicObject late = apply(cashRow(300, null));
        // Header end day 19 is earlier than the row's end day 20.
        late.set("enddate", day(19));
        assertTrue(refusal("save", late, new MarketCostApplySaveOp()).contains("最晚结束日期小于"));
    }

    @Test
    void configuredRequiredFieldsAndRowDatesAreReportedTogether() {
        // Both remark and shopnumber are configured as required; the first row has neither.
        DynamicObject activityType = activityWithConfig(configRow("remark", true, true), configRow("shopnumber", true, true));
        DynamicObject first = cashRow(300, null);
        DynamicObject second = cashRow(200, null);
        second.set("remark", "ok");
        // Row 2 now starts on day 21, after its end on day 20.
        second.set("entrybegindate", day(21));
        DynamicObject bill = apply(first, second);
        bill.set("activitytype", activityType);
        // The single refusal joins a required-field message for remark on row 1 with a date
        // message for row 2, in that order. No message names shopnumber.
        assertEquals("第[1]行[remark]不能为空。第2开始日期不能大于结束日期。", refusal("save", bill, new MarketCostApplySaveOp()));
    }

    @Test
    void shownCostPriceReplacesHiddenPrice() {
        // costprice is shown and price is hidden; neither is required.
        DynamicObject activityType = activityWithConfig(configRow("costprice", false, true), configRow("price", false, false));
        DynamicObject row = cashRow(300, null);
        row.set("qty", new BigDecimal("3"));
        row.set("price", new BigDecimal("9"));
        row.set("costprice", new BigDecimal("2.5"));
        row.set("amtapproved", new BigDecimal("1.5"));
        DynamicObject bill = apply(row);
        bill.set("activitytype", activityType);
        assertEquals(List.of(), run("save", bill, new MarketCostApplySaveOp()));
        DynamicObject stored = load(bill).getDynamicObjectCollection("entryentity").get(0);
        // Expected results: price takes costprice 2.5, amount becomes qty 3 × 2.5 = 7.5 in place
        // of the 300 set by cashRow, and amtunapproved is 7.5 − 1.5 approved = 6.
        assertEquals(0, new BigDecimal("2.5").compareTo(stored.getBigDecimal("price")));
        assertEquals(0, new BigDecimal("7.5").compareTo(stored.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("6").compareTo(stored.getBigDecimal("amtunapproved")));
    }
}
