/*
 * A variable that is a field of the source bill: the field key as written, and its full query path
 * ("field", "entry.field" or "entry.subentry.field").
 */
package kd.fi.ai.mservice.builder.getvaluemode;

public class SourceBillFieldMode implements IVariableMode {

    private final String var;
    private final String fullPropName;

    public SourceBillFieldMode(String var, String fullPropName) {
        this.var = var;
        this.fullPropName = fullPropName;
    }

    @Override
    public String getVar() {
        return var;
    }

    public String getFullPropName() {
        return fullPropName;
    }
}
