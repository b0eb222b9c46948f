/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.metadata.form.container;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

/**
 * A flex panel of a form.
 */
public class FlexPanelAp extends ControlAp<FlexPanelAp> {

    public FlexPanelAp() {
    }

    public FlexPanelAp(String key, LocaleString name) {
        super(key, name);
    }
}
