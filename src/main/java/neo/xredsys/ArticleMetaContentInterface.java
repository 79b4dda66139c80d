/*
 * Declares the int-and-Timestamp view of article metadata that ArticleMetaContent implements. It
 * has paired getters and setters for the ID, dates, printed flag, priority, state, type, layout,
 * source and UUID. It exposes only the int forms, so callers through this interface never see the
 * BigDecimal twins or the section, layout and relation lookups.
 */
package neo.xredsys;

import java.sql.Timestamp;

public interface ArticleMetaContentInterface {
  public int getArticleID();

  public void setArticleID(int id);

  public void setPublishDate(Timestamp data);

  public Timestamp getPublishDate();

  public void setPrinted(boolean flag);

  public boolean getPrinted();

  public void setPriority(int v);

  public int getPriority();

  public void setStateChange(Timestamp v);

  public Timestamp getStateChange();

  public int getArticleState();

  public void setArticleState(int val);

  public int getArticleType();

  public void setArticleType(int type);

  public void setActivateDate(Timestamp date);

  public Timestamp getActivateDate();

  public void setExpireDate(Timestamp date);

  public Timestamp getExpireDate();

  public void setCreationDate(Timestamp date);

  public void setLastModified(Timestamp date);

  public void setFirstPublished(Timestamp date);

  public Timestamp getCreationDate();

  public Timestamp getLastModified();

  public Timestamp getFirstPublished();

  public int getLayoutID();

  public void setLayoutID(int layoutID);

  public String getSource();

  public void setSource(String v);

  public String getSourceID();

  public void setSourceID(String v);

	public String getUUID();

  public void setUUID(String uuid);
}
