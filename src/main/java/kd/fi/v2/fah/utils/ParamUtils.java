/*
 * System parameters of the voucher and event-rule forms, read from t_ai_sysparam: a row for the
 * organisation wins over the row for org 0.
 */
package kd.fi.v2.fah.utils;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.fi.v2.fah.constant.FAHCommonConstant;

public class ParamUtils {

    private static final String SQL = "select forgid, fvalue from t_ai_sysparam where fkey = ? and forgid in (?, 0) order by forgid desc";

    /** The value of a system parameter for the org, or null when neither the org nor org 0 sets it. */
    public static String getSysParam(long orgId, String key) {
        try (DataSet ds = DB.queryDataSet(ParamUtils.class.getName(), FAHCommonConstant.AI, SQL, new Object[]{key, orgId})) {
            if (ds.hasNext()) {
                Row row = ds.next();
                return row.getString("fvalue");
            }
        }
        return null;
    }

    /** 零金额分录生成参数（ZeroAmountSysParamEnum 的值）。 */
    public static String getZeroAmountParam(long orgId) {
        return getSysParam(orgId, "zeroamount");
    }

    /** 多金额列的序号，例如 {2, 3}；未设置时为空。 */
    public static int[] getMultiAmountPos() {
        String value = getSysParam(0L, "multiamountpos");
        if (StringUtils.isBlank(value)) {
            return new int[0];
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .mapToInt(Integer::parseInt).toArray();
    }
}
