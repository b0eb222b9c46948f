/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

/**
 * Lets operation plug-ins register validators.
 */
public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators = new ArrayList<>();

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    /** The validators (mutable). */
    public List<AbstractValidator> getValidators() {
        return validators;
    }
}
