/*
 * Maps a link between a section and a layout onto the SectionLayout table. createFossil pairs
 * layoutIDBD and sectionIDBD with their columns and marks both as key, so a row is identified by
 * the pair of IDs rather than by either one alone.
 */
package neo.xredsys.persistent;

import neo.xredsys.SectionLayout;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

public class PersistentSectionLayout extends SectionLayout implements
		FossilFactory {
	
	public PersistentSectionLayout() {
	}

	public Fossil createFossil() {
		Fossil fossil = new Fossil();
		
		// SectionLayout (sectionID, layoutID)
		fossil.addColumnProperty ( new ColumnProperty( 
				this.getClass(), "layoutIDBD", "SectionLayout", "layoutID" ) );
		fossil.addColumnProperty ( new ColumnProperty( 
				this.getClass(), "sectionIDBD", "SectionLayout", "sectionID" ) );
		fossil.addKey( "sectionIDBD" );
		fossil.addKey( "layoutIDBD" );		
		
		return fossil;
	}
}
