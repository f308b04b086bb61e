// Stand-in for the host framework (kd.bos): the image service's lookup of images by bill.
package kd.bos.servicehelper.image;

import java.util.List;
import java.util.Map;

import kd.bos.image.pojo.ImageInfo;
import standin.Images;

/**
 * Looks up images.
 */
public class ImageServiceNewHelper {

    /**
     * The images of the given bill ids, by image number; only the id type "billid" is known.
     */
    public static Map<String, ImageInfo> getImageInfoInsideBatch(List<String> ids, String idType) {
        if (!"billid".equals(idType)) {
            throw new IllegalArgumentException("Unknown id type: " + idType);
        }
        return Images.ofBills(ids);
    }
}
