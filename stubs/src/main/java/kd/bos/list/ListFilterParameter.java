// Stand-in for the host framework (kd.bos): the filters a list page opens with.
package kd.bos.list;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Filters of a list page.
 */
public class ListFilterParameter {

    private List<QFilter> qFilters;
    private QFilter filter;

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /**
     * Host side: the filters set by {@link #setQFilters}.
     */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /**
     * Host side: the filter set by {@link #setFilter}.
     */
    public QFilter getFilter() {
        return filter;
    }
}
