/*
 * Holds the filters for a latest-articles lookup: publication, sections, date window, result
 * limit, article type filters, ordering, expression and field. Type filters are kept as type ids,
 * exclusions directly and inclusions as their complement against the publication's article types,
 * and getExcludeArticleTypes merges the two. Dates are given either as a Timestamp or as a string
 * that is resolved on each read, as a number of hours before now or as a formatted date.
 * setPublicationId, or the int constructor, loads the type list that the include methods need, and
 * setSectionIds builds the id set that isCoveredBySectionRule reads.
 */
package neo.xredsys.api;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import neo.nursery.GlobalBus;
import neo.util.StringUtil;

/**
 * a class to store various parameters used in retrieving latest articles
 */
public class LatestArticlesQuery {

  /**
   * Stays -1 until a publication id is given through the constructor or a setter.
   */
  private int mPublicationId = -1;
  /**
   * Holds a sorted copy, or null; setSectionIds never stores an empty array.
   */
  private int[] mSectionIds;
  private Timestamp mFromDate;
  private Timestamp mToDate;
  private int mMaxCount = 10;
  private boolean mHomeSectionOnly;
  private Set mExcludeArticleTypes;
  /**
   * Stores the type ids that are not in the include list, not the included ids themselves.
   */
  private List mInverseIncludeArticleTypes;
  private boolean mLiveOnly;
  private boolean mIncludeSubSections = false;
  private String mOrderBy;
  private boolean mDescending = true;

  private String mExpression = null;
  private String mField = null;

  /**
   * Holds every article type id of the publication; getIncludeArticleTypes starts from this list.
   */
  private List mAllTypes;

  /**
   * Holds the Integer form of mSectionIds for constant-time lookups in isCoveredBySectionRule.
   */
  private Set mResolvedSections;

  /**
   * setFromDate and setToDate clear the matching Timestamp or string, so only one form of each
   * date is set at a time.
   */
  private String mToDateString = null;
  private String mFromDateString = null;

  private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

  public LatestArticlesQuery() {
  }

  public LatestArticlesQuery(int pPublicationId) {
    mPublicationId = pPublicationId;
    mAllTypes = getAllArticleTypes();
  }

  public LatestArticlesQuery(LatestArticlesQuery pQuery) {
    if (pQuery == null) {
      throw new IllegalArgumentException("LatestArticleQuery == null");
    }
    mPublicationId = pQuery.mPublicationId;
    // mAllTypes and mResolvedSections are shared with the source, while the section ids, dates and
    // type collections are copied.
    mAllTypes = pQuery.mAllTypes;
    mSectionIds = pQuery.getSectionIds();
    if (pQuery.mFromDate != null) {
      mFromDate = new Timestamp(pQuery.mFromDate.getTime());
    }
    if (pQuery.mToDate != null) {
      mToDate = new Timestamp(pQuery.mToDate.getTime());
    }
    mMaxCount = pQuery.mMaxCount;
    mHomeSectionOnly = pQuery.mHomeSectionOnly;
    if (pQuery.mExcludeArticleTypes != null) {
      mExcludeArticleTypes = new HashSet();
      mExcludeArticleTypes.addAll(pQuery.mExcludeArticleTypes);
    }
    if (pQuery.mInverseIncludeArticleTypes != null) {
      mInverseIncludeArticleTypes = new ArrayList();
      mInverseIncludeArticleTypes.addAll(pQuery.mInverseIncludeArticleTypes);
    }
    mLiveOnly = pQuery.mLiveOnly;
    mIncludeSubSections = pQuery.mIncludeSubSections;
    mOrderBy = pQuery.mOrderBy;
    mDescending = pQuery.mDescending;
    mExpression = pQuery.mExpression;
    mField = pQuery.mField;
    mResolvedSections = pQuery.mResolvedSections;
    mToDateString = pQuery.mToDateString;
    mFromDateString = pQuery.mFromDateString;
  }

