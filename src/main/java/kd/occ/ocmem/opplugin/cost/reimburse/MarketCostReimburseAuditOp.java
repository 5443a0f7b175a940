/*
 * Audit operation for expense reimbursement bills. Before the transaction it adds the header and
 * entry fields the later steps read, then calls the inherited auditBefore. After the transaction
 * it writes each bill's approved amounts back onto the linked market cost apply bill and
 * recomputes that bill's status. It then updates rebate account income records and adds approved
 * amounts per expense type to matching budget cost records. The apply bill is found from the first
 * entry row's sourceid, and its rows are matched by sourceentryid; both the apply bills and the
 * budget records are saved in one batch each.
 */
package kd.occ.ocmem.opplugin.cost.reimburse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocmem.business.budgetcosts.BudgetCostsServiceImpl;
import kd.occ.ocmem.business.money.MoneyIncomeHelper;
import kd.occ.ocmem.common.enums.BizBillStatusEnum;
import kd.occ.ocmem.opplugin.basedata.OCMEMBillOppPlugin;

/**
 * @description 费用报销单审核操作
 */
public class MarketCostReimburseAuditOp extends OCMEMBillOppPlugin {

    protected Log logger = LogFactory.getLog(MarketCostReimburseAuditOp.class);

    /**
     * 查询市场费用申请单时加载的字段，只加载需要的字段以提高load性能
     */
    private static final String MARKET_COST_APPLY_COLS = "entryentity,entryentity.refundamount,"
            + "entryentity.amtapproved,entryentity.amtunapproved,totalrefundamount,totalamtapproved,"
            + "entryentity.amount,totalamount,totalamtunapproved,"
            + "billstatus,issyn";

