// Stand-in for the host framework (kd.bos): an image (scan) of a bill in the image service.
package kd.bos.image.pojo;

/**
 * An image of a bill: its bill id and image number.
 */
public class ImageInfo {

    private final String billId;
    private final String imageNo;

    /**
     * Host side: creates the image info of a bill.
     */
    public ImageInfo(String billId, String imageNo) {
        this.billId = billId;
        this.imageNo = imageNo;
    }

    public String getBillId() {
        return billId;
    }

    public String getImageNo() {
        return imageNo;
    }
}
