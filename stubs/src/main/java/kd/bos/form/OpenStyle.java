// Stand-in for the host framework (kd.bos): how and where a page opens.
package kd.bos.form;

/**
 * Show type and target container of a page to open.
 */
public class OpenStyle {

    private ShowType showType;
    private String targetKey;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    /**
     * Host side: the show type set.
     */
    public ShowType getShowType() {
        return showType;
    }

    /**
     * Host side: the target container key set.
     */
    public String getTargetKey() {
        return targetKey;
    }
}
