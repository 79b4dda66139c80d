package com.drasatia.domain;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * An immutable link to a resource: where it is (href), how it relates to the linking content
 * (one or more relation names separated by white space, such as "edit" or "alternate self"),
 * its MIME type and a title. Two links are equal when all four parts are.
 */
public final class Link {

    private final URI mHref;
    private final List<String> mRelation;
    private final String mMimeType;
    private final String mTitle;

    public Link(URI pHref, String pRelation, String pMimeType, String pTitle) {
        Validate.notNull(pHref, "Link href may not be null");
        mHref = pHref;
        final List<String> relation = new ArrayList<String>();
        for (String name : StringUtils.split(StringUtils.defaultString(pRelation))) {
            relation.add(name);
        }
        mRelation = Collections.unmodifiableList(relation);
        mMimeType = pMimeType;
        mTitle = pTitle;
    }

    public URI getHref() {
        return mHref;
    }

    /**
     * @return the relation names in the given order, never null
     */
    public List<String> getRelation() {
        return mRelation;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean equals(Object pObject) {
        if (!(pObject instanceof Link)) {
            return false;
        }
        final Link that = (Link) pObject;
        return mHref.equals(that.mHref) && mRelation.equals(that.mRelation)
                && ObjectUtils.equals(mMimeType, that.mMimeType) && ObjectUtils.equals(mTitle, that.mTitle);
    }

    public int hashCode() {
        int hash = mHref.hashCode();
        hash = 31 * hash + mRelation.hashCode();
        hash = 31 * hash + ObjectUtils.hashCode(mMimeType);
        return 31 * hash + ObjectUtils.hashCode(mTitle);
    }

    public String toString() {
        return "Link[" + mHref + " rel=" + StringUtils.join(mRelation, ' ') + " type=" + mMimeType + " title="
                + mTitle + "]";
    }
}
