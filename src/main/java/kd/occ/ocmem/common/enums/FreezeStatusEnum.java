/*
 * Maps two freeze statuses to their stored one-letter codes, which getValue returns.
 */
package kd.occ.ocmem.common.enums;

/**
 * 冻结状态
 */
public enum FreezeStatusEnum {
    FREEZED("B"),
    UNFREEZEING("C");

    private final String value;

    FreezeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
