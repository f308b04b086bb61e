// Stand-in for the host framework (kd.bos): the page cache of one stand-in page.
package standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/**
 * String values kept for one page.
 */
public class PageCache implements IPageCache {

    private final Map<String, String> values = new HashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
