/*
 * One common dimension configured for an accounting book: its slot N (entry field comassistN),
 * whether every row must fill it, whether its values must balance, and the entity of its values.
 */
package kd.fi.ai;

public class CommonAssistItem {

    private int seq;
    private boolean isrequire;
    private boolean isbalance;
    private String valuesource;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isIsrequire() {
        return isrequire;
    }

    public void setIsrequire(boolean isrequire) {
        this.isrequire = isrequire;
    }

    public boolean isIsbalance() {
        return isbalance;
    }

    public void setIsbalance(boolean isbalance) {
        this.isbalance = isbalance;
    }

    /** 值来源：基础资料的实体编码。 */
    public String getValuesource() {
        return valuesource;
    }

    public void setValuesource(String valuesource) {
        this.valuesource = valuesource;
    }
}
