/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

/**
 * 用户服务：数据仓库中的用户（bos_user）。
 */
public class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static DynamicObject getUserInfoByID(long userId, String selectFields) {
        return DataStore.get("bos_user", userId);
    }
}
