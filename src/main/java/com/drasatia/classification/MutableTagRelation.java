package com.drasatia.classification;

/**
 * A tag relation whose relevance can be changed.
 */
public interface MutableTagRelation extends TagRelation {

    void setRelevance(double pRelevance);
}
