package kd.bos.ext.data.idi.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the smart panel plug-ins: tells which bill page the panel serves, whether the
 * parallel service is asked, whether the panel's bill has entries, and highlights the fields
 * the panel names in its {@code highLight} event.
 */
public class IDIHighLightFormPlugin extends AbstractFormPlugin {

    /** Metadata key of a control's back colour. */
    private static final String KEY_BACK_COLOR = "bc";

    /** Back colour of a highlighted field. */
    private static final String HIGHLIGHT_COLOR = "#FFF5CC";

    /**
     * The page id of the bill page that the panel serves: this view's.
     */
    public String getBillPageId() {
        return getView().getPageId();
    }

    /**
     * Whether the embedding page asked for the parallel service (page cache
     * {@code isParallel} = {@code true}).
     */
    protected boolean isParallel() {
        return "true".equals(getPageCache().get("isParallel"));
    }

    /**
     * Whether the bill cached under {@code billType} has an entry entity, whose rows show only
     * after their grid loads.
     */
    protected boolean hasChild() {
        String billType = getPageCache().get("billType");
        if (StringUtils.isEmpty(billType)) {
            return false;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billType);
        for (EntityType entity : mainType.getAllEntities().values()) {
            if (entity instanceof EntryType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the panel's {@code highLight} event, args {@code {"highLightKey":"f1,f2"}}: marks
     * each named field on this page with the highlight back colour. Other events are ignored.
     */
    protected void highLightCustomEvent(CustomEventArgs e) {
        if (!"highLight".equalsIgnoreCase(e.getEventName()) || StringUtils.isEmpty(e.getEventArgs())) {
            return;
        }
        JSONObject args = JSON.parseObject(e.getEventArgs());
        String keys = args.getString("highLightKey");
        if (StringUtils.isEmpty(keys)) {
            return;
        }
        for (String field : keys.split(",")) {
            if (StringUtils.isNotBlank(field)) {
                Map<String, Object> metadata = new HashMap<>(1);
                metadata.put(KEY_BACK_COLOR, HIGHLIGHT_COLOR);
                getView().updateControlMetadata(field.trim(), metadata);
            }
        }
    }
}
