/*
 * Holds the criteria of one search as mutable fields plus a free-form map of named parameters,
 * which a search engine reads back through the getters. Array and Date values are copied on the
 * way in and on the way out, so a caller cannot change stored criteria through a reference it
 * keeps, and empty arrays are stored as null. equals and hashCode cover every criterion and the
 * whole parameter map, so two expressions built with the same settings compare equal and hash
 * alike.
 */
package neo.xredsys.content.search;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of {@link Expression} using a {@link Map} for storing
 * parameters.
 * 
 */
public class DefaultExpression implements Expression {

    /**
     * -1 marks an id that has never been set; equals and hashCode include it, so two otherwise
     * identical expressions with different ids are unequal.
     */
    private int mId = -1;
    private String mExpression;
    private String mOrderBy;
    /**
     * Only mSearchSubNodes has the initializer; descending sort and live start false, so a fresh
     * expression searches sub-nodes by default.
     */
    private boolean mDescendingSort, mLive, mSearchSubNodes = true;
    /**
     * Either null or a non-empty private copy, because every assignment goes through cloneOrNull;
     * never an empty array.
     */
    private int[] mNodes, mExcludedNodes;
    private Date mFromDate, mToDate;
    private String[] mTypes, mStates;
    /**
     * Left at 0 until set; this class gives 0 no special meaning.
     */
    private int mMaxSearchRows;
    /**
     * Engine-specific values keyed by name; HashMap accepts null keys and null values, and equals
     * compares the entries one by one.
     */
    private final Map<String, Object> mParameters = new HashMap<String, Object>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void setId(int pId) {
        mId = pId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getId() {
        return mId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMaxSearchRows(int pMaxSearchRows) {
        mMaxSearchRows = pMaxSearchRows;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxSearchRows() {
        return mMaxSearchRows;
    }

    /**
     * This is no longer supported
     */
    public void setPublicationID(int pPublicationId) {
    }

    /**
     * This is no longer supported
     * 
     * @return Always -1
     */
    public int getPublicationID() {
        return -1;
    }

    /**
     * Trims input expression.
     * 
     * {@inheritDoc}
     */
    @Override
    public void setSearchString(String pExpression) {
        // Surrounding whitespace is dropped, so "  news " and "news" compare equal in equals; an
        // all-blank string becomes an empty string, not null.
        mExpression = pExpression != null ? pExpression.trim() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSearchString() {
        return mExpression;
    }

    /**
     * Alias for {@link #getSearchString()}
     */
    public String getMatch() {
        return mExpression;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSort(String pOrderBy) {
        mOrderBy = pOrderBy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSort() {
        return mOrderBy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNodes(int[] pNodes) {
        // Copies the caller's array, so later edits to it do not alter this expression; an empty
        // array is stored as null, so setNodes(new int[0]) followed by getNodes() gives null.
        mNodes = cloneOrNull(pNodes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] getNodes() {
        // Returns a fresh copy on each call, so a caller editing the result leaves the stored
        // nodes unchanged.
        return cloneOrNull(mNodes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setExcludedNodes(int[] pExcludedNodes) {
        mExcludedNodes = cloneOrNull(pExcludedNodes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] getExcludedNodes() {
        return cloneOrNull(mExcludedNodes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSearchSubNodes(boolean pInclude) {
        mSearchSubNodes = pInclude;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSearchSubNodes() {
        return mSearchSubNodes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFromDate(Date pFromDate) {
        // Copies through the millisecond value, so mutating the passed Date afterwards has no
        // effect here.
        mFromDate = cloneOrNull(pFromDate);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getFromDate() {
        return cloneOrNull(mFromDate);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setToDate(Date pToDate) {
        mToDate = cloneOrNull(pToDate);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getToDate() {
        return cloneOrNull(mToDate);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTypes(String[] pTypes) {
        mTypes = cloneOrNull(pTypes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getTypes() {
        return cloneOrNull(mTypes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStates(String[] pStates) {
        mStates = cloneOrNull(pStates);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getStates() {
        return cloneOrNull(mStates);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLive(boolean pLive) {
        mLive = pLive;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLive() {
        return mLive;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDescendingSort(boolean pDescending) {
        mDescendingSort = pDescending;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDescendingSort() {
        return mDescendingSort;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getParameter(String pName) {
        return mParameters.get(pName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setParameter(String pName, Object pValue) {
        // Final so subclasses cannot change how parameters are stored; a second call with the same
        // name replaces the earlier value.
        mParameters.put(pName, pValue);
    }

    private String[] cloneOrNull(String[] pValues) {
        // Null and empty both map to null: {} gives null, while {"a","b"} gives a new array
        // {"a","b"}. The copy is shallow, but String elements are immutable.
        return pValues == null || pValues.length == 0 ? null : pValues.clone();
    }

    private int[] cloneOrNull(int[] pValues) {
        return pValues == null || pValues.length == 0 ? null : pValues.clone();
    }

    private Date cloneOrNull(Date pDate) {
        return pDate != null ? new Date(pDate.getTime()) : null;
    }

    /**
     * Generates string representation of this object.
     * 
     * {@inheritDoc}
     */
    public String toString() {
        // Only the search string is shown, so two unequal expressions with the same search string
        // print alike.
        return String.format("%s{search=%s}", getClass().getSimpleName(),
                        getSearchString());
    }

    /**
     * Compares all search criteria and parameters. Both parameter maps must
     * hold the same keys with equal values.
     * 
     * {@inheritDoc}
     */
    public boolean equals(Object pOther) {
        if (this == pOther) {
            return true;
        }
        if (!(pOther instanceof DefaultExpression)) {
            return false;
        }

        final DefaultExpression that = (DefaultExpression) pOther;

        if (mDescendingSort != that.isDescendingSort()) {
            return false;
        }
        if (mId != that.getId()) {
            return false;
        }
        if (mLive != that.isLive()) {
            return false;
        }
        if (mMaxSearchRows != that.getMaxSearchRows()) {
            return false;
        }
        if (mSearchSubNodes != that.isSearchSubNodes()) {
            return false;
        }
        // Arrays.equals treats two nulls as equal, and the getter returns a copy with the same
        // contents; since empty arrays were stored as null, an empty setting matches an unset one.
        if (!Arrays.equals(mExcludedNodes, that.getExcludedNodes())) {
            return false;
        }
        if (mExpression != null ? !mExpression.equals(that.getSearchString())
                : that.getSearchString() != null) {
            return false;
        }
        if (mFromDate != null ? !mFromDate.equals(that.getFromDate())
                : that.getFromDate() != null) {
            return false;
        }
        if (!Arrays.equals(mNodes, that.getNodes())) {
            return false;
        }
        if (mOrderBy != null ? !mOrderBy.equals(that.getSort()) : that
                        .getSort() != null) {
            return false;
        }
        if (!Arrays.equals(mStates, that.getStates())) {
            return false;
        }
        if (mToDate != null ? !mToDate.equals(that.getToDate())
                : that.getToDate() != null) {
            return false;
        }
        if (!Arrays.equals(mTypes, that.getTypes())) {
            return false;
        }
        // The size check rejects maps with different numbers of entries. The loop then checks that
        // each of this object's keys is present in the other map with an equal value.
        if (mParameters.size() != that.mParameters.size()) {
            return false;
        }
        for (Map.Entry<String, Object> entry : mParameters.entrySet()) {
            Object value = entry.getValue();
            // containsKey is needed because getParameter returns null both for a missing key and
            // for a key mapped to null: with {"a"=null} against {"b"=null} the sizes match, but
            // "a" is absent from the other map, so the result is false.
            if (!that.mParameters.containsKey(entry.getKey())
                            || (value != null ? !value.equals(that.getParameter(entry.getKey()))
                            : that.getParameter(entry.getKey()) != null)) {
                return false;
            }
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        // Combines the same fields that equals compares using the multiply-by-31 scheme, so equal
        // expressions hash alike; null fields add 0 and booleans add 1 or 0.
        int result = mId;
        result = 31 * result + (mExpression != null ? mExpression.hashCode() : 0);
        result = 31 * result + (mOrderBy != null ? mOrderBy.hashCode() : 0);
        result = 31 * result + (mDescendingSort ? 1 : 0);
        result = 31 * result + (mLive ? 1 : 0);
        result = 31 * result + (mSearchSubNodes ? 1 : 0);
        result = 31 * result + (mNodes != null ? Arrays.hashCode(mNodes) : 0);
        result =
                        31
                                        * result
                                        + (mExcludedNodes != null ? Arrays
                                                        .hashCode(mExcludedNodes)
                                                        : 0);
        result = 31 * result + (mFromDate != null ? mFromDate.hashCode() : 0);
        result = 31 * result + (mToDate != null ? mToDate.hashCode() : 0);
        result = 31 * result + (mTypes != null ? Arrays.hashCode(mTypes) : 0);
        result = 31 * result + (mStates != null ? Arrays.hashCode(mStates) : 0);
        result = 31 * result + mMaxSearchRows;
        // HashMap's hash is the sum of its entry hashes, so it does not depend on insertion order,
        // which matches the order-free entry comparison in equals.
        result = 31 * result + mParameters.hashCode();
        return result;
    }
}
