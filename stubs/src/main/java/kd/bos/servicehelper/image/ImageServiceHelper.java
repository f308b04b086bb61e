// Stand-in for the host framework (kd.bos): the image service's viewer.
package kd.bos.servicehelper.image;

import standin.Images;

/**
 * Gives URLs to view images.
 */
public class ImageServiceHelper {

    /**
     * The URL registered for the image number, or null.
     */
    public static String viewPhoto(String imageNo, String userId, String userName) {
        return Images.url(imageNo);
    }
}
