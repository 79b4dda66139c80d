/*
 * Maps a link between two sections onto the Sec_Ref table. createFossil stores sourceIDBD in
 * sectionID and destIDBD in Sec_sectionID and keys on both, so the direction of the link depends
 * on which property holds which section ID.
 */
package neo.xredsys.persistent;

import neo.xredsys.SectionRelation;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

public class PersistentSectionRelation extends SectionRelation implements
		FossilFactory {
	
	public PersistentSectionRelation() {
	}

	public Fossil createFossil() {
		Fossil fossil = new Fossil();
		
		// Sec_Ref (sectionID, Sec_sectionID)
		fossil.addColumnProperty ( new ColumnProperty( 
				this.getClass(), "sourceIDBD", "Sec_Ref", "sectionID" ) );
		fossil.addColumnProperty ( new ColumnProperty( 
				this.getClass(), "destIDBD", "Sec_Ref", "Sec_sectionID" ) );
		fossil.addKey( "sourceIDBD" );
		fossil.addKey( "destIDBD" );
		
		return fossil;
	}
}
