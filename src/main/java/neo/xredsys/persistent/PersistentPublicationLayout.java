/*
 * Maps the link between a publication and a layout to the PublicationLayout table. layoutIDBD is
 * stored in layoutID and publicationIDBD in referenceID, and the two together form the key, so one
 * publication can link many layouts.
 */
package neo.xredsys.persistent;

import neo.xredsys.PublicationLayout;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

public class PersistentPublicationLayout
	extends PublicationLayout
	implements FossilFactory
{

	public Fossil createFossil()
	{
		Fossil c = new Fossil();
        
        c.addColumnProperty(new ColumnProperty(getClass(),"layoutIDBD","PublicationLayout","layoutID"));
        c.addColumnProperty(new ColumnProperty(getClass(),"publicationIDBD","PublicationLayout","referenceID"));
		c.addKey("publicationIDBD");
        c.addKey("layoutIDBD");
		return c;
	}
}
