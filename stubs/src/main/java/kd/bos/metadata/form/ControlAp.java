/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

/**
 * An item of a form's design metadata: key and display name.
 *
 * @param <T> the concrete item type
 */
public class ControlAp<T> {

    private String key;
    private LocaleString name;

    public ControlAp() {
    }

    public ControlAp(String key, LocaleString name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }
}
