/*
 * Checks RecalFieldEnum's name lookups: by field key through the static getName, from a constant's
 * own getName, and null for billno.
 */
package kd.mpscmm.msbd.expense.common.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * 重算字段名称
 */
class RecalFieldEnumTest {

    @Test
    void nameByFieldKey() {
        assertEquals("税额", RecalFieldEnum.getName("taxamount"));
        assertEquals("价税总合计本位币（表头）", RecalFieldEnum.getName("curtotalallamount"));
        assertEquals("计成本金额", RecalFieldEnum.INTERCOSTAMT.getName());
        assertNull(RecalFieldEnum.getName("billno"));
    }
}
