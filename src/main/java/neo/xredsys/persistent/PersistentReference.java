/*
 * Persists a reference row in the Reference table. It maps the relation, article, reference and
 * code IDs and a priority to matching columns. relationIDBD is the only key, so each relation ID
 * identifies one row and several rows may share an article.
 */
package neo.xredsys.persistent;

import neo.xredsys.Reference;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

public class PersistentReference
	extends Reference
	implements FossilFactory
{
	public Fossil createFossil()
	{

		Fossil c = new Fossil();
		// create the columns

		c.addColumnProperty(new ColumnProperty(getClass(),"relationIDBD","Reference", "relationID"));
		c.addColumnProperty(new ColumnProperty(getClass(),"articleIDBD","Reference", "articleID"));
		c.addColumnProperty(new ColumnProperty(getClass(),"referenceIDBD","Reference", "referenceID"));
		c.addColumnProperty(new ColumnProperty(getClass(),"codeIDBD","Reference", "codeID"));
		c.addColumnProperty(new ColumnProperty(getClass(),"priority","Reference", "priority"));
		c.addKey("relationIDBD");		
		return c;
	}

}
