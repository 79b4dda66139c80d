/*
 * Finds articles through the default search engine, filtered by sections, a date range or an age,
 * states and content types, then deletes each hit unless running in preview mode. Configuration
 * arrives through setters before the executor starts, and startMutexExecutor checks the required
 * collaborators and ids. Each singleExecute builds a fresh search expression, runs the search,
 * parses each hit's docId and hands it to deleteArticle. A positive age replaces the from/to dates
 * with an open-ended range up to now minus the age. Preview mode is the default, and in it
 * articles are only logged.
 */
package neo.xredsys.services.article;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import neo.xredsys.api.Article;
import neo.xredsys.api.ArticleTransaction;
import neo.xredsys.api.IllegalOperationException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.ObjectUpdater;
import neo.xredsys.api.services.SingleThreadedMutexExecutor;
import neo.xredsys.content.search.DefaultExpression;
import neo.xredsys.content.search.Expression;
import neo.xredsys.content.search.SearchEngine;
import neo.xredsys.content.search.SearchHit;
import neo.xredsys.content.search.SearchManager;
import neo.xredsys.content.search.SearchResult;
import neo.xredsys.content.type.ArticleType;
import neo.xredsys.content.type.TypeManager;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Service for deleting articles, optionally matching certain criteria.
 */
public class DeleteArticleService extends SingleThreadedMutexExecutor {

  private ObjectLoader mObjectLoader;

  private ObjectUpdater mObjectUpdater;

  private SearchManager mSearchManager;

  /**
   * Parses and formats the from/to strings using the default locale's date-time style.
   */
  private DateFormat mFormat = DateFormat.getDateTimeInstance();

  /**
   * Required and must be non-empty; startMutexExecutor rejects null or empty.
   */
  private int[] mSectionIds = null;

  private Date mFrom = null;

  private Date mTo = null;

  /**
   * Null or empty means no state filter is applied to the search.
   */
  private String[] mStates;

  private final static char STRING_SEPARATOR = ',';

  private static final String SEARCH_DATE_PARAMETER_KEY = "searchDateType";
  private static final String SEARCH_DATE_PARAMETER_DEFAULT_VALUE = "publishdate";

  private String mSearchDateType = SEARCH_DATE_PARAMETER_DEFAULT_VALUE;

  /**
   * Null or empty means all article types of the publication are searched.
   */
  private String[] mContentTypes;

  /**
   * Must be above zero at start time; -1 marks it as unset.
   */
  private int mPublicationId = -1;

  private boolean mIncludeSubSections = false;

  /**
   * Age in days, where -1 marks it as unset; only a positive millisecond value affects the search.
   */
  private float mAge = -1;

  private long mAgeInMilliSeconds = -1l;

  /**
   * Defaults to true, so articles are only logged until this is switched off.
   */
  private boolean mPreviewOnly = true;

  public ObjectLoader getObjectLoader() {

    return mObjectLoader;
  }

  public void setObjectLoader(final ObjectLoader pObjectLoader) {

    mObjectLoader = pObjectLoader;
  }

  public ObjectUpdater getObjectUpdater() {

    return mObjectUpdater;
  }

  public void setObjectUpdater(final ObjectUpdater pObjectUpdater) {

    mObjectUpdater = pObjectUpdater;
  }

  public SearchManager getSearchManager() {

    return mSearchManager;
  }

  public void setSearchManager(final SearchManager pSearchManager) {

    mSearchManager = pSearchManager;
  }

  public void setPublicationId(final int pPublicationId) {

    mPublicationId = pPublicationId;
  }

  public int getPublicationId() {

    return mPublicationId;
  }

  public void setSectionIds(final int[] pSectionIds) {

    mSectionIds = pSectionIds;
  }

  public int[] getSectionIds() {

    return mSectionIds;
  }

  /**
   * @param pFromDate
   * @throws ParseException
   */
  public void setFromDate(final String pFromDate) throws ParseException {

    // A string that does not match the format throws ParseException and leaves the previous value
    // in place.
    mFrom = mFormat.parse(pFromDate);
  }

