/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.ConvertHost;
import kd.bos.servicehelper.DataStore;

/**
 * Follows the links recorded by conversions.
 */
public class BFTrackerServiceHelper {

    private BFTrackerServiceHelper() {
    }

    /**
     * One node per linked source entry row of those bills and entry ids, with the target rows made
     * from it (main table id of the target entity, bill id, entry id). The option is not read.
     */
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, String entryKey,
            Long[] billIds, Long[] entryIds, OperateOption option) {
        List<Long> bills = Arrays.asList(billIds);
        List<Long> entries = Arrays.asList(entryIds);
        Long srcTableId = EntityMetadataCache.loadTableDefine(entityNumber, entityNumber).getTableId();
        Map<Long, BFRowLinkDownNode> nodes = new LinkedHashMap<>();
        for (DynamicObject link : DataStore.all(ConvertHost.LINK_ENTITY)) {
            long billId = link.getLong("sbillid");
            long entryId = link.getLong("sentryid");
            if (entityNumber.equals(link.getString("sentity")) && entryKey.equals(link.getString("sentry"))
                    && bills.contains(billId) && entries.contains(entryId)) {
                String target = link.getString("tentity");
                BFRowId tRow = new BFRowId(EntityMetadataCache.loadTableDefine(target, target).getTableId(),
                        link.getLong("tbillid"), link.getLong("tentryid"));
                nodes.computeIfAbsent(entryId, k -> new BFRowLinkDownNode(new BFRowId(srcTableId, billId, entryId)))
                        .getTNodes().put(tRow, new BFRowLinkDownNode(tRow));
            }
        }
        return new ArrayList<>(nodes.values());
    }
}
