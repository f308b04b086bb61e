// Stand-in for the host framework (kd.bos): the grid showing an entry's rows.
package kd.bos.form.control;

/**
 * An entry grid; keeps the selected rows.
 */
public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    /**
     * Host side: creates the grid with its key.
     */
    public EntryGrid(String key) {
        super(key);
    }

    /**
     * Selects these rows (replacing the selection).
     */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }
}
