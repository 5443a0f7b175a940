/*
 * Checks marketing cost application bills on submit and then deducts their requested amounts from
 * budget balances. onPreparePropertys lists the fields the later steps read, and onAddValidators
 * adds a validator. Before the transaction, four checks run in a fixed order and abort the submit
 * by throwing KDBizException. submitCheck writes the matched balance number onto each
 * budget-controlled row, and reduceBudgetAmount reads it back at the end of the transaction to
 * find the balance record to occupy. A control value on each row's expense type decides whether
 * the cost department and the order channel take part, both in the lookup and in the deduction.
 */
package kd.occ.ocmem.opplugin.cost.apply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.entity.BudgetCosts;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocmem.business.budgetcosts.BudgetCostsServiceImpl;
import kd.occ.ocmem.business.budgetcosts.BudgetCostsUpdateHelper;
import kd.occ.ocmem.business.cost.CostAppFormHelper;
import kd.occ.ocmem.business.cost.CostBillServiceHelper;
import kd.occ.ocmem.common.constants.MarketCostApplyConstants;
import kd.occ.ocmem.common.util.OCMEMOppUtil;
import kd.occ.ocmem.opplugin.basedata.OCMEMBillOppPlugin;

/**
 * <p>
 * 营销费用：费用申请提交
 */

public class MarketCostApplySubmitOp extends OCMEMBillOppPlugin implements MarketCostApplyConstants {

    /**
     * 这些字段不需要校验
     */
    private static final String[] key_words = {"shopnumber", "storename", "storetype", "shoptype", "shoparea", "shopregion", "address",
            "citytype", "shopphone", "iteminfonum", "iteminfomodel", "itembrands", "itemclass"};

