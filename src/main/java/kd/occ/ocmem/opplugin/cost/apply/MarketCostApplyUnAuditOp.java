/*
 * Blocks un-audit of cost application bills that a market cost reimbursement or a market cost
 * execution still references, or that are frozen or unfreezing. Otherwise it resets each bill's
 * execution status to unexecuted. onPreparePropertys loads the fields that the checks read and
 * write. The before-transaction hook runs these checks for every bill in the batch, and the
 * end-transaction hook only passes through to the parent.
 */
package kd.occ.ocmem.opplugin.cost.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.memutil.OCMEMFilterUtil;
import kd.occ.ocmem.common.enums.ExecStatusEnum;
import kd.occ.ocmem.common.enums.FreezeStatusEnum;
import kd.occ.ocmem.opplugin.basedata.OCMEMBillOppPlugin;

/**
 * 模块:网销费用准入-费用申请单
 * 描述: 费用申请反审核Op
 */
public class MarketCostApplyUnAuditOp extends OCMEMBillOppPlugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        super.onPreparePropertys(e);
        // These fields are added so that unauditBefore can read freezestatus and billno and write
        // execstatus on the loaded entities.
        e.getFieldKeys().add( "freezestatus");
        e.getFieldKeys().add( "execstatus");
        e.getFieldKeys().add( "billno");
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Runs inside the before-transaction event, so a KDBizException thrown here stops the
        // un-audit before the transaction starts.
        unauditBefore(e);
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        unauditAfter(e);
    }

    /**
     * 反审核前逻辑
     */
    @Override
    protected void unauditBefore(BeforeOperationArgs args) {
        super.unauditBefore(args);
        DynamicObject[] datas = args.getDataEntities();
        // Bills are checked in order, and the first failing bill throws and aborts the whole
        // batch, including bills that would have passed.
        for (int i = 0; i < datas.length; i++) {
            //判断此单据是否已被引用
            QFilter[] qFilters = new QFilter[]{new QFilter("entrys.sourceid", "=", String.valueOf(datas[i].getPkValue()))};
            // A reimbursement references this bill when any of its entrys rows has sourceid equal
            // to this bill's primary key, compared as a string.
            if (QueryServiceHelper.exists("ocmem_mc_reimburse",qFilters )) {
                // When billno is empty the exception message is an empty string rather than the
                // formatted text.
                throw new KDBizException(StringUtils.isEmpty(datas[i].getString("billno")) ?"":
                        String.format(
                                ResManager.loadKDString("单据编号为：%1$s的数据已经被市场费用报销单引用，不能反审核", "MarketCostApplyUnAuditOp_0", "occ-ocmem-opplugin", new Object[0]),
                                datas[i].getString("billno")));
            }
            //判断此单据是否已被执行
            qFilters = OCMEMFilterUtil.getQFilter("costapplyentry.bill.id",datas[i].getPkValue() );
            if (QueryServiceHelper.exists("ocmem_marketcostexecute",qFilters )) {
                throw new KDBizException(StringUtils.isEmpty(datas[i].getString("billno")) ?"":
                        String.format(
                                ResManager.loadKDString("单据编号为：%1$s的数据已经被市场费用执行引用，不能反审核", "MarketCostApplyUnAuditOp_1", "occ-ocmem-opplugin", new Object[0]),
                                datas[i].getString("billno")));
            }
            //设置执行状态为未执行
            datas[i].set("execstatus", ExecStatusEnum.UNECECUTE.getValue());
            //判断冻结状态
            if(FreezeStatusEnum.FREEZED.getValue().equals(datas[i].get("freezestatus"))
                    || FreezeStatusEnum.UNFREEZEING.getValue().equals(datas[i].get("freezestatus")) ){
                throw new KDBizException(StringUtils.isEmpty(datas[i].getString("billno")) ?"":
                        String.format(
                                ResManager.loadKDString("单据编号为：%1$s的数据已经被冻结，不能反审核", "MarketCostApplyUnAuditOp_2", "occ-ocmem-opplugin", new Object[0]),
                                datas[i].getString("billno")));
            }
        }


    }

    @Override
    protected void unauditAfter(EndOperationTransactionArgs e) {
        // Adds nothing beyond the parent's post-transaction handling.
        super.unauditAfter(e);
    }
}
