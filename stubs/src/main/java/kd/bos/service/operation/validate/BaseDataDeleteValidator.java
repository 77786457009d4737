/*
 * Stand-in for the host platform: the default validator of a base-data delete. The host checks
 * references of other modules here; the stand-in has none, so it passes every record.
 */
package kd.bos.service.operation.validate;

import kd.bos.entity.validate.AbstractValidator;

public class BaseDataDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}
