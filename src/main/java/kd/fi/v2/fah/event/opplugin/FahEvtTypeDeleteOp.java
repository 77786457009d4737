/*
 * Guards deletion of business subcategories. The system-data delete validator and a reference
 * check both run, and either one can reject a row. Only id and issystem are requested for the rows
 * being deleted.
 */
package kd.fi.v2.fah.event.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.v2.fah.event.opplugin.validator.FahSystemDeleteValidator;
import kd.fi.v2.fah.util.EventUtil;

public class FahEvtTypeDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new FahSystemDeleteValidator());
        //自定义逻辑校验器
        e.getValidators().add(new FahEvtTypeDeleteValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The primary key requested here is what getBillPkId returns to the reference check below.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("issystem");
    }

    public static class FahEvtTypeDeleteValidator extends AbstractValidator {

        @Override
        public void validate() {
            ExtendedDataEntity[] entities = this.getDataEntities();
            for (ExtendedDataEntity entity : entities) {
                // The bill primary key is cast to Long before the lookup. Each referenced
                // subcategory gets its own localized error, keyed by its resource id.
                if (EventUtil.evtTypeIsQuote((Long)entity.getBillPkId())) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("该业务小类被引用，不允许删除。", "FahEvtTypeDeleteOp_1", "fi-ai-opplugin")));
                }
            }
        }
    }
}
