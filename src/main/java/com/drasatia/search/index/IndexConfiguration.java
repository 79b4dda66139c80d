package com.drasatia.search.index;

import com.drasatia.nursery.Inject;

import java.util.HashSet;
import java.util.Set;

import neo.nursery.AbstractNurseryService;

/**
 * A nursery service for storing indexer configurations.
 * 
 */
public class IndexConfiguration extends AbstractNurseryService {

    /**
     * Types supported by indexer
     */
    private final Set<String> mSupportedIndexBeanTypes = new HashSet<String>();

    /**
     * slave index supported states.
     */
    private Set<String> mSupportedArticleStates = new HashSet<String>();

    /**
     * The maximum age of content to search for in the index.
     */
    @Inject
    private int mMaxAge = 20;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void startService() throws Exception {
        // Rejects a zero or negative age at startup, so getMaxAge always returns a positive value
        // on a started service. The default is 20.
        validateIsTrue(mMaxAge > 0, "MaxAge must be larger than 0");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void stopService() throws Exception {
    }

    /**
     * Returns the types to reindex.
     */
    public Set<String> getTypes() {
        // This is the live set, not a copy. Changes made by callers affect the configuration.
        return mSupportedIndexBeanTypes;
    }

    /**
     * Returns the supported article states for searching.
     */
    public Set<String> getSupportedArticleStates() {
        return mSupportedArticleStates;
    }

    /**
     * Sets the supported article states for searching.
     * 
     * @param pSupportedArticleStates
     */
    public void setSupportedArticleStates(Set<String> pSupportedArticleStates) {
        // Replaces the set rather than merging into it. The value must not be null, because
        // supportsArticleState calls isEmpty on it.
        mSupportedArticleStates = pSupportedArticleStates;
    }

    /**
     * Adds the types to index
     * 
     * @param pTypes
     */
    public void setTypes(Set<String> pTypes) {
        // Adds to the existing types and never clears them. Repeated calls accumulate, and
        // duplicates collapse in the set.
        for (String indexBeanType : pTypes) {
            mSupportedIndexBeanTypes.add(indexBeanType);
        }
    }

    /**
     * Add plugin types to the supported types of the indexer.
     * 
     * @param pPlugin
     * @param pTypes
     */
    public void addPluginTypes(String pPlugin, Set<String> pTypes) {
        // Merges plugin types into the same set as setTypes, so plugin and configured types cannot
        // be told apart afterwards.
        for (String indexBeanType : pTypes) {
            mSupportedIndexBeanTypes.add(indexBeanType);
        }
    }

    /**
     * Tests if a given state is supported. All states are supported when none are configured.
     * 
     * @param pArticleState
     */
    public boolean supportsArticleState(String pArticleState) {
        // An empty set means no restriction: every state, including null, is accepted.
        return (mSupportedArticleStates.isEmpty())
                || mSupportedArticleStates.contains(pArticleState);
    }

    /**
     * Returns the maximum age of content to search for in the index.
     */
    public int getMaxAge() {
        return mMaxAge;
    }
}