  /**
   * Dates are shown through getFromDate and getToDate, so a relative string is shown as an
   * absolute time, and an unparsable date string throws from here.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("publicationId:      ").append(mPublicationId);
    buffer.append("\nsectionIds:         ");
    if (mSectionIds != null) {
      for (int i = 0; i < mSectionIds.length; i++) {
        buffer.append(mSectionIds[i]);
        if (i < (mSectionIds.length - 1)) {
          buffer.append(", ");
        }
      }
    }
    buffer.append("\nfromDate:           ").append(getFromDate());
    buffer.append("\ntoDate:             ").append(getToDate());
    buffer.append("\nmax:                ").append(mMaxCount);
    buffer.append("\nhomeSection:        ").append(mHomeSectionOnly);
    buffer.append("\nexclude:            ");
    if (mExcludeArticleTypes != null) {
      Iterator it = mExcludeArticleTypes.iterator();
      int size = mExcludeArticleTypes.size();
      int i = 0;
      while (it.hasNext()) {
        buffer.append(it.next());
        if (i++ < (size - 1)) {
          buffer.append(", ");
        }
      }
    }
    buffer.append("\ninclude:            ");
    if (mInverseIncludeArticleTypes != null) {
      Collection types = getIncludeArticleTypes();
      Iterator it = types.iterator();
      int size = types.size();
      int i = 0;
      while (it.hasNext()) {
        buffer.append(it.next());
        if (i++ < (size - 1)) {
          buffer.append(", ");
        }
      }
    }
    buffer.append("\nonlyLive:           ").append(mLiveOnly);
    buffer.append("\nincludeSubSections: ").append(mIncludeSubSections);
    buffer.append("\norderBy:            ").append(mOrderBy);
    buffer.append("\ndescending:         ").append(mDescending);
    buffer.append("\nexpression:         ").append(mExpression);
    buffer.append("\nfield:              ").append(mField);
    return buffer.toString();
  }


  /**
   * Null-tolerant comparison: two nulls are equal, and a null never equals a non-null value.
   */
  private boolean equals(Object pLeft, Object pRight) {
    return (pLeft == null && pRight == null) ||
            (pLeft != null && pLeft.equals(pRight));
  }

  /**
   * Type filters are compared through the merged exclusion set, so an include list and the
   * matching exclude list are equal. Dates are compared by their Timestamp and string forms.
   */
  public boolean equals(Object pOther) {
    if (pOther == this) {
      return true;
    }
    if (!(pOther instanceof LatestArticlesQuery)) {
      return false;
    }
    LatestArticlesQuery other = (LatestArticlesQuery) pOther;
    return (mPublicationId == other.mPublicationId)
            && (this.getMax() == other.getMax())
            && (this.getHomeSectionOnly() == other.getHomeSectionOnly())
            && (this.getOnlyLive() == other.getOnlyLive())
            && (this.getIncludeSubSections() == other.getIncludeSubSections())
            && (this.getDescending() == other.getDescending())
            && Arrays.equals(mSectionIds, other.mSectionIds)
            && equals(this.getOrderBy(), other.getOrderBy())
            && equals(this.getExpression(), other.getExpression())
            && equals(this.getField(), other.getField())
            && equals(this.getExcludeArticleTypes(), other.getExcludeArticleTypes())
            && equals(mToDate, other.mToDate)
            && equals(mFromDate, other.mFromDate)
            && equals(mToDateString, other.mToDateString)
            && equals(mFromDateString, other.mFromDateString);
  }


  /**
   * Covers only part of what equals compares, leaving out the dates and the maximum. It takes the
   * type filter from the include list, which is the full type list minus both stored filters.
   */
  public int hashCode() {
    int result = mPublicationId;
    if (mSectionIds != null) {
      for (int i = 0; i < mSectionIds.length; i++) {
        result = 31 * result + mSectionIds[i];
      }
    } else {
      result = 31 * result;
    }
    result = 31 * result + (mHomeSectionOnly ? 1 : 0);
    result = 31 * result + this.getIncludeArticleTypes().hashCode();
    result = 31 * result + (mLiveOnly ? 1 : 0);
    result = 31 * result + (mIncludeSubSections ? 1 : 0);
    result = 31 * result + (mOrderBy != null ? mOrderBy.hashCode() : 0);
    result = 31 * result + (mDescending ? 1 : 0);
    result = 31 * result + (mExpression != null ? mExpression.hashCode() : 0);
    result = 31 * result + (mField != null ? mField.hashCode() : 0);
    return result;
  }

  /**
   * set the publication id
   */
  public void setPublicationID(int pPublicationId) {
    setPublicationId(pPublicationId);
  }

  /**
   * set the publication id
   */
  public void setPublicationId(int pPublicationId) {
    mPublicationId = pPublicationId;
    mAllTypes = getAllArticleTypes();
  }

  /**
   * @return the publication id
   */
  public int getPublicationID() {
    return getPublicationId();
  }

  /**
   * @return the publication id
   */
  public int getPublicationId() {
    return mPublicationId;
  }

  /**
   * set the section ids
   */
  public void setSectionID(int[] pSectionIds) {
    setSectionIds(pSectionIds);
  }

