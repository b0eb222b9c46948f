/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.dataentity.metadata;

/**
 * 数据实体类型
 */
public interface IDataEntityType {

    String getName();
}
