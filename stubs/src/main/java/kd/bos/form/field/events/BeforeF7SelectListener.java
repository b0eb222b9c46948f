/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form.field.events;

/**
 * Called before a basedata field's selection list opens.
 */
public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
