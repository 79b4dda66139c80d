/*
 * Persists a publisher through the Publisher table, mapping its ID, name and information
 * properties to columns of the same names. publisherIDBD is the only key, and addPublication
 * changes no mapped property.
 */
package neo.xredsys.persistent;

import neo.xredsys.Publication;
import neo.xredsys.Publisher;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

public class PersistentPublisher
	extends Publisher
	implements FossilFactory
{
	public void addPublication(Publication p)
	{
	}

	public Fossil createFossil()
	{

		Fossil c = new Fossil();
		
		c.addColumnProperty(new ColumnProperty(getClass(),"publisherIDBD","Publisher","publisherID"));
		c.addColumnProperty(new ColumnProperty(getClass(),"name","Publisher", "name"));
		c.addColumnProperty(new ColumnProperty(getClass(),"information","Publisher", "information"));
		c.addKey("publisherIDBD");
		return c;
	}
}