  /**
   * set the section ids
   */
  public void setSectionIds(int[] sectionIds) {
    // Sorting makes equals independent of input order. For example, {7, 3, 7} is stored as {3, 7,
    // 7}, and mResolvedSections becomes {3, 7}.
    mSectionIds = (sectionIds != null && sectionIds.length > 0) ? sectionIds.clone() : null;
    if (mSectionIds != null) {
      Arrays.sort(mSectionIds);
      mResolvedSections = new HashSet();
      for (int i = 0; i < sectionIds.length; i++) {
        mResolvedSections.add(new Integer(mSectionIds[i]));
      }
    } else {
      mResolvedSections = null;
    }
  }

  /**
   * @return the section ids
   */
  public int[] getSectionID() {
    return mSectionIds;
  }

  /**
   * @return a copy of the section ids
   */
  public int[] getSectionIds() {
    return mSectionIds != null ? mSectionIds.clone() : null;
  }


  public Timestamp getFromDate() {
    return resolveTimestamp(mFromDate, mFromDateString);
  }

  /**
   * A Timestamp takes precedence, a null or empty string gives null, an integer string is read as
   * hours before now, and any other string must match the yyyy-MM-dd HH:mm format or an
   * IllegalArgumentException is thrown.
   */
  Timestamp resolveTimestamp(Timestamp pStamp, String pDateAsString) {
    if (pStamp != null) {
      return pStamp;
    } else if (StringUtil.isEmpty(pDateAsString)) {
      return null;
    }

    // A plain number means that many hours before now
    try {
      // For example, "24" gives 24 * 3,600,000 = 86,400,000 ms before now. The 60L keeps the
      // product in long arithmetic, where an int product would overflow above about 596 hours.
      return new Timestamp(currentTimeMillis() - (Integer.parseInt(pDateAsString) * 60L * 60 * 1000));
    } catch (Exception e) {
    }

    // Only strings that are not integers get here, because the parse above returns for any
    // integer.
    try {
      return new Timestamp(dateFormatter.parse(pDateAsString).getTime());
    } catch (Exception e) {
      throw new IllegalArgumentException("Could not parse " + pDateAsString);
    }
  }


  public void setFromDate(Timestamp pFromDate) {
    mFromDate = pFromDate;
    mFromDateString = null;
  }

  public void setFromDate(String pFromDateString) {
    mFromDate = null;
    mFromDateString = pFromDateString;
  }


  /**
   * True only for a string date that is not an integer; a Timestamp set through
   * setToDate(Timestamp) gives false.
   */
  public boolean isExactToDateSet() {
    if (StringUtil.isEmpty(mToDateString)) {
      return false;
    } else {
      try {
        Integer.parseInt(mToDateString);
        return false;
      } catch (Exception e) {
        return true;
      }
    }
  }


  public Timestamp getToDate() {
    return resolveTimestamp(mToDate, mToDateString);
  }

  /**
   * Reads of the clock go through this one method, which the relative dates in resolveTimestamp
   * depend on.
   */
  long currentTimeMillis() {
    return System.currentTimeMillis();
  }


  public void setToDate(Timestamp pToDate) {
    mToDate = pToDate;
    mToDateString = null;
  }

  public void setToDate(String pToDateString) {
    mToDate = null;
    mToDateString = pToDateString;
  }


  public int getMax() {
    return mMaxCount;
  }

  public void setMax(int pMaxCount) {
    mMaxCount = pMaxCount;
  }

  public void setHomeSectionOnly(boolean pHomeSectionOnly) {
    mHomeSectionOnly = pHomeSectionOnly;
  }

  public boolean getHomeSectionOnly() {
    return mHomeSectionOnly;
  }

  private ObjectLoader getObjectLoader() {
    return IOAPI.getAPI().getObjectLoader();
  }

  Type[] getTypesForPublication() {
    Publication publication =
            getObjectLoader().getPublicationById(mPublicationId);
    TypeManager typeManager = (TypeManager)
            GlobalBus.lookupSafe("/io/api/TypeManager");
    return typeManager.getTypes(publication, Type.ArticleType);
  }

  /**
   * Replaces the whole exclusion set. Integers are kept as given, strings are turned into the ids
   * of article types with that name, and other values are dropped; a null argument leaves an empty
   * set.
   */
  public void setExcludeArticleTypes(Collection pExclude) {
    List values = new ArrayList();

    if (pExclude != null) {
      Type[] types = getTypesForPublication();
      Iterator it = pExclude.iterator();
      while (it.hasNext()) {
        Object value = it.next();
        if (value instanceof Integer) {
          values.add(value);
        } else if (value instanceof String) {
          // Every type whose name matches adds its id, so one name can exclude several types.
          for (int i = 0; i < types.length; i++) {
            if (types[i].getName().equals(value)) {
              values.add(Integer.valueOf(types[i].getId()));
            }
          }
        }
      }
    }

    mExcludeArticleTypes = new HashSet(values);
  }


