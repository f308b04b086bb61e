// Stand-in for the host framework (kd.bos): the answer of a licence check.
package kd.bos.license.api;

/**
 * Whether a user has a licence, with the message of the check.
 */
public class LicenseCheckResult {

    private final boolean hasLicense;
    private final String msg;

    /**
     * Host side: creates a check result.
     */
    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
