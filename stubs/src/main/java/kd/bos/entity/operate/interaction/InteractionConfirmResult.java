// Stand-in for the host framework (kd.bos): the user's answers to an operation's interaction prompts.
package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

/**
 * Answers by sponsor (the class that asked). Its JSON form, kept in the operation option variable
 * "interactionconfirmresult", is a plain object {@code {"<sponsor>":"<answer>"}}; a blank answer
 * means no.
 */
public class InteractionConfirmResult {

    private final Map<String, String> results;

    private InteractionConfirmResult(Map<String, String> results) {
        this.results = results;
    }

    /**
     * Parses the JSON form; blank JSON gives no answers.
     */
    public static InteractionConfirmResult fromJsonString(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new InteractionConfirmResult(new HashMap<String, String>());
        }
        return new InteractionConfirmResult(JSON.parseObject(json, new TypeReference<Map<String, String>>() {
        }));
    }

    public Map<String, String> getResults() {
        return results;
    }
}
