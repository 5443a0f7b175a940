package kd.occ.ocmem.opplugin.cost.apply;

import kd.occ.ocmem.opplugin.basedata.OCMEMBillOppPlugin;

/**
 * 网销费用申请单关闭操作
 */
public class MarketCostApplyCloseOp extends OCMEMBillOppPlugin {
}
