package neo.xredsys.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A list of article items addressed through Handle objects. Each change returns a Version, and
 * getItems returns the handles together with the Version they belong to.
 */
public interface EditableContentList {

    /**
     * Prepend an item or a collection of items to the top of the list.
     * @param pPrependedFileNames
     * @return A collection of Handle objects, one for each of the prepended items
     */
    public Collection<Handle> prepend(Collection<IOHashKey> pPrependedFileNames);

    /**
     * Append a collection of items to the list after the given handle.
     * @param pAddedFileNames
     * @return A collection of Handle objects, one for each of the appended items
     */
    public Collection<Handle> append(Collection<IOHashKey> pAddedFileNames, Handle pInsertAfter);

    /**
     * Remove the supplied handles from the content list
     * @param pHandles
     */
    public Version remove(Collection<Handle> pHandles);

    public Version getVersion();

    /**
     * Returns the Version produced by the change.
     */
    public Version pin(Handle pHandleToPin, int pPriority);

    public Version unpin(Handle pHandleToUnPin);

    /**
     * The handles and version come back together in one Value, so both describe the same state of
     * the list.
     */
    public Value getItems();
    
    /**
     * Takes IOHashKey entries rather than handles, so the caller supplies no pin state or priority
     * here.
     */
    public void setItems(List<IOHashKey> pAssetList);

    /**
     * Provides a structure for an item in a list
     */
    public final static class Handle {
        private final long mArticleId;
        private final long mPoolEntryId;
        private final long mPriority;
        private boolean mIsPinned;

        /**
         * Creates an unpinned handle with priority -1.
         */
        @Deprecated
        public Handle(long pArticleId, long pPoolEntryId) {
            this(pArticleId, pPoolEntryId, false, -1);
        }

        /**
         * Both ids must be above zero, or Validate throws IllegalArgumentException. Priority is
         * not checked, so negative values such as -1 are accepted.
         */
        public Handle(long pArticleId, long pPoolEntryId, boolean pIsPinned, long pPriority) {
            Validate.isTrue(pArticleId > 0, "ArticleId must be greater than 0");
            Validate.isTrue(pPoolEntryId > 0, "PoolEntryId must be greater than 0");

            mArticleId = pArticleId;
            mPoolEntryId = pPoolEntryId;
            mPriority = pPriority;
            mIsPinned = pIsPinned;
        }

        public boolean isPinned() {
            return this.mIsPinned;
        }

        public long getArticleId() {
            return mArticleId;
        }

        /**
         * The article id is narrowed to int, so only ids up to Integer.MAX_VALUE come through
         * unchanged. For example, 2147483648 becomes -2147483648.
         */
        public IOHashKey getHashKey() {
            // unit type 1 identifies an article
            return new IOHashKey(IOAtom.OBJECTTYPE_ARTICLE, (int) mArticleId, IOAtom.ID_INVALID);
        }

        public long getPoolEntryId() {
            return mPoolEntryId;
        }

        public long getPriority() {
            return mPriority;
        }

        public String toString() {
            return new ToStringBuilder(this).append("articleId", getArticleId()).append("poolEntryId", getPoolEntryId()).append("pinned", isPinned()).append("priority", mPriority).toString();
        }
    }

    /**
     * A structure for which to return data to a caller of an editable content list
     */
    public final static class Value {
        private Collection<Handle> mHandles;
        private Version mVersion;

        /**
         * Neither argument may be null, or Validate throws IllegalArgumentException. The handles
         * are copied into an unmodifiable list in iteration order, so later changes to the
         * caller's collection do not show here.
         */
        public Value(Collection<Handle> pHandles, Version pVersion) {
            Validate.notNull(pHandles, "Handles may not be null");
            Validate.notNull(pVersion, "Version may not be null");

            mHandles = Collections.unmodifiableList(new ArrayList<Handle>(pHandles));
            mVersion = pVersion;
        }

        public Collection<Handle> getHandles() {
            return mHandles;
        }

        public Version getVersion() {
            return mVersion;
        }

        /**
         * A linear scan over all handles. An empty list gives false.
         */
        public boolean contains(long pArticleId) {
            for (Handle handle : mHandles) {
                if (handle.getArticleId() == pArticleId) {
                    return true;
                }
            }
            return false;
        }

    }
}
