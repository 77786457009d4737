/*
 * The configuration of an accounting rule (fah_acctrule.cfgjson, or loaded from its tables): one
 * collection per accounting purpose.
 */
package kd.fi.v2.fah.models.event.acctrule;

public class AcctRuleCfg {

    private AcctPurposeCollection[] values;

    public AcctPurposeCollection[] getValues() {
        return values;
    }

    public void setValues(AcctPurposeCollection[] values) {
        this.values = values;
    }

    /** The i-th purpose, or null when there is none. */
    public AcctPurposeCollection get(int i) {
        return values == null || i < 0 || i >= values.length ? null : values[i];
    }
}
