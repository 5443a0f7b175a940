package kd.occ.ocmem.common.constants;

/**
 * 市场费用申请单常量
 */
public interface MarketCostApplyConstants {
}
