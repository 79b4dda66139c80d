package neo.xredsys.content.search;

import java.util.Date;

/**
 * An expression object is some entity representing searchable criteria fed to a
 * {@link SearchEngine} implementation. Some implementations may require that
 * certain additional parameters are set through
 * {@link #setParameter(String, Object)}.
 * 
 */
public interface Expression {

    /**
     * Set the id of this expression.
     * 
     * @param pId
     */
    void setId(int pId);

    /**
     * Get the id of the expression.
     */
    int getId();

    /**
     * Set the max rows, just like for an sql statement
     * 
     * @param pMaxRows
     */
    void setMaxSearchRows(int pMaxRows);

    /**
     * Get the max rows
     */
    int getMaxSearchRows();

    /**
     * Expression that fits the needs of the dialect
     * 
     * @param expr
     */
    void setSearchString(String expr);

    /**
     * The final engines need a string to search on, so this returns
     * the expression in a way vailable for the engines
     * 
     * @return The expression
     */
    String getSearchString();

    /**
     * Sets the section(s)
     *
     * @param pNodes
     */
    void setNodes(int[] pNodes);

    /**
     * Returns the section(s)
     */
    int[] getNodes();

    /**
     * Sets if subsections should be included
     *
     * @param pIncludeSubNodes
     */
    void setSearchSubNodes(boolean pIncludeSubNodes);

    /**
     * Whether subsections should be included
     */
    boolean isSearchSubNodes();

    /**
     * sets the sections that should be excluded
     *
     * @param pExcludedNodes
     */
    void setExcludedNodes(int[] pExcludedNodes);

    /**
     * gets the sections to be excluded
     */
    int[] getExcludedNodes();

    /**
     * Sets the type(s) of that the returned article should be.
     *
     * @param pTypes
     */
    void setTypes(String[] pTypes);

    /**
     * If set, this property reflects the types of the returned articles
     * returned by this expression
     */
    String[] getTypes();

    /**
     * Set states of interest for the expression
     *
     * @param pStates
     */
    void setStates(String[] pStates);

    /**
     * If set, this property reflects the state of the returned articles
     */
    String[] getStates();

    /**
     * Set the date of changed, published or created (Depending on what the
     * dao's gives) from for the result.
     *
     * @param pFromDate
     */
    void setFromDate(Date pFromDate);

    /**
     * Get date of changed, published or created (Depending on what the dao's
     * gives) from for the result.
     */
    Date getFromDate();

    /**
     * Set the date of changed, published or created (Depending on what the
     * dao's gives) to for the result.
     *
     * @param pToDate
     */
    void setToDate(Date pToDate);

    /**
     * Get date of changed, published or created (Depending on what the dao's
     * gives) to for the result.
     */
    Date getToDate();

    /**
     * Set if the articles should be visible at the time of generation.
     *
     * @param pLive
     */
    void setLive(boolean pLive);

    /**
     * Get if the articles should be visible at the time of generation.
     */
    boolean isLive();

    /**
     * The sort order. This field is what articles are sorted on. It might for
     * instance be "modified", "created" or a property value.
     * See the documentation form the specific engine for further documentation.
     *
     * @param pOrderBy
     */
    void setSort(String pOrderBy);

    /**
     * The sort order. This field is what articles are sorted on. It might for
     * instance be "modified", "created" or a property value.
     * See the documentation form the specific engine for further documentation.
     */
    String getSort();

    /**
     * Defines descending sort on results
     *
     * @param pDescending
     */
    void setDescendingSort(boolean pDescending);

    /**
     * Gets the descending option for results
     */
    boolean isDescendingSort();

    /**
     * For each expression different parameters can be set, especially when
     * using several types search engines it is useful to be able to set
     * different parameters.
     *
     * @param pName
     * @param pValue
     */
    void setParameter(String pName, Object pValue);

    /**
     * Parameters set in the objects gets retrieved by this method.
     *
     * @param pName Name of the parameter that should be gotten.
     * @return the parameter
     */
    Object getParameter(String pName);
}
