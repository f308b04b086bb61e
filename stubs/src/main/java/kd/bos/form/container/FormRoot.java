// Stand-in for the host framework (kd.bos): the root of a page's control tree.
package kd.bos.form.container;

/**
 * The root container of a page; its items are the page's top-level controls.
 */
public class FormRoot extends Container {

    /**
     * Host side: creates the root, keyed by the form id.
     */
    public FormRoot(String key) {
        setKey(key);
    }
}
