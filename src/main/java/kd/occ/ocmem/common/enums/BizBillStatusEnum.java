/*
 * Maps bill statuses to the one-letter codes stored on bills. getValue returns the code to store
 * or compare against.
 */
package kd.occ.ocmem.common.enums;

/**
 * 单据状态
 */
public enum BizBillStatusEnum {
    AUDIDPASS("C"),
    AUDITNOPASS("D"),
    PARTREFUND("E"),
    CLOSED("F");

    private final String value;

    BizBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
