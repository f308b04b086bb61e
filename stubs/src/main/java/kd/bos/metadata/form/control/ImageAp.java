// Stand-in for the host framework (kd.bos): design-time metadata of an image.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

/**
 * An image control.
 */
public class ImageAp extends ControlAp {

    public void setImageKey(String imageKey) {
        put("imageKey", imageKey);
    }

    public void setHeight(LocaleString height) {
        put("height", String.valueOf(height));
    }
}
