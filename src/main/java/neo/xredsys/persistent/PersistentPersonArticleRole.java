/*
 * Maps a person-article role to the PersonArticleRole table for the Fossil persistence layer.
 */
package neo.xredsys.persistent;

import neo.xredsys.PersonArticleRole;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

/**
 * Class to represent the many-to-many relationship between persons and articles
 */
public class PersistentPersonArticleRole extends PersonArticleRole implements
		FossilFactory {

	/**
	 * The key combines person, article and role type, so one person can hold several role types on
	 * the same article. The person ID is stored in referenceID and the type in codeID.
	 */
	public Fossil createFossil() {
		Fossil c = new Fossil();
		c.addColumnProperty(new ColumnProperty(getClass(), "personIDBD",
				"PersonArticleRole", "referenceID"));
		c.addColumnProperty(new ColumnProperty(getClass(), "articleIDBD",
				"PersonArticleRole", "articleID"));
		c.addColumnProperty(new ColumnProperty(getClass(), "typeBD",
				"PersonArticleRole", "codeID"));
		c.addColumnProperty(new ColumnProperty(getClass(), "message",
				"PersonArticleRole", "message"));
		c.addKey("personIDBD");
		c.addKey("articleIDBD");
		c.addKey("typeBD");
		return c;
	}
}
