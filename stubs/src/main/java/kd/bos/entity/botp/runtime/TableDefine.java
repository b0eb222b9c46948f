/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.botp.runtime;

/**
 * 表定义：表的标识。
 */
public class TableDefine {

    private final Long tableId;

    public TableDefine(Long tableId) {
        this.tableId = tableId;
    }

    public Long getTableId() {
        return tableId;
    }
}
