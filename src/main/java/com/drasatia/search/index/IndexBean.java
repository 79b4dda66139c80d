/*
 * Immutable value describing one object for the search index: a positive id, a type string, the
 * time its entry was updated, deleted and tail flags, an optional protection domain and a free
 * comment. The constructors validate input, and the two shorter ones fill in defaults.
 * getIOHashKey turns the bean into the platform key and maps inbox and list types to pool keys.
 * Equality and hashing use only the id and the type.
 */
package com.drasatia.search.index;

import java.sql.Timestamp;

import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.ProtectionDomain;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public final class IndexBean {
    /**
     * The string values are what beans store as their type and what getIOHashKey and the providers
     * compare against; LIST_POOL's value uses a hyphen.
     */
    public enum IndexBeanType {
        ARTICLE("article"), PERSON("person"), SECTION("section"), INBOX("inbox"), LIST(
                "list"), LIST_POOL("list-pool"), TAG("tag");

        private final String mValue;

        IndexBeanType(String pValue) {
            mValue = pValue;
        }

        /**
         * Returns the internal value for this object instance.
         * 
         * @return the enum value
         */
        public String getValue() {
            return mValue;
        }
    }

    private final int mObjectId;
    private final String mObjectType;
    private final Timestamp mEntryUpdated;
    private final boolean mDeleted;
    private final boolean mTail;
    private final ProtectionDomain mProtectionDomain;
    private final String mComment;

    public IndexBean(int pObjectId, String pObjectType,
            Timestamp pEntryUpdated, ProtectionDomain pProtectionDomain) {
        // Defaults are not tail, not deleted and no comment.
        this(pObjectId, pObjectType, pEntryUpdated, false, false,
                pProtectionDomain, null);
    }

    public IndexBean(int pObjectId, String pObjectType,
            Timestamp pEntryUpdated, boolean pTail, boolean pDeleted,
            ProtectionDomain pProtectionDomain) {
        // Tail comes before deleted in this parameter list, as in the full constructor; only the
        // comment defaults to null.
        this(pObjectId, pObjectType, pEntryUpdated, pTail, pDeleted,
                pProtectionDomain, null);
    }

    public IndexBean(int pObjectId, String pObjectType,
            Timestamp pEntryUpdated, boolean pTail, boolean pDeleted,
            ProtectionDomain pProtectionDomain, String pComment) {
        // Each failed check throws IllegalArgumentException. An id of 0 or below is rejected. A
        // null protection domain is accepted, and only a non-null one must have a positive id.
        Validate.isTrue(pObjectId > 0, "ObjectId must be positive", pObjectId);
        Validate.notNull(pObjectType, "ObjectType may not be null");
        Validate.notNull(pEntryUpdated, "EntryUpdated may not be null");
        Validate.isTrue(
                (pProtectionDomain == null) || (pProtectionDomain.getId() > 0),
                "Not a valid Protection domain", pProtectionDomain);

        mObjectId = pObjectId;
        mObjectType = pObjectType;
        mEntryUpdated = pEntryUpdated;
        mDeleted = pDeleted;
        mTail = pTail;
        mProtectionDomain = pProtectionDomain;
        mComment = pComment;
    }

    public int getObjectId() {
        return mObjectId;
    }

    public String getObjectType() {
        return mObjectType;
    }

    public Timestamp getEntryUpdated() {
        return mEntryUpdated;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public boolean isTail() {
        return mTail;
    }

    public ProtectionDomain getProtectionDomain() {
        return mProtectionDomain;
    }

    public String getComment() {
        return mComment;
    }

    /**
     * Builds the IOHashKey given the IndexBean.
     * 
     * @return an IOHashKey, based on the IndexBean contents
     */
    public IOHashKey getIOHashKey() {
        /*
         * Special case: inboxes and lists are pools, so they are keyed as pool objects.
         */
        IOHashKey ioHashKey;
        // Exact, case-sensitive match: type "list" with id 42 gives a pool key for 42, while
        // "list-pool" is not matched here and takes the else branch.
        if (getObjectType().equals(IndexBeanType.INBOX.getValue())
                || getObjectType().equals(IndexBeanType.LIST.getValue())) {
            // inbox or list == pool
            ioHashKey = new IOHashKey(IOAtom.ObjectType.pool, getObjectId());
        } else {
            // Any other type string is converted by toObjectType, for example "article" with id 7.
            ioHashKey = new IOHashKey(
                    IOAtom.ObjectType.toObjectType(getObjectType()),
                    getObjectId());
        }
        return ioHashKey;
    }

    @Override
    public boolean equals(final Object pOther) {
        if (!(pOther == null)) {
            if (pOther == this) {
                return true;
            }
            if (pOther.getClass() != getClass()) {
                return false;
            }

            IndexBean other = (IndexBean) pOther;
            // Timestamps, flags and comment are ignored, so two beans for the same object at
            // different times are equal and collapse to one entry in a set.
            return new EqualsBuilder().append(this.getObjectId(),
                    other.getObjectId())
                    .append(this.getObjectType(), other.getObjectType())
                    .isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal beans hash alike.
        return new HashCodeBuilder(17, 37).append(getObjectId())
                .append(getObjectType()).toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("objectId", getObjectId())
                .append("objectType", getObjectType())
                .append("entryUpdated", getEntryUpdated())
                .append("deleted", isDeleted()).append("tail", isTail())
                .append("protectionDomain", getProtectionDomain())
                .append("comment", getComment()).toString();
    }
}
