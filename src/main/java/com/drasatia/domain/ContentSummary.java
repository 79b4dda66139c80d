package com.drasatia.domain;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.Validate;

/**
 * A short form of a content item as a relation or a teaser shows it: a link to the item, the
 * values of the properties its summary descriptor names, and a synthetic id that tells apart two
 * summaries of the same item in one list.
 */
public class ContentSummary {

    /**
     * How far a summary could be made from what it points at.
     */
    public static enum Status {
        /** The summary was read completely. */
        Ok
    }

    private final ContentDescriptor mDescriptor;
    private final Link mContentLink;
    private final UUID mSyntheticID;
    private final Map<String, Object> mProperties = new LinkedHashMap<String, Object>();
    private int mRelationID = -1;
    private Status mStatus;

    /**
     * A summary with a new random synthetic id.
     */
    public ContentSummary(ContentDescriptor pDescriptor, Link pContentLink) {
        this(pDescriptor, pContentLink, UUID.randomUUID());
    }

    public ContentSummary(ContentDescriptor pDescriptor, Link pContentLink, UUID pSyntheticID) {
        Validate.notNull(pDescriptor, "Summary descriptor may not be null");
        Validate.notNull(pContentLink, "Content link may not be null");
        Validate.notNull(pSyntheticID, "Synthetic id may not be null");
        mDescriptor = pDescriptor;
        mContentLink = pContentLink;
        mSyntheticID = pSyntheticID;
    }

    /**
     * A copy of pSummary, with the same synthetic id, relation id, status and property values.
     */
    public ContentSummary(ContentSummary pSummary) {
        this(pSummary.mDescriptor, pSummary.mContentLink, pSummary.mSyntheticID);
        mProperties.putAll(pSummary.mProperties);
        mRelationID = pSummary.mRelationID;
        mStatus = pSummary.mStatus;
    }

    public ContentDescriptor getDescriptor() {
        return mDescriptor;
    }

    public Link getContentLink() {
        return mContentLink;
    }

    public UUID getSyntheticID() {
        return mSyntheticID;
    }

    public Object getProperty(String pName) {
        return mProperties.get(pName);
    }

    public void setProperty(String pName, Object pValue) {
        mProperties.put(pName, pValue);
    }

    /**
     * @return the id of the stored relation this summary stands for, or -1
     */
    public int getRelationID() {
        return mRelationID;
    }

    public void setRelationID(int pRelationID) {
        mRelationID = pRelationID;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status pStatus) {
        mStatus = pStatus;
    }

    public String toString() {
        return "ContentSummary[" + mDescriptor.getContentType() + ", " + mContentLink.getHref() + ", " + mSyntheticID
                + "]";
    }
}