    /**
     * 需要加载前端没有选择的字段 在操作执行事务之前
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Entry amounts, approved amounts and rowexpensetype are read by updateMarketCostApplyBill
        // and updateBudgetWriteoffAmt, so they must be loaded even when the form did not select
        // them.
        e.getFieldKeys().add("entrys.amount");
        e.getFieldKeys().add("entrys.reimburseway");
        e.getFieldKeys().add("entrys.entryaccountid");
        e.getFieldKeys().add("entrys.amtapproved");
        e.getFieldKeys().add("entrys.writeoff");
        e.getFieldKeys().add("entrys.finalamt");
        e.getFieldKeys().add("entrys.iteminfo");
        e.getFieldKeys().add("entrys.material");
        e.getFieldKeys().add("entrys.auxptyid");
        e.getFieldKeys().add("entrys.baseunit");
        e.getFieldKeys().add("entrys.finalqty");
        e.getFieldKeys().add("entrys.rowexpensetype");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("costdept");
        e.getFieldKeys().add("orderchannel");
        e.getFieldKeys().add("settleorgid");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("entrys");
        e.getFieldKeys().add("paymethod");
        e.getFieldKeys().add("reimburseway");
        e.getFieldKeys().add("accounttype");
        e.getFieldKeys().add("verifiedqty");
        e.getFieldKeys().add("billdate");

        // sourceid and sourceentryid link a bill and its rows to the market cost apply bill;
        // budgetyear is one of the keys of the budget cost lookup.
        e.getFieldKeys().add("entrys");
        e.getFieldKeys().add("entrys.sourceid");
        e.getFieldKeys().add("entrys.sourceentryid");
        e.getFieldKeys().add("entrys.amount");
        e.getFieldKeys().add("budgetyear");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Runs the inherited auditBefore before the operation transaction; this class adds no
        // checks of its own here.
        auditBefore(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Runs after the transaction: the apply bill update inside auditAfter comes first, then
        // the rebate account records, then the budget write-off amounts.
        auditAfter(e);
        //更新返利账户入账记录
        MoneyIncomeHelper.batchUpdateRebateAccountListByAudit(e.getDataEntities());
        //更新预算已核批金额
        updateBudgetWriteoffAmt(e.getDataEntities());
    }

    @Override
    protected void auditAfter(EndOperationTransactionArgs args) {
        // The parent's post-audit steps run before the apply bill write-back.
        super.auditAfter(args);
        //更新市场费用申请单信息
        updateMarketCostApplyBill(args);
    }

    /**
     * 更新市场费用申请单信息
     */
    private void updateMarketCostApplyBill(EndOperationTransactionArgs args) {
        //审核通过的费用报销单列表
        List<DynamicObject> billDataEntities = DynamicObjectUtils.convertDynamicObjList(args.getDataEntities());
        //查询出费用报销单已关联的市场费用申请单列表
        Map<Long, DynamicObject> applyBillMap = getLinkedMarketCostApplyList(billDataEntities);
        //需要更新的市场费用申请单列表
        List<DynamicObject> updateApplyList = new ArrayList<>(billDataEntities.size());
        // Each bill contributes to at most one apply bill, the one named by its first entry row's
        // sourceid; rows are counted only if their sourceentryid is an entry of that apply bill.
        for (DynamicObject reimburseBill : billDataEntities) {
            //费用报销单单据体
            DynamicObjectCollection reimburseDetail = reimburseBill.getDynamicObjectCollection("entrys");
            // A bill with no entry rows has no link and changes nothing.
            if (CollectionUtils.isEmpty(reimburseDetail)) {
                continue;
            }
            //取第一个单据体的关联的市场费用申请单
            long sourceBillId = Convert.toLong(reimburseDetail.get(0).get("sourceid"));
            DynamicObject applyBill = applyBillMap.get(sourceBillId);
            // Null when no apply bill with that id was loaded, for example an unlinked bill; such
            // a bill is skipped.
            if (applyBill != null) {
                //源单单据体,转成单据体id和单据体dy的映射关系
                DynamicObjectCollection sourceDetailList = applyBill.getDynamicObjectCollection("entryentity");
                // Keyed by entry primary key; if two rows share a key, the first is kept.
                Map<Long, DynamicObject> detailMap = sourceDetailList.stream().collect(Collectors.toMap(a -> DynamicObjectUtils.getPkValue(a), a -> a, (k1, k2) -> k1));
                //已退案金额总额
                BigDecimal refundAmountSum = applyBill.getBigDecimal("totalrefundamount");
                //本次报销总金额
                BigDecimal amtApprovedSum = BigDecimal.ZERO;
                for (DynamicObject rdetail : reimburseDetail) {
                    long sourceEntryId = Convert.toLong(rdetail.get("sourceentryid"));
                    DynamicObject sourceEntry = detailMap.get(sourceEntryId);
                    // A row whose source entry is not in this apply bill adds nothing to the row
                    // values or to the header totals.
                    if (sourceEntry == null) {
                        continue;
                    }
                    //退案金额=退案金额+分录品项行报销总额
                    sourceEntry.set("refundamount", sourceEntry.getBigDecimal("refundamount").add(rdetail.getBigDecimal("amount")));
                    //累计报销金额=累计报销金额+分录品项本次报销金额
                    BigDecimal totalAmtApproved = sourceEntry.getBigDecimal("amtapproved").add(rdetail.getBigDecimal("amtapproved"));
                    // amtapproved must be set before amtunapproved is computed, because that step
                    // reads the new value. Example: amount 1000, earlier amtapproved 300, row
                    // amtapproved 200 gives amtapproved 500 and amtunapproved 500.
                    sourceEntry.set("amtapproved", totalAmtApproved);
                    //累计未报销金额=申请金额-累计报销金额
                    sourceEntry.set("amtunapproved", BigDecimalUtil.subtractObject(sourceEntry.getBigDecimal("amount"), sourceEntry.getBigDecimal("amtapproved")));
                    //已退案金额的合计金额=已退案金额总额+分录品项本次报销金额
                    refundAmountSum = refundAmountSum.add(rdetail.getBigDecimal("amtapproved"));
                    //本次报销总金额=累加分录品项本次报销金额
                    amtApprovedSum = amtApprovedSum.add(rdetail.getBigDecimal("amtapproved"));
                }
                //市场费用申请单已退案金额总额
                applyBill.set("totalrefundamount", refundAmountSum);
                //累计报销金额=申请单累计报销金额+本次报销申请金额
                applyBill.set("totalamtapproved", applyBill.getBigDecimal("totalamtapproved").add(amtApprovedSum));
                //市场费用申请单累计未报销金额
                applyBill.set("totalamtunapproved", BigDecimalUtil.subtractObject(applyBill.get("totalamount"), applyBill.getBigDecimal("totalamtapproved")));
                //累计报销金额大于0时，累计未报销金额大于0则更新状态为已部分退案，否则为已关闭；累计报销金额不大于0则为审核通过
                if (applyBill.getBigDecimal("totalamtapproved").compareTo(BigDecimal.ZERO) > 0) {
                    // Example with totalamount 1000: approved 1000 leaves 0 unapproved and the
                    // bill becomes CLOSED; approved 600 leaves 400 and it becomes PARTREFUND.
                    if (applyBill.getBigDecimal("totalamtunapproved").compareTo(BigDecimal.ZERO) > 0) {
                        applyBill.set("billstatus", BizBillStatusEnum.PARTREFUND.getValue());
                    } else {
                        applyBill.set("billstatus", BizBillStatusEnum.CLOSED.getValue());
                    }
                } else {
                    // A total approved of zero or less sets the status back to AUDIDPASS.
                    applyBill.set("billstatus", BizBillStatusEnum.AUDIDPASS.getValue());
                }
                // When two bills in the batch share an apply bill, both update the same map
                // object, so their increments add up; that object is then in the list twice.
                updateApplyList.add(applyBill);
            }
        }
        //更新市场费用申请单
        SaveServiceHelper.save(updateApplyList.toArray(new DynamicObject[updateApplyList.size()]));
    }

