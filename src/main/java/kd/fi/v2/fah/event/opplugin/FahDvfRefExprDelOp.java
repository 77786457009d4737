/*
 * Deletes reference field expressions. Each entity's exprdvfcfgid and issystem are loaded, a
 * system-delete validator is attached, and a validator rejects entities whose linked config is
 * still referenced. The config ids of the whole batch are checked in one query, and each hit
 * yields an error naming the entity's number.
 */
package kd.fi.v2.fah.event.opplugin;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.v2.fah.dao.event.FahReferenceFieldDao;
import kd.fi.v2.fah.event.opplugin.validator.FahSystemDeleteValidator;

public class FahDvfRefExprDelOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Both keys are read by the validators, so they have to be loaded before validation runs.
        e.getFieldKeys().add("exprdvfcfgid");
        e.getFieldKeys().add("issystem");
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new FahSystemDeleteValidator());
        e.getValidators().add(new FahDvfRefExprDelValidator());
    }

    public static class FahDvfRefExprDelValidator extends AbstractValidator {
        @Override
        public void validate() {
            ExtendedDataEntity[] entities = this.getDataEntities();
            // Entities without a linked config are skipped, and the ids are collected as strings
            // into a set so each one appears only once in the query.
            Set<String> cfgIds = Arrays.stream(entities)
                    .map(o -> (DynamicObject) o.getValue("exprdvfcfgid"))
                    .filter(Objects::nonNull)
                    .map(o -> o.getString("id"))
                    .collect(Collectors.toSet());

            // The ids come back as Long, so the per-entity check below compares the config's Long
            // id rather than the string sent.
            Set<Long> existIds = FahReferenceFieldDao.checkRefFldIsReferenced(cfgIds);

            for (ExtendedDataEntity entity : entities) {
                DynamicObject cfg = (DynamicObject) entity.getValue("exprdvfcfgid");
                // Entities without a linked config pass this validator.
                if (null == cfg) {
                    continue;
                }
                Long cfgId = cfg.getLong("id");
                if (!existIds.contains(cfgId)) {
                    continue;
                }
                // The error blocks deletion of this entity only, and the message shows the
                // entity's number.
                this.addErrorMessage(entity, String.format(
                        ResManager.loadKDString("参考字段“%1$s”已被引用，无法删除。", "FahDvfRefExprDelOp_0", "fi-ai-opplugin"),
                        entity.getValue("number")));
            }
        }
    }
}
