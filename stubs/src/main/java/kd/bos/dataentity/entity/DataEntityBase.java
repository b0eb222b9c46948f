/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.dataentity.entity;

/**
 * 数据实体基类
 */
public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