    /**
     * 查询出费用报销单已关联的市场费用申请单列表，取每张报销单第一行分录的源单id
     *
     * @param billDataEntities 费用报销单信息，未关联市场费用申请单的报销单也会进入本方法
     * @return Map<Long, DynamicObject>  申请单id ==》 申请单dynamicObject存储
     */
    private Map<Long, DynamicObject> getLinkedMarketCostApplyList(List<DynamicObject> billDataEntities) {
        //已关联的申请单id
        List<Long> applyIdList = new ArrayList<>(billDataEntities.size());
        // Gathers the first-row sourceid of each bill with entries, so the apply bills load in one
        // query instead of one per bill.
        for (DynamicObject bill : billDataEntities) {
            DynamicObjectCollection detail = bill.getDynamicObjectCollection("entrys");
            if (CollectionUtils.isEmpty(detail)) {
                continue;
            }
            // Duplicate ids are kept here; the in filter returns each apply bill once.
            applyIdList.add(Convert.toLong(detail.get(0).get("sourceid")));
        }
        QFilter filter = new QFilter("id", "in", applyIdList);
        //加载市场费用申请单信息
        DynamicObject[] queryApplyList = BusinessDataServiceHelper.load(
                "ocmem_marketcost_apply",
                MARKET_COST_APPLY_COLS, filter.toArray());
        List<DynamicObject> applyList = DynamicObjectUtils.convertDynamicObjList(queryApplyList);
        // Keyed by primary key for lookup by sourceid; on a duplicate key the first object wins.
        return applyList.stream().collect(Collectors.toMap(a -> DynamicObjectUtils.getPkValue(a), a -> a, (k1, k2) -> k1));
    }

    /**
     * 更新预算费用的已核批金额
     *
     * @param dataEntities 审核的费用报销单
     */
    private void updateBudgetWriteoffAmt(DynamicObject[] dataEntities) {
        // Returns without saving when CommonUtils.isNull reports the array as null.
        if (CommonUtils.isNull(dataEntities)) {
            return;
        }
        // 按预算id保存，同一批次中多张报销单命中同一预算时累加到同一对象上
        Map<Object, DynamicObject> updateBudgetCostMap = new LinkedHashMap<>(dataEntities.length);
        // Each bill is split by row expense type, and each type with a positive approved sum is
        // posted to one budget record.
        for (DynamicObject billDynObj : dataEntities) {
            //预算年份
            DynamicObject budgetYear = billDynObj.getDynamicObject("budgetyear");
            DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("entrys");
            //根据费用类型分组
            Map<Long, List<DynamicObject>> expenseTypeEntryMap = entryColl.stream().collect(Collectors.groupingBy(p -> p.getLong("rowexpensetype_id")));
            // The currency is shared by all expense types of the bill and is one of the budget
            // lookup keys.
            long currencyId = DynamicObjectUtils.getPkValue(billDynObj, "currency");
            //每个费用类型的核批报销金额之和大于0时，更新预算费用的已核批金额=已核批金额+核批报销金额之和
            for (Map.Entry<Long, List<DynamicObject>> entry : expenseTypeEntryMap.entrySet()) {
                // Sums amtapproved over all rows of one expense type. Example: rows of 100 and 50
                // give 150.
                BigDecimal sumAmtApproved = entry.getValue().stream().map(obj -> obj.getBigDecimal("amtapproved")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // A zero or negative sum skips the budget lookup and the update for that type.
                if (sumAmtApproved.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                // Each dimension stays 0 unless the expense type's control string contains its
                // code, so the lookup runs with 0 for any dimension that is not controlled.
                long orgId = 0;
                long channelId = 0;
                //取费用归属控制维度，"1"为组织，"2"为渠道
                DynamicObject rowExpenseTypeObj = entry.getValue().get(0).getDynamicObject("rowexpensetype");
                String control = rowExpenseTypeObj.getString("control");
                // The checks are independent: a control string with both "1" and "2" sets both the
                // cost department and the channel.
                if (control.contains("1")) {
                    orgId = DynamicObjectUtils.getPkValue(billDynObj, "costdept");
                }
                if (control.contains("2")) {
                    channelId = DynamicObjectUtils.getPkValue(billDynObj, "orderchannel");
                }
                long expenseTypeId = entry.getKey();

                //查询费用预算
                DynamicObject budgetCostDynObj = BudgetCostsServiceImpl.queryBudgetCostsInfo(orgId, channelId, currencyId, expenseTypeId, DynamicObjectUtils.getPkValue(budgetYear));
                // With no matching budget cost record, the approved amount for that type is not
                // posted anywhere.
                if (budgetCostDynObj != null) {
                    // Reuses a record already changed earlier in this batch, so amounts add up
                    // instead of being lost to a freshly queried copy. Example: writeoffamt 500
                    // and two bills of 100 give 700, not 600.
                    budgetCostDynObj = updateBudgetCostMap.getOrDefault(budgetCostDynObj.getPkValue(), budgetCostDynObj);
                    //更新预算费用的已核批金额
                    budgetCostDynObj.set("writeoffamt", budgetCostDynObj.getBigDecimal("writeoffamt").add(sumAmtApproved));
                    // Keyed by primary key, so each budget record is saved once; LinkedHashMap
                    // keeps the order in which records were first changed.
                    updateBudgetCostMap.put(budgetCostDynObj.getPkValue(), budgetCostDynObj);
                }
            }
        }
        //批量保存
        SaveServiceHelper.save(updateBudgetCostMap.values().toArray(new DynamicObject[updateBudgetCostMap.size()]));
    }

}
