/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.metadata.dao;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;

/**
 * 设计元数据：实体的表单 id 即实体编码，表单元数据为其面板。
 */
public class MetadataDao {

    private MetadataDao() {
    }

    /** The form id of an entity number, or null when the entity has no metadata. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.getDataEntityType(number) == null ? null : number;
    }

    /** The form's metadata: its panels as flex panel or fieldset items; null without metadata. */
    public static Object readMeta(String id, MetaCategory category) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(id);
        if (type == null) {
            return null;
        }
        FormMetadata meta = new FormMetadata();
        for (Map<String, String> panel : type.getPanels()) {
            LocaleString name = new LocaleString(panel.get("name"));
            meta.getItems().add("fieldset".equals(panel.get("type")) ? new FieldsetPanelAp(panel.get("key"), name)
                    : new FlexPanelAp(panel.get("key"), name));
        }
        return meta;
    }
}
