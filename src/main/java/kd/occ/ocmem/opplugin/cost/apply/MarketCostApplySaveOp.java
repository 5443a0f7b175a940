/*
 * Validates market cost application bills before they are saved, and rejects a bill by throwing a
 * KDBizException with a localized message. onPreparePropertys lists the header and entry fields
 * that the later checks read, and onAddValidators registers MarketCostApplyValidator.
 * beforeExecuteOperationTransaction then runs three checks in a fixed order: entries exist and fit
 * their row type, required fields are filled according to the activity type's bill configuration,
 * and entry dates lie inside the header range. The configuration check can also rewrite entry
 * price and amount values.
 */
package kd.occ.ocmem.opplugin.cost.apply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocmem.business.cost.CostBillServiceHelper;
import kd.occ.ocmem.common.constants.MarketCostApplyConstants;
import kd.occ.ocmem.common.util.OCMEMOppUtil;
import kd.occ.ocmem.opplugin.basedata.OCMEMBillOppPlugin;

/**
 * 市场费用申请单保存操作插件
 */
public class MarketCostApplySaveOp extends OCMEMBillOppPlugin implements MarketCostApplyConstants {

    /**
     * Field numbers that the configured required-field check in checkEmpty skips, even when the
     * bill configuration marks them as required.
     */
    private static final String[] key_words = {"shopnumber", "storename", "storetype", "shoptype", "shoparea", "shopregion", "address", "citytype", "shopphone"
            , "iteminfonum", "iteminfomodel", "itembrands", "itemclass"};

