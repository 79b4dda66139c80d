package com.drasatia.classification;

/**
 * The relation of a content item to a tag, with how relevant the tag is to the item.
 */
public interface TagRelation {

    Tag getTag();

    double getRelevance();
}
