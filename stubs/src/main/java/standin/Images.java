// Stand-in for the image service (kd.bos image): images of bills with their view URLs.
package standin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.image.pojo.ImageInfo;

/**
 * Registry of images: number, bill id and URL.
 */
public final class Images {

    private static final Map<String, ImageInfo> INFOS = new LinkedHashMap<>();
    private static final Map<String, String> URLS = new HashMap<>();

    private Images() {
    }

    /**
     * Host side: registers the image of a bill and its view URL.
     */
    public static void register(String imageNo, String billId, String url) {
        INFOS.put(imageNo, new ImageInfo(billId, imageNo));
        URLS.put(imageNo, url);
    }

    /**
     * The URL of the image number, or null.
     */
    public static String url(String imageNo) {
        return URLS.get(imageNo);
    }

    /**
     * The images of the bills, by image number.
     */
    public static Map<String, ImageInfo> ofBills(List<String> billIds) {
        Map<String, ImageInfo> found = new LinkedHashMap<>();
        for (ImageInfo info : INFOS.values()) {
            if (billIds.contains(info.getBillId())) {
                found.put(info.getImageNo(), info);
            }
        }
        return found;
    }

    /**
     * Host side: forgets all images.
     */
    public static void reset() {
        INFOS.clear();
        URLS.clear();
    }
}
