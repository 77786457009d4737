/*
 * Stand-in for the host platform: a validation message on a record of the batch.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.ExtendedDataEntity;

public class OperateInfo implements IOperateInfo {

    private final ExtendedDataEntity entity;
    private final Object pkValue;
    private final String message;

    public OperateInfo(ExtendedDataEntity entity, String message) {
        this(entity, entity == null ? null : entity.getBillPkId(), message);
    }

    public OperateInfo(ExtendedDataEntity entity, Object pkValue, String message) {
        this.entity = entity;
        this.pkValue = pkValue;
        this.message = message;
    }

    /** The record the message is about, or null when the record could not be loaded. */
    public ExtendedDataEntity getEntity() {
        return entity;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
