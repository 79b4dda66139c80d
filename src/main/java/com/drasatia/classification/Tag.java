package com.drasatia.classification;

import java.net.URI;

import org.apache.commons.lang.Validate;

/**
 * A tag of a classification scheme, known by the URI that identifies it. A tag is equal to the
 * other tags with the same identifier and to every {@link TagRelation} to such a tag, so a list
 * of an item's tag relations contains the tags the item has.
 */
public final class Tag {

    private final URI mIdentifier;

    public Tag(URI pIdentifier) {
        Validate.notNull(pIdentifier, "Tag identifier may not be null");
        mIdentifier = pIdentifier;
    }

    public URI getIdentifier() {
        return mIdentifier;
    }

    public boolean equals(Object pObject) {
        if (pObject instanceof TagRelation) {
            return equals(((TagRelation) pObject).getTag());
        }
        return pObject instanceof Tag && mIdentifier.equals(((Tag) pObject).mIdentifier);
    }

    public int hashCode() {
        return mIdentifier.hashCode();
    }

    public String toString() {
        return "Tag[" + mIdentifier + "]";
    }
}
