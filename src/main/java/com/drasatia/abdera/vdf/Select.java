package com.drasatia.abdera.vdf;

/**
 * The part of each entry of a collection field's source feed that the field offers as its value:
 * a collection field with src="../classification" and select="title" lets the user pick among the
 * titles of the entries found there. The select attribute names a constant, in any case.
 */
public enum Select {
    /** The entry's id. */
    ID,
    /** The entry's title. */
    TITLE,
    /** The entry's summary. */
    SUMMARY,
    /** The entry's content. */
    CONTENT
}
