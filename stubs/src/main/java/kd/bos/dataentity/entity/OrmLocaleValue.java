// Stand-in for the host framework (kd.bos): the value of a multi-language field.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

/**
 * Texts by locale (e.g. "zh_CN"). It is a map so that it serializes to JSON as
 * {@code {"zh_CN":"text"}} and such a JSON object, set back into a multilang field, becomes an equal
 * value. The current locale of the stand-in host is zh_CN.
 */
public class OrmLocaleValue extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /** The current locale of the stand-in host. */
    private static final String CURRENT = "zh_CN";

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    /**
     * The text of the current locale, else the first text present, else null.
     */
    public String getLocaleValue() {
        String text = get(CURRENT);
        if (text == null && !isEmpty()) {
            text = values().iterator().next();
        }
        return text;
    }

    /**
     * The text of {@link #getLocaleValue()}, or "" when there is none.
     */
    @Override
    public String toString() {
        String text = getLocaleValue();
        return text == null ? "" : text;
    }
}
