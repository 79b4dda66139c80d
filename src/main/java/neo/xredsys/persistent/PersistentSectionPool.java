/*
 * Maps a link between a section and a pool onto the SectionPool table. createFossil pairs
 * sectionIDBD and poolIDBD with their columns and keys on both, so only the combination of section
 * and pool identifies a row.
 */
package neo.xredsys.persistent;

import neo.xredsys.SectionPool;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

public class PersistentSectionPool extends SectionPool implements FossilFactory {
	
	public PersistentSectionPool() {
	}

	public Fossil createFossil() {
		Fossil fossil = new Fossil();
		
		// SectionPool (sectionID, poolID)
		fossil.addColumnProperty ( new ColumnProperty( 
				this.getClass(), "sectionIDBD", "SectionPool", "sectionID" ) );
		fossil.addColumnProperty ( new ColumnProperty( 
				this.getClass(), "poolIDBD", "SectionPool", "poolID" ) );
		fossil.addKey( "sectionIDBD" );
		fossil.addKey( "poolIDBD" );
		
		return fossil;
	}
}
