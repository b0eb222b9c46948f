/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 数据实体属性
 */
public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    String getAlias();
}
