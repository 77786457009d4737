/*
 * One business assist value of a voucher entry: the assist type id and the resolved value (a
 * base-data or assistant id as text, or plain text).
 */
package kd.fi.ai;

public class BizAssit {

    private final String asstype;
    private final String assval;

    public BizAssit(String asstype, String assval) {
        this.asstype = asstype;
        this.assval = assval;
    }

    public String getAsstype() {
        return asstype;
    }

    public String getAssval() {
        return assval;
    }
}
