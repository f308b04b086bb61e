// Stand-in for the host framework (kd.bos): a property (field) of a data entity type.
package kd.bos.dataentity.metadata;

/**
 * A property of a data entity type: its name and the Java type of its value.
 */
public interface IDataEntityProperty {

    String getName();

    /**
     * The Java type of the value, e.g. {@code long.class} for a long primary key.
     */
    Class<?> getPropertyType();
}
