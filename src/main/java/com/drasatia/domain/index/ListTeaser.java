package com.drasatia.domain.index;

import java.net.URI;

import org.apache.commons.lang.Validate;

/**
 * A teaser of a list on an index page, shown as the list's content.
 */
public class ListTeaser implements Element {

    private final URI mListURI;

    public ListTeaser(URI pListURI) {
        Validate.notNull(pListURI, "List URI may not be null");
        mListURI = pListURI;
    }

    public URI getListURI() {
        return mListURI;
    }

    public String toString() {
        return "ListTeaser[" + mListURI + "]";
    }
}