  public String getFromDate() {

    return mFrom == null ? null : mFormat.format(mFrom);
  }

  /**
   * @param pToDate
   * @throws ParseException
   */
  public void setToDate(final String pToDate) throws ParseException {

    mTo = mFormat.parse(pToDate);
  }

  public String getToDate() {

    return mTo == null ? null : mFormat.format(mTo);
  }

  /**
   * @param pAge age in days
   */
  public void setAge(final float pAge) {

    mAge = pAge;
    // Fractional days are kept down to the millisecond, e.g. 1.5 days gives 1.5 × 86,400,000 =
    // 129,600,000 ms; a zero or negative age gives a value that disables age filtering.
    mAgeInMilliSeconds = (long) (pAge * TimeUnit.DAYS.toMillis(1));
  }

  public float getAge() {

    return mAge;
  }

  public long getAgeInMilliSeconds() {

    return mAgeInMilliSeconds;
  }
  
  public void setPreviewOnly(final boolean pPreviewOnly) {

    mPreviewOnly = pPreviewOnly;
  }

  public boolean getPreviewOnly() {

    return mPreviewOnly;
  }

  public void setIncludeSubSections(final boolean pIncludeSubSections) {

    mIncludeSubSections = pIncludeSubSections;
  }

  public boolean getIncludeSubSections() {

    return mIncludeSubSections;
  }

  /**
   * Reads publication states
   * 
   * @return States
   */
  public String getStates() {

    // Returns the string "null" when no states were set.
    return Arrays.toString(mStates);
  }

  /**
   * Sets publication states for which articles should be selected for deletion
   * 
   * @param pStates
   *          State names, separated by {@link #STRING_SEPARATOR}
   */
  public void setStates(final String pStates) {

    // StringUtils.split treats adjacent separators as one, so "a,,b" gives two states, and a null
    // input leaves the field null.
    mStates = StringUtils.split(pStates, STRING_SEPARATOR);
  }

  /**
   * Gets the content type names of the content types for which articles should
   * be deleted expressed as a string
   * 
   * @return
   */
  public String getContentTypes() {

    return Arrays.toString(mContentTypes);
  }

  /**
   * Sets the the names of those content types for which articles should be
   * deleted as a comma separated string. If no type is set all types will be
   * affected.
   * 
   * @param pContentTypes
   *          Name(s) of those content types that either should be retrieved or
   *          deleted, separated by {@link #STRING_SEPARATOR}
   */
  public void setContentTypes(final String pContentTypes) {

    mContentTypes = StringUtils.split(pContentTypes, STRING_SEPARATOR);
  }

  public String getSearchDateType() {

    return mSearchDateType;
  }

  public void setSearchDateType(String pSearchDateType) {

    // A blank value is replaced by the default when the expression is built, not here.
    mSearchDateType = pSearchDateType;
  }

  @Override
  protected void startMutexExecutor() throws Exception {

    // Runs before any execution; a failing check throws IllegalArgumentException from Validate.
    Validate.notNull(mObjectLoader, "ObjectLoader is not set");
    Validate.notNull(mObjectUpdater, "ObjectUpdater is not set");
    Validate.notNull(mSearchManager, "SearchManager is not set");
    Validate.notNull(mSearchManager.getDefaultSearchEngine(), "Default SearchEngine is not set");
    Validate.isTrue(mPublicationId > 0, "Publication id is not set");
    Validate.isTrue(mSectionIds != null && mSectionIds.length > 0, "Section id is not set");
  }

  @Override
  protected void stopMutexExecutor() throws Exception {

    // nothing to do
  }

