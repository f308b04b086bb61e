// Stand-in for the host's service dispatch (kd.bos DispatchServiceHelper): the registry of outside-service stand-ins.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Service objects by (cloud, app, service). A call goes to the registered object's public method
 * of that name and argument count; every call is recorded. The IDI, fgptas and gai stand-ins are
 * registered by default.
 */
public final class Services {

    private static final Map<String, Object> SERVICES = new HashMap<>();
    private static final List<Object[]> CALLS = new ArrayList<>();

    static {
        reset();
    }

    private Services() {
    }

    /**
     * Host side: registers the object that serves the service.
     */
    public static void register(String cloud, String app, String service, Object impl) {
        SERVICES.put(cloud + "/" + app + "/" + service, impl);
    }

    /**
     * Records the call and invokes the service's method with the arguments; an exception thrown
     * by the service reaches the caller unwrapped.
     */
    public static Object invoke(String cloud, String app, String service, String method, Object[] args) {
        Object impl = SERVICES.get(cloud + "/" + app + "/" + service);
        if (impl == null) {
            throw new IllegalStateException("No service " + cloud + "/" + app + "/" + service);
        }
        Object[] params = args == null ? new Object[0] : args;
        CALLS.add(new Object[] {service, method, params});
        for (Method m : impl.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == params.length) {
                try {
                    return m.invoke(impl, params);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new IllegalStateException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(
                "Service " + service + " has no method " + method + " with " + params.length + " arguments");
    }

    /**
     * Host side: the arguments of each recorded call of the service's method, oldest first.
     */
    public static List<Object[]> calls(String service, String method) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : CALLS) {
            if (call[0].equals(service) && call[1].equals(method)) {
                found.add((Object[]) call[2]);
            }
        }
        return found;
    }

    /**
     * Host side: forgets the calls and registers only the default stand-ins again.
     */
    public static void reset() {
        SERVICES.clear();
        CALLS.clear();
        register("data", "idi", "IDISchemaService", new IdiService.SchemaService());
        register("data", "idi", "IDISchemaParallelService", new IdiService.ParallelService());
        register("data", "idi", "IDISchemaResultFileService", new IdiService.ResultFileService());
        register("data", "idi", "IDISchemaResultConvertService", new IdiService.ResultConvertService());
        register("fi", "fgptas", "BillAuditService", new FgptasService.BillAuditService());
        register("fi", "fgptas", "IModalPreProcessService", new FgptasService.PreProcessService());
        register("ai", "gai", "GaiService", new GaiService());
    }
}
