/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * 操作选项：操作的变量。
 */
public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }
}
