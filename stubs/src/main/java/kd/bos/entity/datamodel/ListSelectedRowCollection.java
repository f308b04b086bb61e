// Stand-in for the host framework (kd.bos): the rows a user picked in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/**
 * Picked rows, in order.
 */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;
}
