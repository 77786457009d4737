/*
 * Switches of the FAH optimisations, read from the system parameters (t_ai_sysparam, org 0).
 */
package kd.fi.v2.fah.optimizor;

import kd.fi.v2.fah.utils.ParamUtils;
import kd.fi.v2.fah.utils.StringUtils;

public class FahOptimizeControlPanel {

    /**
     * Whether the business-voucher save checks the common dimensions, the debit/credit balance and
     * the account mix: on unless "validatebizvoucherdcbalance" is set to false (or 0).
     */
    public static boolean isValidateBizVoucherDCBalance() {
        String value = ParamUtils.getSysParam(0L, "validatebizvoucherdcbalance");
        return StringUtils.isBlank(value) || !("false".equalsIgnoreCase(value.trim()) || "0".equals(value.trim()));
    }
}
