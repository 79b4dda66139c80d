/*
 * Base for persisted article metadata. It stores identifiers, dates, state, type, priority,
 * source, layout and UUID, and leaves section, layout and relation lookups, which may throw
 * SQLException, to subclasses. Layout ID, article ID, state and type each keep an int and a
 * BigDecimal twin. The int setter fills both, and the BigDecimal setter fills both, with 0 as the
 * int when given null. Date fields are plain references with no checks.
 */
package neo.xredsys;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import neo.dbaccess.Persistent;
import neo.dbaccess.Transaction;


abstract public class ArticleMetaContent extends Persistent
    implements ArticleMetaContentInterface {
  /**
   * Named priority codes, but priority is a plain int, so setPriority accepts any value.
   */
  public static final int PRIORITY_NULL = 0;
  public static final int PRIORITY_HOMESECTION = 1;
  public static final int PRIORITY_LOCALHOMESECTION = 2;

  /**
   * Starts at -1 with typeBD matching, so a type that was never set reads -1 in both forms, while
   * setArticleTypeBD(null) gives 0 instead.
   */
  protected int  type=-1;
  protected BigDecimal typeBD=BigDecimal.valueOf(-1);
  protected Timestamp stateChange;
  protected boolean isPrinted=false;

  protected Timestamp publishDate;

  protected Timestamp activateDate;
  protected Timestamp expireDate;
  protected Timestamp creationDate;
  protected Timestamp lastModified;
  protected Timestamp firstPublished;
  protected int articleState;
  protected BigDecimal articleStateBD;
  protected int priority=0;

  protected int articleID;
  protected BigDecimal articleIDBD;

  protected String sourceID;
  protected String source;

  protected int layoutID;
  protected BigDecimal layoutIDBD;

  private String mUUID;
  
  public abstract void setHomeSection(int homeSectionID) throws SQLException;

  public abstract void setHomeSection(Transaction transaction,int homeSectionID) throws SQLException;

  public abstract void removeHomeSection(int homeSectionID) throws SQLException;

  public abstract boolean inPool(int sectionID) throws SQLException;
  public abstract Layout getLayout() throws SQLException;

  public abstract Section[] getSections() throws SQLException;

   public abstract Section[] getSections(int type) throws SQLException;

  /**
   * Unlike addSection(int), these overloads return a List built by the subclass and take the
   * caller's Transaction.
   */
  public abstract List addSection(Transaction transaction, int sectionID)
      throws SQLException;
  public abstract List addSection(Transaction transaction, int sectionID,int priority)
      throws SQLException;

  public abstract void addSection(int sectionID)
      throws SQLException;

  public abstract ArticleRelation[] getArticleRelations() throws SQLException;

  /**
   * Final but not static, so each instance carries its own copy and they must be read through an
   * object, e.g. article.PUBLISHED.
   */
  public final int CREATED = 1;
  public final int PUBLISHED = 3;


  public void setLayoutID(int layoutID) { this.layoutID=layoutID; layoutIDBD = BigDecimal.valueOf(layoutID);}

  /**
   * A null keeps layoutIDBD null but sets layoutID to 0, so getLayoutID cannot tell an unset
   * layout from layout 0.
   */
  public void setLayoutIDBD(BigDecimal layoutIDBD) {
    this.layoutIDBD=layoutIDBD;
    if (layoutIDBD != null)
      layoutID = layoutIDBD.intValue();
    else
      layoutID = 0;
  }

  public int getLayoutID() { return layoutID; }

  public BigDecimal getLayoutIDBD() {  return layoutIDBD; }



  public int getArticleID() { return articleID; }

  public BigDecimal getArticleIDBD() { return articleIDBD; }

  public String getSource() { return source; }

  public void setSource(String v) { this.source=v; }

  public String getSourceID() { return sourceID; }

  public void setSourceID(String v) { this.sourceID=v; }

  public void setArticleID(int articleID) { this.articleID=articleID; articleIDBD=BigDecimal.valueOf(articleID);}

  /**
   * intValue truncates any fraction and keeps only the low 32 bits, so a BigDecimal of 2147483648
   * comes back as -2147483648.
   */
  public void setArticleIDBD(BigDecimal articleIDBD) {
    this.articleIDBD=articleIDBD;
    if (articleIDBD != null)
      articleID = articleIDBD.intValue();
    else
      articleID = 0;
  }

  public void setPublishDate(Timestamp data) { this.publishDate=data; }

  public Timestamp getPublishDate() { return publishDate; }

  public void setActivateDate(Timestamp date) { this.activateDate=date; }

  public Timestamp getActivateDate() { return activateDate; }


  public void setExpireDate(Timestamp date) { this.expireDate=date; }

  public void setCreationDate(Timestamp date) { this.creationDate=date; }

  public void setFirstPublished(Timestamp date) { this.firstPublished=date; }

  public void setLastModified(Timestamp date) { this.lastModified=date; }

  public Timestamp getExpireDate() { return expireDate; }

  public Timestamp getCreationDate() { return this.creationDate; }

  public Timestamp getLastModified() { return this.lastModified; }

  public Timestamp getFirstPublished() { return this.firstPublished; }


  /**
   * The matching getter is getPrinted, not isPrinted.
   */
  public void setPrinted(boolean flag) { this.isPrinted=flag; }

  public boolean getPrinted() { return isPrinted; }


  public void setPriority(int v) { priority=v; }

  public int getPriority() { return priority; }

  public void setStateChange(Timestamp v) { stateChange=v; }

  public Timestamp getStateChange() { return stateChange; }

  /**
   * The type accessors are named ArticleType, but they read the fields type and typeBD.
   */
  public int getArticleType() { return type; }
  public BigDecimal getArticleTypeBD() { return typeBD; }
  public int getArticleState() { return articleState; }
  public BigDecimal getArticleStateBD() { return articleStateBD; }

  /**
   * Same pairing as the ID setters: the int setter always leaves a non-null BigDecimal.
   */
  public void setArticleState(int val) { articleState=val; articleStateBD=BigDecimal.valueOf(val);}
  public void setArticleStateBD(BigDecimal val) {
    articleStateBD=val;
    if (val != null)
      articleState = val.intValue();
    else
      articleState = 0;
  }

  public void setArticleType(int val) { this.type=val; typeBD=BigDecimal.valueOf(val); }
  public void setArticleTypeBD(BigDecimal val) {
    typeBD=val;
    if (val != null)
      this.type = val.intValue();
    else
      this.type = 0;
  }


	/**
	 * A plain string with no BigDecimal twin, unlike the numeric fields.
	 */
	public String getUUID() { return mUUID; }

	public void setUUID(String pUUID) { mUUID = pUUID;}
}
