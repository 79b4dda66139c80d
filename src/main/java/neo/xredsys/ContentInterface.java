/*
 * Contract for content items: get/set pairs for state-change time, content type, current state,
 * title, and the article, content and language IDs.
 */
package neo.xredsys;

import java.sql.Timestamp;

public interface ContentInterface{
 public void setStateChange(Timestamp date);
 public Timestamp getStateChange();
 
 public int getContentType();
 public int getCurrentState();
 public void setContentType(int type);
 public void setCurrentState(int state);
 
 public void setTitle(String title); 
 public String getTitle(); 
 
 public void setArticleID(int articleID);
 public int getArticleID();
 
 public void setContentID(int articleID);
 public int getContentID();

 public void setLangID(int langID);
 public int getLangID();
}
