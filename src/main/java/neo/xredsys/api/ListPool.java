package neo.xredsys.api;

/**
 * A list pool bundles a list of contents and maintains additional state
 * information such as default access modes for all its contents.
 */

public interface ListPool extends Pool {
    /**
     * Returns the editable list that holds this pool's contents.
     */
    public EditableContentList getContentList();
}