    /**
     * Requests the header and entry fields that the checks and the deduction read, so they are
     * present on the entities those steps receive. A field newly read below must also be added
     * here.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("billdate");
        e.getFieldKeys().add("expensetype");
        e.getFieldKeys().add("dept");
        e.getFieldKeys().add("orderchannel");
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
        e.getFieldKeys().add("entryentity.entryexpensetype.writeoffno");//核销编号
        e.getFieldKeys().add("entryentity.qty");
        e.getFieldKeys().add("entryentity.entrywriteoff");
        e.getFieldKeys().add("entryentity.amount");
        e.getFieldKeys().add("entryentity.iteminfo");
        e.getFieldKeys().add("entryentity.baseunit");
        e.getFieldKeys().add("entryentity.price");
        e.getFieldKeys().add("entryentity.material");//物料
        e.getFieldKeys().add("entryentity.auxptyid");//辅助属性
        e.getFieldKeys().add("entryentity.entrybegindate");//开始日期
        e.getFieldKeys().add("entryentity.entryenddate");//结束日期
        e.getFieldKeys().add("entryentity.balancenumber");//预算池编码
        e.getFieldKeys().add("entryentity.rowbudget");//行预算余额
        OCMEMOppUtil.onPreparePropertys(e, "entryentity", "bill", "ocmem_mcostapply_entry");
        e.getFieldKeys().add("entrywriteoffname");
        e.getFieldKeys().add("costdept");//费用承担部门
        e.getFieldKeys().add("entryentity.refundamount");
        e.getFieldKeys().add("entryentity.rowexpensetype");//费用类型
        e.getFieldKeys().add("budgetyear");//预算年度
    }

    /**
     * The superclass validators are registered first, then MarketCostApplyValidator is added to
     * them.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MarketCostApplyValidator());
    }

    /**
     * The first check that throws stops the submit. checkEntryExists runs first, so the later
     * checks only see bills whose entry collection is non-empty and whose rows all have a row
     * type. submitCheck must run before the transaction ends, because the balancenumber it stores
     * on each row is what reduceBudgetAmount uses to locate the balance.
     */
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        checkEntryExists(e);
        checkEmpty(e);
        submitCheck(e);
        checkHeadAndEntryDate(e);

    }

    /**
     * 单据头上的开始日期必须小于等于单据体中的开始日期，而结束日期必选大于等于单据体的结束日期
     * @param e
     */
    private void checkHeadAndEntryDate(BeforeOperationArgs e) {
        // Each row's dates must lie inside the header range, with equal dates allowed. A row with
        // a null begin or end date skips that side of the check. Unlike checkEmpty, raw timestamps
        // are compared here. Example: a header of 1 Mar to 31 Mar with a row of 5 Mar to 2 Apr
        // fails on the end date.
        DynamicObject[] infos=e.getDataEntities();
        for(DynamicObject info:infos){
            String billno=info.getString("billno");
            Date beginDate=info.getDate("begindate");
            Date endDate=info.getDate("enddate");
            DynamicObjectCollection entryCollection=info.getDynamicObjectCollection("entryentity");
            for(DynamicObject eachEntry:entryCollection){
                Date entryBeginDate=eachEntry.getDate("entrybegindate");
                Date entryEndDate=eachEntry.getDate("entryenddate");
                // Uses a strict comparison, so a header start equal to the row start passes.
                if(entryBeginDate!=null&&beginDate.getTime() > entryBeginDate.getTime()){
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s：单据头的最早开始日期大于单据体中开始日期，请检查","MarketCostApplySubmitOp_17", "occ-ocmem-opplugin", new Object[0]),
                            billno));
                }
                if(entryEndDate!=null&&endDate.getTime() < entryEndDate.getTime()){
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s：单据头的最晚结束日期小于单据体中结束日期，请检查","MarketCostApplySubmitOp_18", "occ-ocmem-opplugin", new Object[0]),
                            billno));
                }
            }
        }
    }

    /**
     * submitAfter runs first, then the budget deduction, one deduction per budget-controlled row
     * of every bill in the operation.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        submitAfter(e);
        reduceBudgetAmount(e);
    }

    @Override
    protected void submitAfter(EndOperationTransactionArgs e) {
        super.submitAfter(e);
    }

    /**
     * Each array pairs a field key with its localized display label. Only the bill number is
     * returned as required, whatever the bill holds.
     */
    @Override
    protected List<String[]> getRequiredFieldList(DynamicObject obj) {
        List<String[]> listField = new ArrayList<>();
        listField.add(new String[]{"billno", ResManager.loadKDString("单据编号", "MarketCostApplySubmitOp_2", "occ-ocmem-opplugin", new Object[0])});
        return listField;
    }


    /**
     * For each bill, rejects an empty entry collection, then walks the rows and throws on the
     * first one that breaks a rule; the message carries the bill number. A row needs an auxiliary
     * property when its material uses one, and always needs a row type. The row type's typesign
     * selects the further rules: "A" requires a positive amount, and "B" requires item info, a
     * base unit, and a positive quantity and price. Any other sign adds no rules.
     */
    private void checkEntryExists(BeforeOperationArgs e) {
        DynamicObject[] infos = e.getDataEntities();
        for (DynamicObject info : infos) {
            String billno = info.getString("billno");
            DynamicObjectCollection entryCollection = info.getDynamicObjectCollection("entryentity");
            if(entryCollection==null||entryCollection.size()==0){
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s：单据体分录不能为空，请检查","MarketCostApplySubmitOp_19", "occ-ocmem-opplugin", new Object[0]),
                        billno));
            }
            for(DynamicObject eachEntry:entryCollection){
                DynamicObject material=eachEntry.getDynamicObject("material");
                // A row without a material skips the auxiliary property check.
                if(material!=null&& material.getBoolean("isuseauxpty")){
                    Object auxptyId=eachEntry.getDynamicObject("auxptyid");
                    if(auxptyId==null){
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s：单据体辅助属性未填写，请检查","MarketCostApplySubmitOp_20", "occ-ocmem-opplugin", new Object[0]),
                                billno));
                    }
                }
                //行类型
                DynamicObject entryWriteOffId=eachEntry.getDynamicObject("entrywriteoff");
                if(entryWriteOffId==null){
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s：单据体行类型未填写，请检查","MarketCostApplySubmitOp_28", "occ-ocmem-opplugin", new Object[0]),
                            billno));
                }
                String typeSign=entryWriteOffId.getString("typesign");

                if(typeSign.equals("A")){//现金类
                    BigDecimal amount=eachEntry.getBigDecimal("amount");
                    // Zero is rejected along with negatives, so 0 fails and 0.01 passes.
                    if(amount.compareTo(BigDecimal.ZERO)<=0){
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s：行类型为现金类,申请金额必须大于0，请检查","MarketCostApplySubmitOp_21", "occ-ocmem-opplugin", new Object[0]),
                                billno));
                    }
                }else if(typeSign.equals("B")){//物料类
                    //产品名称
                    Object itemInfo=eachEntry.get("iteminfo");
                    if(itemInfo==null){
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s：行类型为物料类,产品名称必填，请检查","MarketCostApplySubmitOp_22", "occ-ocmem-opplugin", new Object[0]),
                                billno));
                    }
                    //基本计量单位
                    Object baseUnit=eachEntry.get("baseunit");
                    if(baseUnit==null){
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s：行类型为物料类,基本计量单位必填，请检查","MarketCostApplySubmitOp_23", "occ-ocmem-opplugin", new Object[0]),
                                billno));
                    }
                    //数量
                    BigDecimal qty=eachEntry.getBigDecimal("qty");
                    // Quantity and price must both be strictly positive, so a row with quantity 0
                    // or price 0 is rejected.
                    if(qty.compareTo(BigDecimal.ZERO)<=0){
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s：行类型为物料类,数量要大于0，请检查","MarketCostApplySubmitOp_24", "occ-ocmem-opplugin", new Object[0]),
                                billno));
                    }
                    //单价
                    BigDecimal price=eachEntry.getBigDecimal("price");
                    if(price.compareTo(BigDecimal.ZERO)<=0){
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s：行类型为物料类,单价需要填写，请检查","MarketCostApplySubmitOp_25", "occ-ocmem-opplugin", new Object[0]),
                                billno));
                    }

                }
            }
        }
    }

    /**
     * 提交校验预算是否足够
     *
     * @param e
     */
    private void submitCheck(BeforeOperationArgs e) {
        DynamicObject[] infos = e.getDataEntities();
        // 预算池编码 ==》 本次提交已占用的金额
        HashMap<String, BigDecimal> occupiedAmount = new HashMap<>();
        for (DynamicObject info : infos) {
            long currencyId = DynamicObjectUtils.getPkValue(info, "currency");
            long budgetYearId = DynamicObjectUtils.getPkValue(info, "budgetyear");
            DynamicObjectCollection entryCollection = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject eachEntry : entryCollection) {
                //费用类型
                DynamicObject expensetype = eachEntry.getDynamicObject("rowexpensetype");
                // Re-read for every row because the previous row's expense type may have zeroed
                // them, and each row's control value decides afresh which dimensions apply.
                long orgId = DynamicObjectUtils.getPkValue(info, "costdept");
                long channelId = DynamicObjectUtils.getPkValue(info, "orderchannel");
                long expenseTypeId = DynamicObjectUtils.getPkValue(expensetype);
                //费用类型是否启用预算
                boolean isBudget = CostAppFormHelper.ifBudget(expensetype);
                if(isBudget){//需要预算管控
                    //预算控制维度
                    String control = expensetype.getString("control");
                    //费用承担部门
                    if (!control.contains("1")) {
                        orgId = 0;
                    }
                    //订货渠道
                    if (!control.contains("2")) {
                        channelId = 0;
                    }

                    DynamicObject budgetBalance = BudgetCostsServiceImpl.queryBudgetCostsInfo(orgId, channelId, currencyId, expenseTypeId, budgetYearId);
                    if (budgetBalance == null) {
                        // rowbudget is set to zero on the row before the exception aborts the
                        // submit.
                        eachEntry.set("rowbudget",BigDecimal.ZERO);
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s：余额不存在，请联系财务创建预算后再提交","MarketCostApplySubmitOp_26", "occ-ocmem-opplugin", new Object[0]),
                                info.getString("billno")));
                    }
                    BigDecimal availableamount = budgetBalance.getBigDecimal("availableamount");
                    // balancenumber is the link to reduceBudgetAmount, which loads the balance
                    // record by this number at the end of the transaction.
                    eachEntry.set("rowbudget",availableamount);
                    eachEntry.set("balancenumber",budgetBalance.getString("number"));

                    // Sums this row with the amounts already taken from the same balance number in
                    // this submit, across rows and bills.
                    BigDecimal totalamount = BigDecimalUtil.addObject(eachEntry.getBigDecimal("amount"), occupiedAmount.get(budgetBalance.getString("number")));
                    occupiedAmount.put(budgetBalance.getString("number"), totalamount);
                    // Equal amounts pass: with an available 100, an amount of 100 is accepted and
                    // 100.01 is rejected. Rows of this submit that hit the same balance are summed
                    // before the comparison, as the deduction later takes them all.
                    if (availableamount.compareTo(totalamount) < 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s：余额为 %2$s", "MarketCostApplySubmitOp_27", "occ-ocmem-opplugin", new Object[0])
                                , info.getString("billno"), availableamount));
                    }

                }

            }
        }
    }

    /**
     * 提交后将申请的费用自动去预算余额里扣减
     *
     * @param e
     */
    private void reduceBudgetAmount(EndOperationTransactionArgs e) {
        DynamicObject[] infos = e.getDataEntities();
        for (DynamicObject info : infos) {
            DynamicObjectCollection entryCollection = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject eachEntry : entryCollection) {
                DynamicObject expenseType = eachEntry.getDynamicObject("rowexpensetype");
                boolean isBudget = CostAppFormHelper.ifBudget(expenseType);
                if(isBudget){
                    BudgetCosts anewBudgetCost = new BudgetCosts();
                    String control = expenseType.getString("control");
                    //控制维度是部门
                    if(control.contains("1")){
                        anewBudgetCost.setOrgId(info.getDynamicObject("costdept").getLong("id"));
                    }
                    //控制维度是渠道
                    if(control.contains("2")){
                        anewBudgetCost.setChannelId(info.getDynamicObject("orderchannel").getLong("id"));
                    }
                    anewBudgetCost.setSourceBill("ocmem_marketcost_apply");
                    anewBudgetCost.setSourceBillNo(info.getString("billno"));
                    anewBudgetCost.setNumber(info.getString("number"));
                    anewBudgetCost.setAvailableAmount(eachEntry.getBigDecimal("amount"));//申请需要减去预算的金额
                    anewBudgetCost.setDateTime(info.getDate("billdate"));//单据日期
                    anewBudgetCost.setFeeTypeId(DynamicObjectUtils.getPkValue(expenseType));
                    anewBudgetCost.setCurrencyId(info.getDynamicObject("currency").getLong("id"));
                    anewBudgetCost.setBudgetYearId(DynamicObjectUtils.getPkValue(info, "budgetyear"));//预算年度

                    // Resolves the balance record id from the number that submitCheck stored on
                    // the row. When no record matches, the id is simply left unset.
                    QFilter filter = new QFilter("number", "=", eachEntry.getString("balancenumber"));
                    DynamicObject[] queryObjects = BusinessDataServiceHelper.load("ocdbd_budgetbalance", "id", new QFilter[]{filter});
                    if (queryObjects != null && queryObjects.length > 0) {
                        anewBudgetCost.setId(queryObjects[0].getLong("id"));
                    }
                    // A one-element list per row, so rows are occupied one call at a time rather
                    // than in a batch.
                    List<BudgetCosts> budgetCostsList = new ArrayList<>(1);
                    budgetCostsList.add(anewBudgetCost);
                    BudgetCostsUpdateHelper.occupyBudgetCosts(budgetCostsList);

                }
            }
        }

    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void checkEmpty(BeforeOperationArgs args) {
        DynamicObject[] infos = args.getDataEntities();
        for (int i = 0; i < infos.length; i++) {
            StringBuilder msg = new StringBuilder();
            long activityTypeId = DynamicObjectUtils.getPkValue(infos[i].getDynamicObject("activitytype"));
            DynamicObject billConfig = CostBillServiceHelper.getBillConfigByActivityType(activityTypeId);
            if (billConfig != null) {
                // When the entity was loaded without an entryentity property, the rows are loaded
                // again with only their id and the configured field numbers, taken from each
                // config's fieldname.number.
                boolean hasEntryProperty = infos[i].getDataEntityType().getProperties().containsKey("entryentity");
                DynamicObjectCollection billconfigentrys = billConfig.getDynamicObjectCollection("billconfigentry");
                DynamicObjectCollection entrys;
                if (!hasEntryProperty) {
                    StringBuilder selector = new StringBuilder();
                    selector.append("entryentity,entryentity.id");
                    for (DynamicObject billconfigentry : billconfigentrys) {
                        selector.append(',').append("entryentity.").append(billconfigentry.getDynamicObject("fieldname").getString("number"));
                    }
                    DynamicObject loadedBill = BusinessDataServiceHelper
                            .loadSingle(infos[i].getPkValue(), infos[i].getDataEntityType().getName(), selector.toString());
                    entrys = loadedBill.getDynamicObjectCollection("entryentity");
                } else {
                    entrys = infos[i].getDynamicObjectCollection("entryentity");
                }
                // An empty entry collection adds a message and skips all field and date checks for
                // that bill.
                if (entrys == null || entrys.size() < 1) {
                    msg.append(ResManager.loadKDString("分录数据不能为空。","MarketCostApplySubmitOp_12", "occ-ocmem-opplugin", new Object[0]));
                } else {
                    for (DynamicObject billconfigentry : billconfigentrys) {
                        DynamicObject fieldName = billconfigentry.getDynamicObject("fieldname");
                        if (fieldName == null) {
                            continue;
                        }
                        // For a required config, each row's value is tested. A null value, or a
                        // non-decimal whose string form is empty, adds a "cannot be empty"
                        // message. A BigDecimal at or below zero adds a "cannot be ≤ 0" message,
                        // except for originalamt. Row numbers in the messages are 1-based, so a
                        // zero in the second row reports row 2.
                        if (billconfigentry.getBoolean("isrequired")) {
                            for (int j = 0; j < entrys.size(); j++) {
                                DynamicObject entry = entrys.get(j);
                                // Fields listed in key_words are skipped even when configured as
                                // required.
                                if(!Arrays.asList(key_words).contains(fieldName.getString("number"))){
                                    Object fieldObj = entry.get(fieldName.getString("number"));
                                    if (null != fieldObj) {
                                        if (fieldObj instanceof BigDecimal) {
                                            if ((BigDecimal.ZERO.compareTo((BigDecimal) fieldObj) >= 0) && !"originalamt".equals(fieldName.getString("number"))) {
                                                msg.append(String.format(ResManager.loadKDString("第[%1$s]行[%2$s]不能小于或等于0。","MarketCostApplySubmitOp_13", "occ-ocmem-opplugin", new Object[0]), (j + 1),
                                                        fieldName.getString("name")));
                                            }
                                        } else if ((StringUtils.isEmpty(fieldObj.toString()))) {
                                            msg.append(String.format(ResManager.loadKDString("第[%1$s]行[%2$s]不能为空。","MarketCostApplySubmitOp_14", "occ-ocmem-opplugin", new Object[0]), (j + 1),
                                                    fieldName.getString("name")));
                                        }
                                    } else {
                                        msg.append(String.format(ResManager.loadKDString("第[%1$s]行[%2$s]不能为空。","MarketCostApplySubmitOp_14", "occ-ocmem-opplugin", new Object[0]), (j + 1),
                                                fieldName.getString("name")));
                                    }
                                }

                            }
                        }
                        // 成本价显示而单价不显示时，用成本价计算金额和未审批金额
                        if ("costprice".equals(fieldName.getString("number"))) {
                            // Only when the cost price config is displayed and the price config is
                            // hidden are the rows recomputed. price takes costprice, amount
                            // becomes qty × price, and amtunapproved becomes amount − amtapproved.
                            // Example: qty 3 and costprice 2.5 give amount 7.5, and with
                            // amtapproved 2 the unapproved amount is 5.5.
                            if(billconfigentry.getBoolean("isdisplay")){
                                // Scans the whole config list to find the entry whose field number
                                // is "price". If none exists, no recomputation happens.
                                for (int j = 0; j < billconfigentrys.size(); j++) {
                                    DynamicObject priceConfig = billconfigentrys.get(j);
                                    DynamicObject priceFieldName = priceConfig.getDynamicObject("fieldname");
                                    if (priceFieldName != null && "price".equals(priceFieldName.getString("number"))) {
                                        if(!priceConfig.getBoolean("isdisplay")){
                                            for (int t = 0; t < entrys.size(); t++) {
                                                DynamicObject entry = entrys.get(t);
                                                entry.set("price", entry.get("costprice"));
                                                entry.set("amount", BigDecimalUtil.multiplyObject(entry.get("qty"), entry.get("price"), 10));
                                                entry.set("amtunapproved", BigDecimalUtil.subtractObject(entry.get("amount"), entry.get("amtapproved")));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // A displayed amount must be positive on every row, whether or not it is
                        // configured as required, and a null amount is also flagged. Configs are
                        // handled in list order, so amounts recomputed from cost price are checked
                        // here only when the cost price config comes before the amount config.
                        if ("amount".equalsIgnoreCase(fieldName.getString("number"))) {
                            for (DynamicObject amountConfig : billconfigentrys) {
                                DynamicObject amountFieldName = amountConfig.getDynamicObject("fieldname");
                                if (amountFieldName != null) {
                                    if ("amount".equalsIgnoreCase(amountFieldName.getString("number"))) {
                                        if (amountConfig.getBoolean("isdisplay")) {
                                            for (int j = 0; j < entrys.size(); j++) {
                                                DynamicObject entry = entrys.get(j);
                                                BigDecimal amount = entry.getBigDecimal("amount");
                                                if (null == amount || BigDecimal.ZERO.compareTo(amount) >= 0) {
                                                    msg.append(String.format(ResManager.loadKDString("第%1$s行【申请金额】必须大于0。","MarketCostApplySubmitOp_15", "occ-ocmem-opplugin", new Object[0]), (j + 1)));
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                    // Runs for every non-empty bill regardless of configuration. Before the
                    // comparison, the begin date goes through DateUtil.getDayFirst and the end
                    // date through DateUtil.getDayLast. A row with begin and end on the same day
                    // passes. A missing date skips the row.
                    for (int j = 0; j < entrys.size(); j++) {
                        Date beginDate = entrys.get(j).getDate("entrybegindate");
                        if(beginDate!=null){
                            beginDate= DateUtil.getDayFirst(beginDate);
                        }
                        Date endDate = entrys.get(j).getDate("entryenddate");
                        if(endDate!=null){
                            endDate= DateUtil.getDayLast(endDate);
                        }
                        if (beginDate!=null&&endDate!=null&&beginDate.getTime() > endDate.getTime()) {
                            msg.append(String.format(ResManager.loadKDString("第%1$s开始日期不能大于结束日期。","MarketCostApplySubmitOp_16", "occ-ocmem-opplugin", new Object[0]), (j + 1)));
                        }
                    }
                }
            }
            // All the problems collected for this bill are thrown as one exception, so the user
            // sees every failing row and field at once.
            if (msg.length() > 0) {
                throw new KDBizException(msg.toString());
            }
        }
    }
}
