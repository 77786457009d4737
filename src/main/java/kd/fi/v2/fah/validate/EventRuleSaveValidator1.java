/*
 * Blocks saving an event rule whose status is "C", adding one error for each such entity; any
 * other status, including null, passes.
 */
package kd.fi.v2.fah.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 事件规则-保存校验器
 */
public class EventRuleSaveValidator1 extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            validateEventRule(entity);
        }
    }

    private void validateEventRule(ExtendedDataEntity entity) {
        String status = (String) entity.getValue("status");
        // Calling equals on the literal handles a null status without an exception.
        if ("C".equals(status)) {
            this.addErrorMessage(entity,
                ResManager.loadKDString(
                    "事件规则已发布，不允许保存。",
                    "EventRuleSaveValidator_3",
                    "fi-ai-opplugin",
                    new Object[] {}));
        }
    }
}
