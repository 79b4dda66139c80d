package com.drasatia.domain.index;

/**
 * Something that can be placed in an area of an index page: a group, a teaser or a list teaser.
 */
public interface Element {
}
