/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.dataentity.entity;

/**
 * 主键快照：一张表的主键。
 */
public class PkSnapshot {

    public String TableName;

    public Object[] Oids;
}
