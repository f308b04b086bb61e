// Stand-in for the host framework (kd.bos): JSON conversion.
package kd.bos.login.utils;

import com.alibaba.fastjson.JSON;

/**
 * JSON helpers over fastjson.
 */
public class JSONUtils {

    /**
     * Parses the JSON text into the given class; the flag has no effect here.
     */
    public static <T> T cast(String json, Class<T> type, boolean flag) {
        return JSON.parseObject(json, type);
    }
}
