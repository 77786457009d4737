/*
 * General-ledger helpers of the voucher checks: the org's boolean system parameters and the kind
 * of an account (cash or profit and loss), read from the account's flags.
 */
package kd.fi.ai.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.v2.fah.utils.ParamUtils;

public final class GLUtil {

    private GLUtil() {
    }

    /**
     * The system parameter of the org (or of org 0) as a boolean: "true"/"1" and "false"/"0";
     * defaultValue when it is not set or is something else.
     */
    public static boolean getBooleanParam(String key, long orgId, boolean defaultValue) {
        String value = ParamUtils.getSysParam(orgId, key);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
            return false;
        }
        return defaultValue;
    }

    /** 现金类科目：现金、银行存款或现金等价物。 */
    public static boolean isCashAcct(DynamicObject account) {
        return account.getBoolean("iscash") || account.getBoolean("isbank") || account.getBoolean("iscashequivalent");
    }

    /** 损益类科目。 */
    public static boolean isPLAcct(DynamicObject account) {
        return account.getBoolean("isprofitloss");
    }
}
