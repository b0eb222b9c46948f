/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One option of a combo field: caption and value.
 */
public class ComboItem {

    private final LocaleString caption;
    private final String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }
}