    /**
     * Every field read later through getString, getDate or getDynamicObjectCollection has to be
     * listed here, or it may not be loaded on the data entities passed to the operation.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("billdate");
        e.getFieldKeys().add("expensetype");
        e.getFieldKeys().add("dept");
        e.getFieldKeys().add("orderchannel");
        e.getFieldKeys().add("budget");
        e.getFieldKeys().add("totalamount");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("budget");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("begindate");
        e.getFieldKeys().add("enddate");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("entryentity.entryexpensetype");
        e.getFieldKeys().add("entryentity.entryexpensetype.writeoffno");
        e.getFieldKeys().add("entryentity.qty");
        e.getFieldKeys().add("entryentity.entrywriteoff");
        e.getFieldKeys().add("entryentity.amount");
        e.getFieldKeys().add("entryentity.iteminfo");
        e.getFieldKeys().add("entryentity.baseunit");
        e.getFieldKeys().add("entryentity.price");
        e.getFieldKeys().add("entryentity.material");
        e.getFieldKeys().add("entryentity.auxptyid");
        e.getFieldKeys().add("entryentity.entrybegindate");
        e.getFieldKeys().add("entryentity.entryenddate");
        // Adds further entry-level keys through the shared helper for the ocmem_mcostapply_entry
        // entity.
        OCMEMOppUtil.onPreparePropertys(e, "entryentity", "bill", "ocmem_mcostapply_entry");
        e.getFieldKeys().add("costdept");
        e.getFieldKeys().add("entryentity.rowexpensetype");
        e.getFieldKeys().add("activitytype");
    }

    /**
     * Keeps the base validators and appends the bill-specific MarketCostApplyValidator.
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MarketCostApplyValidator());
    }

    /**
     * checkEntryExists runs first, so checkEmpty and checkHeadAndEntryDate see bills that have at
     * least one entry row. The first failing bill throws and aborts the whole batch.
     */
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        checkEntryExists(e);
        checkEmpty(e);
        checkHeadAndEntryDate(e);
    }

    /**
     * 校验开始日期，结束日期
     */
    private void checkHeadAndEntryDate(BeforeOperationArgs e) {
        // Each entry's begin date must not be earlier than the header begin date, and each entry's
        // end date must not be later than the header end date. Entry dates that are null are
        // skipped.
        DynamicObject[] infos = e.getDataEntities();
        for (DynamicObject info : infos) {
            String billno = info.getString("billno");
            Date beginDate = info.getDate("begindate");
            Date endDate = info.getDate("enddate");
            DynamicObjectCollection entryCollection = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject eachEntry : entryCollection) {
                Date entryBeginDate = eachEntry.getDate("entrybegindate");
                Date entryEndDate = eachEntry.getDate("entryenddate");

                // Example: a header beginning on day 5 and an entry beginning on day 3 gives 5 >
                // 3, so the save is rejected.
                if (entryBeginDate != null && beginDate.getTime() > entryBeginDate.getTime()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s：单据头的最早开始日期大于单据体中开始日期，请检查", "MarketCostApplySaveOp_15", "occ-ocmem-opplugin", new Object[0]), billno));
                }

                // A header ending on day 20 and an entry ending on day 25 gives 20 < 25, so the
                // save is rejected.
                if (entryEndDate != null && endDate.getTime() < entryEndDate.getTime()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s：单据头的最晚结束日期小于单据体中结束日期，请检查", "MarketCostApplySaveOp_16", "occ-ocmem-opplugin", new Object[0]), billno));
                }
            }
        }
    }


    /**
     * 校验分录存在性
     */
    private void checkEntryExists(BeforeOperationArgs e) {
        // Checks are per row and stop at the first failure, so only one message is reported even
        // when several rows are wrong.
        DynamicObject[] infos = e.getDataEntities();
        for (DynamicObject info : infos) {
            String billno = info.getString("billno");

            DynamicObjectCollection entryCollection = info.getDynamicObjectCollection("entryentity");
            if (entryCollection == null || entryCollection.size() == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s：单据体分录不能为空，请检查", "MarketCostApplySaveOp_17", "occ-ocmem-opplugin", new Object[0]), billno));
            }
            // 物料，辅助属性，行类型必填
            for (DynamicObject eachEntry : entryCollection) {
                DynamicObject material = eachEntry.getDynamicObject("material");
                // The auxiliary property is required only when the selected material has
                // isuseauxpty set. A row without a material skips this check.
                if (material != null && material.getBoolean("isuseauxpty")) {
                    Object auxptyId = eachEntry.getDynamicObject("auxptyid");
                    if (auxptyId == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s：单据体辅助属性未填写，请检查", "MarketCostApplySaveOp_18", "occ-ocmem-opplugin", new Object[0]), billno));
                    }
                }
                // The row type is mandatory because its typesign decides which of the following
                // rules apply.
                DynamicObject entryWriteOffId = eachEntry.getDynamicObject("entrywriteoff");
                if (entryWriteOffId == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s：单据体行类型未填写，请检查", "MarketCostApplySaveOp_24", "occ-ocmem-opplugin", new Object[0]), billno));
                }
                String typeSign = entryWriteOffId.getString("typesign");
                // Type sign A, which the message calls the cash class, needs a positive amount.
                // For example, an amount of 0 fails because compareTo returns 0, which is <= 0.
                if (typeSign.equals("A")) {
                    BigDecimal amount = eachEntry.getBigDecimal("amount");
                    if (amount.compareTo(BigDecimal.ZERO) <= 0) {
                        throw new KDBizException((String.format(ResManager.loadKDString("%1$s：行类型为现金类,申请金额必须大于0，请检查", "MarketCostApplySaveOp_19", "occ-ocmem-opplugin", new Object[0]), billno)));
                    }
                } else if (typeSign.equals("B")) {
                    Object itemInfo = eachEntry.get("iteminfo");
                    if (itemInfo == null) {
                        throw new KDBizException((String.format(ResManager.loadKDString("%1$s：行类型为物料类,产品名称必填，请检查", "MarketCostApplySaveOp_20", "occ-ocmem-opplugin", new Object[0]), billno)));
                    }
                    Object baseUnit = eachEntry.get("baseunit");
                    if (baseUnit == null) {
                        throw new KDBizException((String.format(ResManager.loadKDString("%1$s：行类型为物料类,基本计量单位必填，请检查", "MarketCostApplySaveOp_21", "occ-ocmem-opplugin", new Object[0]), billno)));
                    }
                    BigDecimal qty = eachEntry.getBigDecimal("qty");
                    if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                        throw new KDBizException((String.format(ResManager.loadKDString("%1$s：行类型为物料类,数量要大于0，请检查", "MarketCostApplySaveOp_22", "occ-ocmem-opplugin", new Object[0]), billno)));
                    }

                    BigDecimal price = eachEntry.getBigDecimal("price");
                    if (price.compareTo(BigDecimal.ZERO) <= 0) {
                        throw new KDBizException((String.format(ResManager.loadKDString("%1$s：行类型为物料类,单价需要填写，请检查", "MarketCostApplySaveOp_23", "occ-ocmem-opplugin", new Object[0]), billno)));
                    }
                }
            }


        }
    }

    /**
     * 获取表单的必填字段
     */
    @Override
    protected List<String[]> getRequiredFieldList(DynamicObject dataInfo) {
        // Each element pairs a field key with its localized display label. Only billno is declared
        // as required here.
        List<String[]> listField = new ArrayList<String[]>();
        //单据编号
        listField.add(new String[]{"billno", ResManager.loadKDString("单据编号", "MarketCostApplySaveOp_9", "occ-ocmem-opplugin", new Object[0])});

        return listField;
    }

    /**
     * 费用申请 市场方校验效果必填字段
     */
    protected void checkEmpty(BeforeOperationArgs args) {
        // Runs only when the bill's activity type resolves to a bill configuration. Messages
        // collect for one bill at a time and are thrown together, so the user sees every failing
        // row of that bill at once.
        DynamicObject[] infos = args.getDataEntities();
        StringBuilder msg = new StringBuilder();
        boolean hasEntryProperty;
        DynamicObjectCollection entrys;
        for (int i = 0; i < infos.length; i++) {
            // The buffer is reset for each bill, so a thrown message lists problems from only one
            // bill.
            msg = new StringBuilder();
            long activityTypeId = DynamicObjectUtils.getPkValue(infos[i].getDynamicObject("activitytype"));
            DynamicObject billConfig = CostBillServiceHelper.getBillConfigByActivityType(activityTypeId);
            if (billConfig != null) {
                // The entry collection may not be loaded on the operation entity. In that case the
                // bill is read again with just the configured entry fields.
                hasEntryProperty = infos[i].getDataEntityType().getProperties().containsKey("entryentity");
                DynamicObjectCollection billconfigentrys = billConfig.getDynamicObjectCollection("billconfigentry");
                if (!hasEntryProperty) {
                    // 分录未加载时按单据配置的字段重新加载
                    StringBuilder selector = new StringBuilder("entryentity,entryentity.id");
                    for (DynamicObject billconfigentry : billconfigentrys) {
                        // Example: configured fields qty and price give the selector
                        // "entryentity,entryentity.id,entryentity.qty,entryentity.price". A config
                        // row with a null fieldname would fail here, because this loop does not
                        // skip it.
                        selector.append(",entryentity.").append(billconfigentry.getDynamicObject("fieldname").getString("number"));
                    }
                    DynamicObject loadedBill = BusinessDataServiceHelper.loadSingle(infos[i].getPkValue(), infos[i].getDataEntityType().getName(), selector.toString());
                    entrys = loadedBill.getDynamicObjectCollection("entryentity");
                } else {
                    entrys = infos[i].getDynamicObjectCollection("entryentity");
                }
                // With no entry rows, only the "entry data cannot be empty" message is recorded,
                // and the date check below is skipped.
                if (entrys != null && entrys.size() >= 1) {
                    for (DynamicObject billconfigentry : billconfigentrys) {
                        DynamicObject fieldName = billconfigentry.getDynamicObject("fieldname");
                        if (fieldName == null) {
                            continue;
                        }
                        if (billconfigentry.getBoolean("isrequired")) {
                            for (int j = 0; j < entrys.size(); j++) {
                                DynamicObject entry = entrys.get(j);
                                // For each required field not listed in key_words, a null value or
                                // a value whose string form is empty is reported as empty. A
                                // BigDecimal value of zero or less is reported as "must not be <=
                                // 0", except for originalamt, which is allowed to be zero.
                                if (!Arrays.asList(key_words).contains(fieldName.getString("number"))) {
                                    Object fieldObj = entry.get(fieldName.getString("number"));
                                    if (null != fieldObj) {
                                        if (fieldObj instanceof BigDecimal) {
                                            if (BigDecimal.ZERO.compareTo((BigDecimal) fieldObj) >= 0) {
                                                if (!"originalamt".equals(fieldName.getString("number"))) {
                                                    // Row numbers in messages are 1-based: j = 1 reports
                                                    // row 2.
                                                    msg.append(String.format(ResManager.loadKDString("第[%1$s]行[%2$s]不能小于或等于0。", "MarketCostApplySaveOp_11", "occ-ocmem-opplugin", new Object[0]), j + 1, fieldName.getString("name")));
                                                }
                                            }
                                        } else if (StringUtils.isEmpty(fieldObj.toString())) {
                                            msg.append(String.format(ResManager.loadKDString("第[%1$s]行[%2$s]不能为空。", "MarketCostApplySaveOp_12", "occ-ocmem-opplugin", new Object[0]), j + 1, fieldName.getString("name")));
                                        }
                                    } else {
                                        msg.append(String.format(ResManager.loadKDString("第[%1$s]行[%2$s]不能为空。", "MarketCostApplySaveOp_12", "occ-ocmem-opplugin", new Object[0]), j + 1, fieldName.getString("name")));
                                    }
                                }
                            }
                        }
                        // When costprice is displayed and a price config row exists but is hidden,
                        // each entry's price is overwritten with its costprice. The amount is then
                        // recomputed as qty times price through multiplyObject with the argument
                        // 10, and amtunapproved is set to amount minus amtapproved.
                        if ("costprice".equals(fieldName.getString("number")) && billconfigentry.getBoolean("isdisplay")) {
                            for (int j = 0; j < billconfigentrys.size(); j++) {
                                DynamicObject priceConfig = billconfigentrys.get(j);
                                DynamicObject priceFieldName = priceConfig.getDynamicObject("fieldname");
                                if (priceFieldName == null || !"price".equals(priceFieldName.getString("number")) || priceConfig.getBoolean("isdisplay")) {
                                    continue;
                                }
                                for (int t = 0; t < entrys.size(); t++) {
                                    DynamicObject entry = entrys.get(t);
                                    entry.set("price", entry.get("costprice"));
                                    // The recomputed amount is used immediately to derive
                                    // amtunapproved on the next line, so these two steps must stay
                                    // in this order.
                                    entry.set("amount", BigDecimalUtil.multiplyObject(entry.get("qty"), entry.get("price"), 10));
                                    entry.set("amtunapproved", BigDecimalUtil.subtractObject(entry.get("amount"), entry.get("amtapproved")));
                                }
                            }
                        }
                        // When the configuration contains an amount field, each displayed amount
                        // config requires every row's amount to be non-null and strictly positive.
                        // This applies whether or not amount is marked as required.
                        if ("amount".equalsIgnoreCase(fieldName.getString("number"))) {
                            for (DynamicObject amountConfig : billconfigentrys) {
                                DynamicObject amountFieldName = amountConfig.getDynamicObject("fieldname");
                                if (amountFieldName == null || !"amount".equalsIgnoreCase(amountFieldName.getString("number")) || !amountConfig.getBoolean("isdisplay")) {
                                    continue;
                                }
                                for (int j = 0; j < entrys.size(); j++) {
                                    final DynamicObject entry = entrys.get(j);
                                    BigDecimal amount = entry.getBigDecimal("amount");
                                    if (null == amount || BigDecimal.ZERO.compareTo(amount) >= 0) {
                                        msg.append(String.format(ResManager.loadKDString("第%1$s行【申请金额】必须大于0。", "MarketCostApplySaveOp_13", "occ-ocmem-opplugin", new Object[0]), j + 1));
                                    }
                                }
                            }
                        }
                    }
                    // Compares each row's begin date, adjusted with DateUtil.getDayFirst, against
                    // its end date, adjusted with DateUtil.getDayLast. A row missing either date
                    // is not checked.
                    for (int j = 0; j < entrys.size(); j++) {
                        Date beginDate = entrys.get(j).getDate("entrybegindate");
                        if (beginDate != null) {
                            beginDate = DateUtil.getDayFirst(beginDate);
                        }
                        Date endDate = entrys.get(j).getDate("entryenddate");
                        if (endDate != null) {
                            endDate = DateUtil.getDayLast(endDate);
                        }
                        if (beginDate != null && endDate != null && beginDate.getTime() > endDate.getTime()) {
                            msg.append(String.format(ResManager.loadKDString("第%1$s开始日期不能大于结束日期。", "MarketCostApplySaveOp_14", "occ-ocmem-opplugin", new Object[0]), j + 1));
                        }
                    }
                } else {
                    msg.append(ResManager.loadKDString("分录数据不能为空。", "MarketCostApplySaveOp_10", "occ-ocmem-opplugin", new Object[0]));
                }

            }
            // Any collected message aborts the save for the whole batch, and later bills are not
            // examined.
            if (msg.length() > 0) {

                throw new KDBizException(msg.toString());
            }
        }
    }

    /**
     * Routes the end-of-transaction event to submitAfter.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        submitAfter(e);
    }


    /**
     * Adds no behaviour of its own and delegates entirely to the base plugin's submitAfter.
     */
    @Override
    protected void submitAfter(EndOperationTransactionArgs e) {
        super.submitAfter(e);
    }
}