  /**
   * Finds articles that should be deleted and delete them
   */
  @Override
  protected void singleExecute() {

    if (mLogger.isDebugEnabled()) {

      mLogger.debug("Running DeleteArticlesService");
    }

    // Checked again at run time, since the start-up check only covered the engine present at that
    // point.
    final SearchEngine searchEngine = mSearchManager.getDefaultSearchEngine();

    if (searchEngine == null) {

      throw new IllegalStateException("Default SearchEngine is not set");
    }

    final Expression expression = buildSearchExpression();
    final SearchResult result = searchEngine.search(expression);

    if (mLogger.isInfoEnabled()) {

      mLogger.info("Will delete " + result.size() + " articles");
    }

    // Each hit's docId field is expected to hold the numeric article id; a non-numeric id is
    // logged and skipped without stopping the loop.
    for (final SearchHit searchHit : result) {

      final String docId = (String) searchHit.getField("docId");
      int articleId;

      try {

        articleId = Integer.parseInt(docId);
      }
      catch (NumberFormatException nfe) {

        mLogger.error(String.format("Invalid doc id: %s", docId), nfe);
        continue;
      }

      // Failures inside deleteArticle are logged there, so one bad article does not stop the
      // remaining deletions.
      deleteArticle(articleId);
    }
  }

  /**
   * Deletes the specified article
   *
   * @param pArticleId article id
   */
  private void deleteArticle(final int pArticleId) {

    ArticleTransaction transaction = null;
    
    try {

      // The article is loaded and logged even in preview mode; only the lock and the delete are
      // skipped.
      final Article article = mObjectLoader.getArticle(pArticleId, mPublicationId);

      if (mLogger.isInfoEnabled()) {

        mLogger.info(String.format("Deleting article \"%s\" (%s)", article.getTitle(), article.getId()));
      }

      if (!mPreviewOnly) {
        
        // The lock yields the transaction that the updater needs; it is assigned before deleting
        // so that the finally block can release it even if deletion fails.
        transaction = (ArticleTransaction)article.lock();      
        mObjectUpdater.deleteArticle(transaction);
      }
    }
    catch (Exception e) {

      mLogger.error(String.format("Error while deleting article with id %s", pArticleId), e);
    }
    finally {
      
      // Only a lock that was actually taken is released; in preview mode, or when loading fails,
      // the transaction stays null.
      if (transaction != null) {
  
        try {
  
          transaction.release();
        }
        catch (IllegalOperationException ioe) {
  
          mLogger.error(String.format("Error while releasing lock of article with id %s", pArticleId), ioe);          
        }
      }
    }
  }

  /**
   * Generates an expression for the search query
   * 
   * @return {@link Expression} instance
   */
  private Expression buildSearchExpression() {

    Date from = mFrom;
    Date to = mTo;
    // A positive age overrides any from/to dates. With an age of 30 days, the range becomes
    // everything older than now minus 2,592,000,000 ms, with no lower bound.
    if (mAgeInMilliSeconds > 0) {

      from = null;
      to = new Date(System.currentTimeMillis() - mAgeInMilliSeconds);
    }

    final Expression expression = new DefaultExpression();

    expression.setFromDate(from);
    expression.setToDate(to);

    if (!ArrayUtils.isEmpty(mStates)) {

      expression.setStates(mStates);
    }

    if (!ArrayUtils.isEmpty(mContentTypes)) {

      expression.setTypes(mContentTypes);
    }
    else {

      // Without configured types, every article type of the publication is listed explicitly.
      expression.setTypes(getArticleTypeNames());
    }

    expression.setNodes(mSectionIds);
    // The live flag and the descending sort are fixed here; sub-sections are included only when
    // configured.
    expression.setLive(false);
    expression.setDescendingSort(true);
    expression.setSearchSubNodes(mIncludeSubSections);
    // A blank date type falls back to publishdate.
    expression.setParameter(SEARCH_DATE_PARAMETER_KEY, StringUtils.isNotBlank(mSearchDateType) ? mSearchDateType : SEARCH_DATE_PARAMETER_DEFAULT_VALUE);

    return expression;
  }

  /**
   * Retrieves an array containing the names of all article types for the
   * current publication
   * 
   * @return Article type names
   */
  private String[] getArticleTypeNames() {

    // Type names follow the order returned by TypeManager for the configured publication.
    final ArticleType[] articleTypes = TypeManager.getInstance().getArticleTypes(mPublicationId);
    final String[] typeNames = new String[articleTypes.length];

    for (int i = 0; i < articleTypes.length; i++) {

      typeNames[i] = articleTypes[i].getName();
    }
    return typeNames;
  }
}
