/*
 * Persistent record of one article placed in a pool, with a layout, a priority, a pool state, a
 * pin flag and an optional activation window. The IDs and the state are each held as a primitive
 * and a BigDecimal that the setters keep in step; the entry ID is a long. isLive checks the window
 * against the current clock and treats a missing bound as open.
 */
package neo.xredsys;

import java.math.BigDecimal;
import java.sql.Timestamp;

import neo.dbaccess.Persistent;

public class PoolEntry extends Persistent{
	private int poolID;
	private BigDecimal poolIDBD;
	private int articleID;
	private BigDecimal articleIDBD;
	private int articlePoolState;
	private BigDecimal articlePoolStateBD;
	private int priority;
	private int layoutID;
	private BigDecimal layoutIDBD;
	private Timestamp mActivateDate	= null;
	private Timestamp mExpireDate		= null;
	/**
	 * Fixed timestamps parsed once when the class loads. Timestamp is mutable, so calling setNanos
	 * or setTime on these shared instances would change them for every user.
	 */
	public static final Timestamp INVALID_ACTIVATEDATE	= Timestamp.valueOf("1841-01-01 00:00:00.0");
	public static final Timestamp INVALID_EXPIREDATE	= Timestamp.valueOf("2999-01-01 00:00:00.0");
  private long mPoolEntryID;
  private BigDecimal mPoolEntryIDBD;

  private boolean mPinned;

  public boolean isPinned() {
    return mPinned;
  }

  public void setPinned(boolean pPinned) {
    this.mPinned = pPinned;
  }

  public int getArticleID(){
	return articleID;
}
public BigDecimal getArticleIDBD(){
	return articleIDBD;
}
public void setArticleID(int articleID){
	this.articleID = articleID;
	articleIDBD = BigDecimal.valueOf(articleID);
}

/**
 * A null BigDecimal sets the article ID to 0; fractions are truncated.
 */
public void setArticleIDBD(BigDecimal articleIDBD){
	this.articleIDBD = articleIDBD;
	if (articleIDBD != null){
		this.articleID = articleIDBD.intValue();
	}else{
		this.articleID = 0;
	}
}
	/**
	 * Getter for property poolEntryID.
	 * @return Value of property poolEntryID.
	 */
	public long getPoolEntryID() {
	  return mPoolEntryID;
	}
	/**
	 * Getter for property poolEntryIDBD.
	 * @return Value of property poolEntryIDBD.
	 */
	public BigDecimal getPoolEntryIDBD() {
	  return mPoolEntryIDBD;
	}
	/**
	 * Setter for property poolEntryID.
	 * @param poolEntryID New value of property poolEntryID.
	 */
	public void setPoolEntryID(long poolEntryID) {
	  mPoolEntryID = poolEntryID;
	  mPoolEntryIDBD = BigDecimal.valueOf(poolEntryID);
	}
	/**
	 * Setter for property poolEntryIDBD.
	 * @param poolEntryIDBD New value of property poolEntryIDBD.
	 */
	public void setPoolEntryIDBD(BigDecimal poolEntryIDBD) {
	  mPoolEntryIDBD = poolEntryIDBD;
	  if (poolEntryIDBD != null){
	    this.mPoolEntryID = poolEntryIDBD.longValue();
	  }else{
	    this.mPoolEntryID = 0;
	  }
	}
  public Timestamp getActivateDate()
  {
    return mActivateDate;
  }
  /**
   * Keeps the caller's Timestamp and zeroes its nanoseconds in place, so the caller's object
   * changes too; null clears the lower bound.
   */
  public void setActivateDate(Timestamp pDate)
  {
    this.mActivateDate = pDate;
    if (mActivateDate != null)
      mActivateDate.setNanos(0);
  }
  public Timestamp getExpireDate()
  {
    return mExpireDate;
  }
  /**
   * Same in-place nanosecond reset as for the activate date; null removes the upper bound.
   */
  public void setExpireDate(Timestamp pDate)
  {
    this.mExpireDate = pDate;
    if (mExpireDate != null)
      mExpireDate.setNanos(0);
  }

  /**
   * Comparisons are strict, so an activate or expire date equal to now is not live. With activate
   * 10:00 and expire 12:00, 11:00 gives true and 12:00 gives false. With no dates set, the entry
   * is always live.
   */
  public boolean isLive()
  {
    if (mExpireDate == null && mActivateDate == null)
      return true;
    Timestamp now = new Timestamp(System.currentTimeMillis());
    if (mActivateDate == null && now.before(mExpireDate))
      return true;
    if (mExpireDate == null && now.after(mActivateDate))
      return true;
    if (mActivateDate != null && mExpireDate != null && now.after(mActivateDate) && now.before(mExpireDate))
      return true;
    return false;
  }

public int getLayoutID(){
	return layoutID;
}
public BigDecimal getLayoutIDBD(){
	return layoutIDBD;
}
public void setLayoutID(int layoutID){
	this.layoutID = layoutID;
	layoutIDBD = BigDecimal.valueOf(layoutID);
}
public void setLayoutIDBD(BigDecimal layoutIDBD){
	this.layoutIDBD = layoutIDBD;
	if (layoutIDBD != null){
		this.layoutID = layoutIDBD.intValue();
	}else{
		this.layoutID = 0;
	}
}

public void setPoolID(int poolID){
	this.poolID = poolID;
	poolIDBD = BigDecimal.valueOf(poolID);
}

public void setPoolIDBD(BigDecimal poolIDBD){
	this.poolIDBD = poolIDBD;
	if (poolIDBD != null){
		this.poolID = poolIDBD.intValue();
	}else{
		this.poolID = 0;
	}
}

public int getPoolID(){
	return poolID;
}

public BigDecimal getPoolIDBD(){
	return poolIDBD;
}

public void setArticlePoolState(int state){
	this.articlePoolState = state;
	articlePoolStateBD = BigDecimal.valueOf(articlePoolState);
}

/**
 * A null state becomes 0 while getArticlePoolStateBD still returns null.
 */
public void setArticlePoolStateBD(BigDecimal articlePoolStateBD){
	this.articlePoolStateBD = articlePoolStateBD;
	if (articlePoolStateBD != null){
		this.articlePoolState = articlePoolStateBD.intValue();
	}else{
		this.articlePoolState = 0;
	}
}

public int getArticlePoolState(){
	return articlePoolState;
}

public BigDecimal getArticlePoolStateBD(){
	return articlePoolStateBD;
}

/**
 * Priority has no BigDecimal twin and is stored as given, with no range check.
 */
public void setPriority(int priority){
this.priority = priority;
}

public int getPriority(){
	return priority;
}
}
