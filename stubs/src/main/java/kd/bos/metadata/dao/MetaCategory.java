/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.metadata.dao;

/**
 * Kinds of metadata.
 */
public enum MetaCategory {
    Form
}
