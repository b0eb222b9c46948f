/* Stand-in for the host platform's API: written from the project's call sites, not from the platform's code. */
package kd.bos.mutex;

import java.io.IOException;
import java.util.Map;

/**
 * Reads bill locks; close it after use.
 */
public class DataMutex implements AutoCloseable {

    protected DataMutex() {
    }

    public static DataMutex create() {
        return new DataMutex();
    }

    /** The holder of the lock (key "userid"), or an empty map when the bill is not locked. */
    public Map<String, String> getLockInfo(String dataId, String groupId, String entityKey) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public void close() throws IOException {
    }
}
