/*
 * Builds one SQL query per search, and every condition that adds a "?" also adds its value to one
 * list in the same order. The section ids are expanded breadth-first through the SectionManager
 * before the query text is built. The query runs inside ContentManager.doQuery, and each row
 * becomes a hit built from its first column. Both managers must be set through their setters
 * before search is called.
 */
package neo.xredsys.content.search;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neo.dbaccess.DBUtil;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.xredsys.content.ContentManager;
import neo.xredsys.content.SectionManager;

import org.apache.log4j.Logger;

/**
 * A search engine that answers from the database: the articles of the expression's
 * sections (and their sub-sections when it says so), of its content types and states,
 * dated within its range on the date that the parameter <code>searchDateType</code>
 * names (publishdate by default), newest first when the sort is descending. Each hit
 * carries the article id as its <code>docId</code>.
 */
public class DatabaseSearchEngine implements SearchEngine {

    private static final Logger LOGGER = Logger.getLogger(DatabaseSearchEngine.class);

    /** The columns of ArticleMetaContent by the names of the search date types */
    private static final Map<String, String> DATE_COLUMNS = new HashMap<String, String>();

    static {
        // The keys are lower case because search lower-cases the parameter before the lookup. Only
        // these column names are ever pasted into the query text; any other date type fails before
        // any SQL is built.
        DATE_COLUMNS.put("publishdate", "publishDate");
        DATE_COLUMNS.put("activatedate", "activateDate");
        DATE_COLUMNS.put("expiredate", "expireDate");
        DATE_COLUMNS.put("creationdate", "creationDate");
        DATE_COLUMNS.put("lastmodified", "lastModified");
        DATE_COLUMNS.put("firstpublished", "firstPublished");
        DATE_COLUMNS.put("statechange", "stateChange");
    }

    /**
     * Runs the query through doQuery, so a search before setContentManager ends in a
     * NullPointerException.
     */
    private ContentManager mContentManager;

    /**
     * Asked only when the expression has nodes and searches sub-nodes.
     */
    private SectionManager mSectionManager;

    public void setContentManager(ContentManager pContentManager) {
        mContentManager = pContentManager;
    }

    public void setSectionManager(SectionManager pSectionManager) {
        mSectionManager = pSectionManager;
    }

    public String getName() {
        return "DatabaseSearchEngine";
    }

