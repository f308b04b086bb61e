// Stand-in for the host framework (kd.bos): a query condition on one field.
package kd.bos.orm.query;

/**
 * A condition "property cp value"; cp is "=" or "in" (value a collection or array).
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * This condition as the only element of an array.
     */
    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Host side: the field compared.
     */
    public String getProperty() {
        return property;
    }

    /**
     * Host side: the compare type, "=" or "in".
     */
    public String getCP() {
        return cp;
    }

    /**
     * Host side: the value compared with.
     */
    public Object getValue() {
        return value;
    }
}
