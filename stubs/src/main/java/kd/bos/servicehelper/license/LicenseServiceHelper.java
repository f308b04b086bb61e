// Stand-in for the host framework (kd.bos): the licence service. It grants no licence.
package kd.bos.servicehelper.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;

/**
 * The licence service. This stand-in holds no licences: every check refuses, and the mode and
 * version it reports (standard mode, version 8.0) lead to a licence check.
 */
public class LicenseServiceHelper {

    /**
     * The licence mode type; 1 is the standard mode (not 4).
     */
    public static int getModeType() {
        return 1;
    }

    /**
     * The licensed product version.
     */
    public static String getProductVersion() {
        return "8.0";
    }

    /**
     * Whether the user holds a licence of the group: never.
     */
    public static LicenseCheckResult checkUserInGroup(long userId, long groupId) {
        return new LicenseCheckResult(false, String.format(ResManager.loadKDString(
                "用户%1$s没有许可分组%2$s的许可。", "LicenseServiceHelper_0", "bos-ext-data"), userId, groupId));
    }
}
