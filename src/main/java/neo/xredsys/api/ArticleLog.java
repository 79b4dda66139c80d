/*
 * Wraps a neo.xredsys.ArticleLog entry for one article: the constructor copies the creation date,
 * description, person, code and log IDs from it and takes the article ID as a separate argument,
 * while the user name is filled in later through setUserName. toString then turns these values
 * into a few lines of readable text.
 */
package neo.xredsys.api;

import java.io.Serializable;
import java.sql.Timestamp;

public class ArticleLog implements
		Serializable {

	private int articleId = -1;
	private Timestamp creationDate;
	private String description;
	/**
	 * The empty default makes toString print "by user: " with nothing after it, not "null", until
	 * setUserName is called.
	 */
	private String userName = "";
	private int personId;
	private String formatCreationDate;
	private int codeId;
	private int mId;

	public ArticleLog (neo.xredsys.ArticleLog articleLog, int articleId) {
		this.articleId = articleId;
		// A new Timestamp is built from the source date's millisecond value, so this object holds
		// its own Timestamp. A null creation date in the source throws NullPointerException here.
		this.creationDate = new Timestamp (articleLog.getCreationDate ().getTime ());
		this.description = articleLog.getDescription ();
		this.personId = articleLog.getPersonID ();
		this.codeId = articleLog.getCodeID ();
		this.mId = articleLog.getArticleLogID ();
	}

	public int getId () {
		return mId;
	}

	public int getCodeId () {
		return codeId;
	}

	public Timestamp getCreationDate () {
		return creationDate;
	}

	public String getDescription () {
		return description;
	}

	public int getPersonId () {
		return personId;
	}

	public void setFormatCreationDate (String newFormatCreationDate) {
		formatCreationDate = newFormatCreationDate;
	}

	public void setDescription (String newDescription) {
		description = newDescription;
	}

	public String getUserName () {
		return this.userName;
	}

	public void setUserName (String userName) {
		this.userName = userName;
	}

	@Override
	public String toString () {
		StringBuffer log = new StringBuffer ("");
		log.append (
				"Article with id "
						+ this.articleId + " has been modified "
						+ this.creationDate);
		log.append (
        " by user: " + this.userName
            + ". ").append ("\n");
		log.append (
        "Article has state "
            + this.codeId + ". ").append ("\n");
		// The description line is added only for non-null, non-empty text. With "" the output
		// stops after the state line, giving two lines.
		if (this.description != null
				&& !this.description.equals (""))
			log.append (
					"Description: "
							+ this.description).append (
					"\n");
		return log.toString ();
	}
}
