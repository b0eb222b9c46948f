/* Stand-in for the host platform's API: written from the project's call sites, not from the platform's code. */
package kd.bos.servicehelper.botp;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;

/**
 * Follows the links recorded by conversions.
 */
public class BFTrackerServiceHelper {

    private BFTrackerServiceHelper() {
    }

    /** One node per source entry row, with the target rows made from it. */
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, String entryKey,
            Long[] billIds, Long[] entryIds, OperateOption option) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
