// Stand-in for the host framework (kd.bos): string values a page keeps between requests.
package kd.bos.form;

/**
 * The page cache of one page.
 */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
