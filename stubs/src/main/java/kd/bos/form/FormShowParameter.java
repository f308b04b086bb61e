// Stand-in for the host framework (kd.bos): what to show when a page opens.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameter of a page to open: its form, open style, caption, custom params and close
 * callback; the host gives it the page id of the page it opens.
 */
public class FormShowParameter {

    private String formId;
    private String caption;
    private boolean showTitle = true;
    private String pageId;
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /**
     * The page id of the page shown with this parameter, once it is shown.
     */
    public String getPageId() {
        return pageId;
    }

    /**
     * Host side: the form to open.
     */
    public String getFormId() {
        return formId;
    }

    /**
     * Host side: the close callback set, or null.
     */
    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    /**
     * Host side: gives the parameter the id of the page shown with it.
     */
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
