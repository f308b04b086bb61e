// Stand-in for the host framework (kd.bos): the data model of one stand-in page.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

/**
 * The page's data entity with its type; a field is a header field or a field of an entry
 * row (found through {@link Metadata#entryOf}). A changed value fires propertyChanged on the
 * page's plug-ins.
 */
public class DataModel implements IDataModel {

    private final MainEntityType type;
    private final DynamicObject dataEntity;
    private final FormView view;
    private final Map<String, Integer> currentRows = new HashMap<>();

    /**
     * Host side: the model of {@code view} over {@code dataEntity} of {@code type}.
     */
    public DataModel(MainEntityType type, DynamicObject dataEntity, FormView view) {
        this.type = type;
        this.dataEntity = dataEntity;
        this.view = view;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, currentRow(key));
    }

    @Override
    public Object getValue(String key, int row) {
        return target(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, currentRow(key));
    }

    /**
     * Sets the value; when the stored value changes, each plug-in's propertyChanged hears the
     * field, the row (0 for a header field) and the new value.
     */
    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (!Objects.equals(old, now)) {
            int rowIndex = Metadata.entryOf(type, key) == null ? 0 : row;
            PropertyChangedArgs args = new PropertyChangedArgs(
                    Metadata.property(target.getDataEntityType(), key),
                    new ChangeData[] {new ChangeData(rowIndex, now)});
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /**
     * The row focused in the entry: the one set by the host, else 0 when it has rows, else -1.
     */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row != null) {
            return row;
        }
        return dataEntity.getDynamicObjectCollection(entryKey).isEmpty() ? -1 : 0;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /**
     * Host side: the user focuses this row of the entry.
     */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    private int currentRow(String key) {
        String entry = Metadata.entryOf(type, key);
        return entry == null ? 0 : getEntryCurrentRowIndex(entry);
    }

    /**
     * The object holding the field: the header, or the entry's row.
     */
    private DynamicObject target(String key, int row) {
        String entry = Metadata.entryOf(type, key);
        return entry == null ? dataEntity : dataEntity.getDynamicObjectCollection(entry).get(row);
    }
}
