/*
 * Property names of the business voucher (ai_bizvoucher).
 */
package kd.fi.ai;

public final class BussinessVoucher {

    private BussinessVoucher() {
    }

    /** The property that holds the id of the base-data field, e.g. "org" gives "org_id". */
    public static String id_(String field) {
        return field + "_id";
    }
}
