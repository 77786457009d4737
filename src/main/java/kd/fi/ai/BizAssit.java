/*
 * One business assist value of a voucher entry: the assist type id and the resolved value (a
 * base-data or assistant id as text, or plain text).
 */
package kd.fi.ai;

public class BizAssit {

    private String asstype;
    private String assval;

    public BizAssit() {
    }

    public BizAssit(String asstype, String assval) {
        this.asstype = asstype;
        this.assval = assval;
    }

    public String getAsstype() {
        return asstype;
    }

    public void setAsstype(String asstype) {
        this.asstype = asstype;
    }

    public String getAssval() {
        return assval;
    }

    public void setAssval(String assval) {
        this.assval = assval;
    }
}