  /**
   * Stores the complement of the include list. For types 1, 2 and 3 with include {2}, the stored
   * list is [1, 3]. A null or empty argument stores an empty list, which means no include
   * restriction.
   */
  public void setIncludeArticleTypes(Collection pInclude) {

    ArrayList values = new ArrayList();
    if (pInclude != null && pInclude.size() > 0) {
      Type[] types = getTypesForPublication();
      for (int i = 0; i < types.length; i++) {
        values.add(Integer.valueOf(types[i].getId()));
      }

      Iterator it = pInclude.iterator();
      while (it.hasNext()) {
        Object value = it.next();
        if (value instanceof Integer) {
          // value is typed Object, so List.remove(Object) runs and removes the id itself rather
          // than the element at that index.
          values.remove(value);
        } else if (value instanceof String) {
          for (int i = 0; i < types.length; i++) {
            if (types[i].getName().equals(value)) {
              values.remove(Integer.valueOf(types[i].getId()));
            }
          }
        }
      }
    }

    mInverseIncludeArticleTypes = values;
  }

  public Collection getExcludeArticleTypes() {
    Set excluded;

    // A non-empty complement is merged with the direct exclusions into a new set; for example,
    // exclude {5} with stored [1, 3] gives {1, 3, 5}.
    if (mInverseIncludeArticleTypes != null
            && mInverseIncludeArticleTypes.size() > 0) {
      excluded = new HashSet();
      if (mExcludeArticleTypes != null) {
        excluded.addAll(mExcludeArticleTypes);
      }
      excluded.addAll(mInverseIncludeArticleTypes);

    } else if (mExcludeArticleTypes == null) {
      excluded = Collections.EMPTY_SET;

    } else {
      excluded = mExcludeArticleTypes;
    }

    // Returned as a read-only view. When there is no complement, the view wraps
    // mExcludeArticleTypes itself.
    return Collections.unmodifiableSet(excluded);
  }

  public Collection getIncludeArticleTypes() {
    // Keeps the order of mAllTypes and removes both the complement and the direct exclusions.
    List included = new ArrayList(mAllTypes);

    if (mInverseIncludeArticleTypes != null)
      included.removeAll(mInverseIncludeArticleTypes);
    if (mExcludeArticleTypes != null)
      included.removeAll(mExcludeArticleTypes);

    return Collections.unmodifiableList(included);
  }

  private List getAllArticleTypes() {
    Type[] types = getTypesForPublication();
    List allTypes = new ArrayList();

    for (int i = 0; i < types.length; i++) {
      Type type = types[i];
      allTypes.add(Integer.valueOf(type.getId()));
    }

    return allTypes;
  }


  public boolean getOnlyLive() {
    return mLiveOnly;
  }

  public void setOnlyLive(boolean pOnlyLive) {
    mLiveOnly = pOnlyLive;
  }


  public boolean getIncludeSubSections() {
    return mIncludeSubSections;
  }

  public void setIncludeSubSections(boolean pIncludeSubSections) {
    mIncludeSubSections = pIncludeSubSections;
  }

  public void setOrderBy(String pOrderBy) {
    mOrderBy = pOrderBy;
  }

  public String getOrderBy() {
    return mOrderBy;
  }


  public void setDescending(boolean pDescending) {
    mDescending = pDescending;
  }

  public boolean getDescending() {
    return mDescending;
  }

  public void setExpression(String pExpresseion) {
    mExpression = pExpresseion;
  }

  public String getExpression() {
    return mExpression;
  }

  public void setField(String pField) {
    mField = pField;
  }

  public String getField() {
    return mField;
  }

  /**
   * True when any section of the article, or with subsections enabled any of its ancestors, is
   * among the section ids. Section ids must have been set, because mResolvedSections is null
   * otherwise.
   */
  public boolean isCoveredBySectionRule(Article pArticle) {
    Section[] sections = pArticle.getSections(true);
    for (int i = 0; i < sections.length; i++) {
      Section section = sections[i];
      do {
        Integer id = new Integer(section.getId());
        if (mResolvedSections.contains(id)) {
          return true;
        }
        if (getIncludeSubSections()) {
          try {
            // Walks up one parent at a time. For example, with ids {4}, an article in section 12
            // whose parent is 4 matches on the second step, and a missing parent ends the walk for
            // that section.
            section = section.getParent();
          } catch (NoSuchObjectException nsob) {
            section = null;
          }
        } else {
          section = null;
        }
      } while (section != null);
    }
    return false;
  }

}
