package com.drasatia.domain.index;

import com.drasatia.domain.ContentSummary;

import org.apache.commons.lang.Validate;

/**
 * A teaser of a content item on an index page, shown through the item's summary. A live teaser
 * follows the item as it changes.
 */
public class Teaser implements Element {

    private final ContentSummary mSummary;
    private Boolean mLive;

    public Teaser(ContentSummary pSummary) {
        Validate.notNull(pSummary, "Teaser summary may not be null");
        mSummary = pSummary;
    }

    public ContentSummary getSummary() {
        return mSummary;
    }

    /**
     * @return whether the teaser is live, or null when that was never set
     */
    public Boolean isLive() {
        return mLive;
    }

    public void setLive(boolean pLive) {
        mLive = Boolean.valueOf(pLive);
    }

    public String toString() {
        return "Teaser[" + mSummary + (mLive == null ? "" : ", live=" + mLive) + "]";
    }
}
