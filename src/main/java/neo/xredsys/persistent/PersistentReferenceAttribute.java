/*
 * Stores attributes of a relation in the ReferenceAttribute table. The key and value properties
 * are kept in the aKey and aValue columns. attributeIDBD is the only key, so one relation ID can
 * carry any number of attribute rows.
 */
package neo.xredsys.persistent;

import neo.xredsys.ReferenceAttribute;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

public class PersistentReferenceAttribute
	extends ReferenceAttribute
	implements FossilFactory
{
	public Fossil createFossil()
	{

		Fossil c = new Fossil();
		// create the columns

		c.addColumnProperty(new ColumnProperty(getClass(),"attributeIDBD","ReferenceAttribute", "attributeID"));
		c.addColumnProperty(new ColumnProperty(getClass(),"relationIDBD","ReferenceAttribute", "relationID"));
		c.addColumnProperty(new ColumnProperty(getClass(),"key","ReferenceAttribute", "aKey"));
		c.addColumnProperty(new ColumnProperty(getClass(),"value","ReferenceAttribute", "aValue"));		
		c.addKey("attributeIDBD");		
		return c;
	}
}
