// Stand-in for the host framework (kd.bos): what a plug-in sees of its page.
package kd.bos.form;

import java.util.Map;

import kd.bos.form.control.Control;

/**
 * A page: its controls, what it shows, the pages it opens and its place among pages.
 */
public interface IFormView {

    /** The control with this key, or null. */
    Control getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    /** Redraws a control from the model. */
    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue);

    String getPageId();

    void openUrl(String url);

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    /** The data the parent's close callback gets when this page closes. */
    void returnDataToParent(Object data);

    void close();

    /** The top page this page was opened from, or null for a top page. */
    IFormView getMainView();

    /** The page this page was opened from, or null. */
    IFormView getParentView();
}
