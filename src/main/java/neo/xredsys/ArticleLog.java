/*
 * Declares a persistent log entry for an article. It stores state and description strings, and
 * leaves the creation date, person, IDs and date formatting to subclasses. The two string fields
 * are package-private, so classes in neo.xredsys can set them directly.
 */
package neo.xredsys;

import java.sql.Timestamp;

import neo.dbaccess.Persistent;

public abstract class ArticleLog extends Persistent {
    
    String            state;
    String       description;

    public abstract Timestamp getCreationDate();

    public abstract neo.xredsys.api.Person getPerson();

    public abstract int getPersonID();

    public abstract int getCodeID();

    public abstract void setPerson(neo.xredsys.api.Person person);

    public abstract void setFormatCreationDate(String formattedDate);
    
    public String getDescription() { return description; }

    public String getState() { return state; }

    public void setDescription(String description) { this.description = description; }

    public void setState(String state) { this.state = state; }

    public abstract int getArticleLogID();

}
