// Stand-in for the host framework (kd.bos): calls a business service of another cloud or app.
package kd.bos.servicehelper;

import standin.Services;

/**
 * Calls business services; the stand-in routes to the service objects registered in
 * {@link Services}.
 */
public class DispatchServiceHelper {

    /**
     * Calls the method of the service with the arguments and returns its result.
     */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... params) {
        return Services.invoke(cloud, app, service, method, params);
    }
}
