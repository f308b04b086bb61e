// Stand-in for the host framework (kd.bos): the data model behind a page.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * A page's data: header fields, entry rows, and the focused row of each entry.
 */
public interface IDataModel {

    /** Value of a header field, or of an entry field in the entry's current row. */
    Object getValue(String key);

    /** Value of a field in the given entry row (header fields ignore the row). */
    Object getValue(String key, int row);

    /** Sets a field as {@link #getValue(String)} reads it; a change fires propertyChanged. */
    void setValue(String key, Object value);

    /** Sets a field in the given entry row; a change fires propertyChanged. */
    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    int getEntryCurrentRowIndex(String entryKey);

    MainEntityType getDataEntityType();
}
