/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.entity.property;

/**
 * 金额字段
 */
public class AmountProp extends DecimalProp {

    public AmountProp(String name, String displayName, String alias, Object defaultValue) {
        super(name, displayName, "amount", alias, defaultValue);
    }
}
