package com.drasatia.domain.collection;

import java.net.URI;

/**
 * The value of a collection field: the value picked, the title it was shown with and the entry
 * of the source collection it was picked from.
 */
public class CollectionValue {

    private URI mOrigin;
    private String mValue;
    private String mTitle;

    public URI getOrigin() {
        return mOrigin;
    }

    public void setOrigin(URI pOrigin) {
        mOrigin = pOrigin;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String pValue) {
        mValue = pValue;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String pTitle) {
        mTitle = pTitle;
    }

    public String toString() {
        return "CollectionValue[" + mValue + ", " + mTitle + ", " + mOrigin + "]";
    }
}
