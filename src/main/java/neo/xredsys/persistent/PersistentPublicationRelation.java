/*
 * Maps a publication relation to the Refererer table, storing sourceIDBD in referenceID and
 * destIDBD in Pub_referenceID. Both are keys, so a row is identified by the source and destination
 * pair. Its parent and child accessors do not touch these columns, so they play no part in the
 * persisted state.
 */
package neo.xredsys.persistent;

import neo.xredsys.Publication;
import neo.xredsys.PublicationRelation;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

public class PersistentPublicationRelation
	extends PublicationRelation
	implements FossilFactory
{
	public void setParent(Publication publication)
	{
	}

	public void setChild(Publication publication)
	{
	}

	public Publication getParent()
	{
		return null;
	}

	public Publication getChild()
	{
		return null;
	}

	public Fossil createFossil()
	{
		Fossil c = new Fossil();
		c.addColumnProperty(new ColumnProperty(getClass(),"sourceIDBD","Refererer","referenceID"));
		c.addColumnProperty(new ColumnProperty(getClass(),"destIDBD","Refererer","Pub_referenceID"));
		c.addKey("sourceIDBD");		
		c.addKey("destIDBD");		
		return c;
	}
}
