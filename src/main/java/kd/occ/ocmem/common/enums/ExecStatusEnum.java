/*
 * Maps a single execution status to its stored one-letter code, which getValue returns.
 */
package kd.occ.ocmem.common.enums;

/**
 * 执行状态
 */
public enum ExecStatusEnum {
    UNECECUTE("A");

    private final String value;

    ExecStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
