/*
 * When cost application bills are unsubmitted, this releases the budget costs they hold once the
 * operation transaction ends. onPreparePropertys loads the header fields and entryentity row
 * fields onto the bills, and endOperationTransaction passes all the bills, with a false flag, to
 * MoneyIncomeHelper.releaseBudgetCostsByCostApply.
 */
package kd.occ.ocmem.opplugin.cost.apply;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocmem.business.money.MoneyIncomeHelper;
import kd.occ.ocmem.common.constants.MarketCostApplyConstants;
import kd.occ.ocmem.opplugin.basedata.OCMEMBillOppPlugin;

/**
 *  网销费用准入
 */
public class MarketCostApplyUnsubmitOp extends OCMEMBillOppPlugin implements MarketCostApplyConstants {
    protected Log logger = LogFactory.getLog(MarketCostApplyCloseOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Header fields and entryentity row fields are loaded here so that the entities handed to
        // the budget release at transaction end carry them.
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("execstatus");
        e.getFieldKeys().add("issyn");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billdate");
        e.getFieldKeys().add("expensetype");
        e.getFieldKeys().add("dept");
        e.getFieldKeys().add("orderchannel");
        e.getFieldKeys().add("budget");
        e.getFieldKeys().add("totalamount");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("totalrefundamount");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("entryentity.rowexpensetype");
        e.getFieldKeys().add("entryentity.balancenumber");
        e.getFieldKeys().add("entryentity.amount");
        e.getFieldKeys().add("costdept");
        e.getFieldKeys().add("entryentity.refundamount");
        e.getFieldKeys().add("budgetyear");
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Runs after the parent's end-transaction work, once for the whole batch of bills.
        MoneyIncomeHelper.releaseBudgetCostsByCostApply(e.getDataEntities(),false);

    }
}
