// Stand-in for the host framework (kd.bos): collection checks.
package kd.bos.util;

import java.util.Collection;

/**
 * Collection checks.
 */
public class CollectionUtils {

    /**
     * Whether the collection is null or empty.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Whether the collection has at least one element.
     */
    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
