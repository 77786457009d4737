/*
 * The accounting configuration of one purpose in an accounting rule: element 0 (seq 0) is the
 * public information (voucher type, creator), the others are the accounting lines.
 */
package kd.fi.v2.fah.models.event.acctrule;

public class AcctPurposeCollection {

    /** 核算目的名称 */
    private String name;
    private AcctInfo[] values;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AcctInfo[] getValues() {
        return values;
    }

    public void setValues(AcctInfo[] values) {
        this.values = values;
    }

    /** The i-th row, or null when there is none. */
    public AcctInfo get(int i) {
        return values == null || i < 0 || i >= values.length ? null : values[i];
    }
}
