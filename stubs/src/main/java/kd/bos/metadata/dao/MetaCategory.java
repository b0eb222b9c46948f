/* Stand-in for the host platform's API: written from the project's call sites, not from the platform's code. */
package kd.bos.metadata.dao;

/**
 * Kinds of metadata.
 */
public enum MetaCategory {
    Form
}
