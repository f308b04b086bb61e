// Stand-in for the host framework (kd.bos): the permission service.
package kd.bos.servicehelper.permission;

import standin.Grants;

/**
 * Answers permission questions from the grants in {@link Grants}.
 */
public class PermissionServiceHelper {

    /**
     * Whether the user is an administrator.
     */
    public static boolean isAdminUser(long userId) {
        return Grants.isAdmin(userId);
    }

    /**
     * Whether the user is a super user.
     */
    public static boolean isSuperUser(long userId) {
        return Grants.isSuperUser(userId);
    }

    /**
     * 1 when the user is granted the entity in the org, else 0; app and permission item are not
     * told apart.
     */
    public static int checkPermission(long userId, long orgId, String appId, String entityNumber, String permItemId) {
        return Grants.isGranted(userId, orgId, entityNumber) ? 1 : 0;
    }
}
