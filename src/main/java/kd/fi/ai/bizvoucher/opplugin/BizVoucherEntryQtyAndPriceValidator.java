/*
 * Quantity and unit-price check of one business-voucher row. A negative unit price is an error;
 * negative quantities are allowed (red rows). Price against amount is checked by the save check.
 */
package kd.fi.ai.bizvoucher.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public final class BizVoucherEntryQtyAndPriceValidator {

    private BizVoucherEntryQtyAndPriceValidator() {
    }

    /** The row's problem as one line naming the row and account, or null when it passes. */
    public static String validate(long orgId, DynamicObject entry) {
        BigDecimal price = entry.getBigDecimal("price");
        if (price != null && price.signum() < 0) {
            return String.format(ResManager.loadKDString("第“%1$s”行，科目“%2$s”：单价不能为负数。",
                    "BizVoucherEntryQtyAndPriceValidator_0", "fi-ai-opplugin"),
                    entry.getInt("seq"), entry.get("account") == null ? "" : entry.getString("account.number"));
        }
        return null;
    }

    /** Appends a non-empty message as one line. */
    public static void appendEntryMsg(StringBuilder entryMsg, String msg) {
        if (msg != null && !msg.isEmpty()) {
            entryMsg.append(msg).append('\n');
        }
    }
}
