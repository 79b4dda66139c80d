package com.drasatia.classification;

/**
 * Equality of tag relations: two relations are equal when they relate to the same tag, whatever
 * their relevance, and a relation is equal to its tag (see {@link Tag}). An item has at most one
 * relation to a tag, so this tells whether it has the tag.
 */
public abstract class AbstractTagRelation implements TagRelation {

    public boolean equals(Object pObject) {
        if (pObject instanceof TagRelation) {
            return getTag().equals(((TagRelation) pObject).getTag());
        }
        return pObject instanceof Tag && getTag().equals(pObject);
    }

    public int hashCode() {
        return getTag().hashCode();
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + getTag() + ", relevance " + getRelevance() + "]";
    }
}
