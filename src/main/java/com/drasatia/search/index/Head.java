package com.drasatia.search.index;

import java.sql.Timestamp;

import org.apache.log4j.Logger;

/**
 * Holds the head timestamp recorded for incremental indexing.
 */
class Head
{
    /**
     * The logger is named after the runtime class.
     */
    protected final Logger mLogger = Logger.getLogger(getClass());

    /**
     * The recorded head timestamp.
     */
    private Timestamp mHead;

    /**
     * Returns null until a head has been set.
     */
    Timestamp getHead()
    {
        return mHead;
    }

    /**
     * Stores the reference as given; passing null clears the recorded head.
     */
    void setHead(Timestamp pHead)
    {
        mHead = pHead;
    }
}
