/*
 * Base of the business-voucher checks. Each voucher is checked on its own by validateHandle:
 * baseValidate (header) and entryValidate (rows) run, and the text they buffered in the error and
 * entry buffers becomes error messages on that voucher. The buffers are reset for each voucher.
 */
package kd.fi.ai.bizvoucher.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public abstract class BaseBizVoucherValidator extends AbstractValidator {

    // 表头校验的错误信息
    private StringBuilder errorMsg;
    // 分录数量、单价的错误信息，每行一条
    private StringBuilder entryMsg;

    protected void init() {
        if (errorMsg == null) {
            errorMsg = new StringBuilder();
            entryMsg = new StringBuilder();
        }
    }

    /**
     * Checks one voucher. Both checks always run, so the user sees every problem at once; the
     * buffered header text comes first, then one message with the rows' quantity/price problems.
     */
    protected void validateHandle(ExtendedDataEntity dataEntity) {
        init();
        errorMsg.setLength(0);
        entryMsg.setLength(0);
        baseValidate(dataEntity.getDataEntity());
        entryValidate(dataEntity);
        if (errorMsg.length() > 0) {
            addErrorMessage(dataEntity, errorMsg.toString().trim());
        }
        if (entryMsg.length() > 0) {
            addErrorMessage(dataEntity, entryMsg.toString().trim());
        }
    }

    protected abstract void baseValidate(DynamicObject vo);

    protected abstract void entryValidate(ExtendedDataEntity dataEntity);

    /** The live header error buffer of the voucher being checked. */
    protected StringBuilder getErrorMsg() {
        return errorMsg;
    }

    /** The live row buffer of the voucher being checked. */
    protected StringBuilder getEntryMsg() {
        return entryMsg;
    }
}
