// Stand-in for the permission service (kd.bos permission): grants and administrator users.
package standin;

import java.util.HashSet;
import java.util.Set;

/**
 * Registry of grants (user, org, entity), administrators and super users.
 */
public final class Grants {

    private static final Set<String> GRANTS = new HashSet<>();
    private static final Set<Long> ADMINS = new HashSet<>();
    private static final Set<Long> SUPER_USERS = new HashSet<>();

    private Grants() {
    }

    /**
     * Host side: grants the user the entity in the org.
     */
    public static void grant(long userId, long orgId, String entityNumber) {
        GRANTS.add(userId + "/" + orgId + "/" + entityNumber);
    }

    /**
     * Host side: makes the user an administrator.
     */
    public static void addAdmin(long userId) {
        ADMINS.add(userId);
    }

    /**
     * Host side: makes the user a super user.
     */
    public static void addSuperUser(long userId) {
        SUPER_USERS.add(userId);
    }

    /**
     * Whether the user is granted the entity in the org.
     */
    public static boolean isGranted(long userId, long orgId, String entityNumber) {
        return GRANTS.contains(userId + "/" + orgId + "/" + entityNumber);
    }

    public static boolean isAdmin(long userId) {
        return ADMINS.contains(userId);
    }

    public static boolean isSuperUser(long userId) {
        return SUPER_USERS.contains(userId);
    }

    /**
     * Host side: forgets all grants and administrators.
     */
    public static void reset() {
        GRANTS.clear();
        ADMINS.clear();
        SUPER_USERS.clear();
    }
}
