/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.form;

/**
 * A form's page cache: plain string values and "big objects" kept apart.
 * Reads of an absent key give null; putting a null value removes the key.
 */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    String getBigObject(String key);

    void putBigObject(String key, String value);

    void removeBigObject(String key);
}
