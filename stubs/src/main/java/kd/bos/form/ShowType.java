/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form;

/**
 * How a form is shown.
 */
public enum ShowType {
    /** In a modal window. */
    Modal,
    /** Inside a container control of the parent form. */
    InContainer
}
