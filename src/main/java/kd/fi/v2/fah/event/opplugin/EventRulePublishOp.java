/*
 * A publish operation that inherits the save operation but registers both the save and publish
 * validators and returns status "C" from getStatus.
 */
package kd.fi.v2.fah.event.opplugin;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.v2.fah.validate.EventRulePublishValidator;
import kd.fi.v2.fah.validate.EventRuleSaveValidator;

public class EventRulePublishOp extends EventRuleSaveOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new EventRuleSaveValidator());
        e.getValidators().add(new EventRulePublishValidator());
    }

    @Override
    protected String getStatus() {
        return "C";
    }
}