    /**
     * Answers the articles that the expression selects.
     *
     * @throws IllegalArgumentException if the search date type is unknown
     * @throws IllegalStateException if the database fails
     */
    public SearchResult search(Expression pExpression) {
        // For example, "PublishDate" becomes "publishdate" and selects publishDate; no parameter
        // also selects publishDate; "modified" finds no column and throws.
        Object dateType = pExpression.getParameter("searchDateType");
        final String dateColumn = DATE_COLUMNS.get(dateType == null ? "publishdate" : dateType.toString().toLowerCase());
        if (dateColumn == null) {
            throw new IllegalArgumentException("Unknown search date type '" + dateType + "'");
        }
        // Holds the bind values in the order their "?" placeholders appear in the query text.
        final List<Object> values = new ArrayList<Object>();
        // Distinct keeps an article that lies in several matching sections to one row; the date
        // column is selected too, so the order by can use it next to distinct.
        StringBuilder sql = new StringBuilder("select distinct a.articleID, a." + dateColumn
                + " from ArticleMetaContent a, ArticleSection s, Articletype t, ArticleState st"
                + " where a.articleID = s.articleID and a.codeID = t.codeID and a.Art_codeID = st.codeID");
        try {
            // The conditions are appended as sections, then types, then states, and the values
            // follow that same order; the set is copied because in takes a list.
            in(sql, "s.sectionID", new ArrayList<Object>(sections(pExpression)), values);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the sub-sections", e);
        }
        // Null or empty types add no condition, so all types match; the same holds for states.
        in(sql, "t.codeText", toList(pExpression.getTypes()), values);
        in(sql, "st.codeText", toList(pExpression.getStates()), values);
        // Both bounds are inclusive, and the Date becomes a Timestamp with the same milliseconds.
        if (pExpression.getFromDate() != null) {
            sql.append(" and a.").append(dateColumn).append(" >= ?");
            values.add(new Timestamp(pExpression.getFromDate().getTime()));
        }
        if (pExpression.getToDate() != null) {
            sql.append(" and a.").append(dateColumn).append(" <= ?");
            values.add(new Timestamp(pExpression.getToDate().getTime()));
        }
        sql.append(" order by a.").append(dateColumn).append(pExpression.isDescendingSort() ? " desc" : " asc");
        // A maximum of 0 or less leaves the query without a row limit.
        final String query = pExpression.getMaxSearchRows() > 0
                ? DBUtil.addMaxRows(sql.toString(), pExpression.getMaxSearchRows()) : sql.toString();
        // Filled inside the callback, which can reach only final locals.
        final List<SearchHit> hits = new ArrayList<SearchHit>();
        try {
            mContentManager.doQuery(new TransactionOperation() {
                public void execute(Transaction pTransaction) throws SQLException {
                    PreparedStatement statement = pTransaction.getConnection().prepareStatement(query);
                    try {
                        // JDBC numbers parameters from 1; with sections [5, 7] and one type, 5 and
                        // 7 bind at 1 and 2 and the type at 3.
                        for (int i = 0; i < values.size(); i++) {
                            statement.setObject(i + 1, values.get(i));
                        }
                        ResultSet result = statement.executeQuery();
                        while (result.next()) {
                            Map<String, Object> fields = new HashMap<String, Object>();
                            // The article id from the first column, turned into text.
                            fields.put(SearchHit.DOC_ID, String.valueOf(result.getInt(1)));
                            hits.add(new SearchHit(fields));
                        }
                    } finally {
                        DBUtil.closeQuietly(statement);
                    }
                }
            });
        } catch (SQLException e) {
            throw new IllegalStateException("The search failed: " + e.getMessage(), e);
        }
        // The guard avoids building the message when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(hits.size() + " hits for " + query);
        }
        return new DefaultSearchResult(hits);
    }

    /**
     * Answers the expression's sections, with all their sub-sections if it searches those.
     */
    private Set<Integer> sections(Expression pExpression) throws SQLException {
        // Keeps first-seen order and drops duplicates, and also serves as the visited set, so a
        // section reached twice is expanded only once.
        Set<Integer> sections = new LinkedHashSet<Integer>();
        if (pExpression.getNodes() == null) {
            return sections;
        }
        List<Integer> todo = new ArrayList<Integer>();
        for (int node : pExpression.getNodes()) {
            todo.add(node);
        }
        // remove(0) takes the oldest entry, so the walk is breadth-first; with node 1, children of
        // 1 being [2, 3] and of 2 being [4], the set becomes 1, 2, 3, 4.
        while (!todo.isEmpty()) {
            int section = todo.remove(0);
            // add returns false for a section already seen, so its children are not fetched again;
            // without sub-node search only the given ids are kept.
            if (sections.add(section) && pExpression.isSearchSubNodes()) {
                for (int child : mSectionManager.getSubSectionIds(section)) {
                    todo.add(child);
                }
            }
        }
        return sections;
    }

    /**
     * A null array gives an empty list, which adds no condition.
     */
    private static List<Object> toList(Object[] pValues) {
        return pValues == null ? new ArrayList<Object>() : new ArrayList<Object>(Arrays.asList(pValues));
    }

    /**
     * Adds "and column in (?, ...)" for the values, if there are any.
     */
    private static void in(StringBuilder pSql, String pColumn, List<Object> pValues, List<Object> pParameters) {
        // Appending nothing here avoids an "in ()" with no values, which is not valid SQL.
        if (pValues.isEmpty()) {
            return;
        }
        pSql.append(" and ").append(pColumn).append(" in (");
        // Three values give " and t.codeText in (?, ?, ?)".
        for (int i = 0; i < pValues.size(); i++) {
            pSql.append(i == 0 ? "?" : ", ?");
        }
        pSql.append(")");
        pParameters.addAll(pValues);
    }
}
