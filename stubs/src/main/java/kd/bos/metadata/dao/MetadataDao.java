/* Stand-in for the host platform's API: written from the project's call sites, not from the platform's code. */
package kd.bos.metadata.dao;

/**
 * Reads design metadata by id.
 */
public class MetadataDao {

    private MetadataDao() {
    }

    /** The metadata id of an entity number (the form id for {@link MetaCategory#Form}). */
    public static String getIdByNumber(String number, MetaCategory category) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /** The metadata with that id ({@link kd.bos.metadata.form.FormMetadata} for a form), or null. */
    public static Object readMeta(String id, MetaCategory category) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
