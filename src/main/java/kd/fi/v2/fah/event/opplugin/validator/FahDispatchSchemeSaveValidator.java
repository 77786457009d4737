/*
 * Validator with an empty validate body, so every record passes.
 */
package kd.fi.v2.fah.event.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public class FahDispatchSchemeSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
    }
}
