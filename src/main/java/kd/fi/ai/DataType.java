/*
 * The data type of an assist-accounting type (bd_asstacttype.datatype).
 */
package kd.fi.ai;

public enum DataType {
    // 基础资料
    BASEDATA("1"),
    // 辅助资料
    ASSISTANT("2"),
    // 手工录入文本
    TEXT("3");

    private final String value;

    DataType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
