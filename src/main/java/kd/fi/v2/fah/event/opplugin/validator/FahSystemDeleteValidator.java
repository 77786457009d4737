/*
 * Blocks deletion of preset records by adding an error to each record whose issystem value is
 * true.
 */
package kd.fi.v2.fah.event.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class FahSystemDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        for (ExtendedDataEntity entity : entities) {
            // Boolean.TRUE.equals treats a null or absent issystem value as false, so such records
            // get no error.
            if (Boolean.TRUE.equals(entity.getValue("issystem"))) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("系统预置数据不能删除。", "FahSystemDeleteValidator_0", "fi-ai-opplugin")));
            }
        }
    }
}
