// Stand-in for the host framework (kd.bos): one error found when a workflow model is validated.
package kd.bos.workflow.engine.dynprocess.freeflow;

/**
 * A validation error of a workflow model: title, object name and type, text and its kind.
 */
public class WFValidationError {

    private String title;
    private String objName;
    private String objType;
    private String info;
    private String infoType;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setObjName(String objName) {
        this.objName = objName;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setInfoType(String infoType) {
        this.infoType = infoType;
    }

    /**
     * Host side: the title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Host side: the name of the object in error.
     */
    public String getObjName() {
        return objName;
    }

    /**
     * Host side: the kind of object in error.
     */
    public String getObjType() {
        return objType;
    }

    /**
     * Host side: the error text.
     */
    public String getInfo() {
        return info;
    }

    /**
     * Host side: the kind of message, e.g. error.
     */
    public String getInfoType() {
        return infoType;
    }
}
