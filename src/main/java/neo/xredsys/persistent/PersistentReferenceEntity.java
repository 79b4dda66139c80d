/*
 * Maps a reference entity onto the ReferenceEntity table for the fossil service. createFossil
 * builds a new Fossil on each call, pairing thirteen properties of the runtime class with columns.
 * It adds a fourteenth pair for uuid only when the constructor flag is set, and it names
 * referenceIDBD as the key. Several property names differ from their columns, for example
 * lastModified goes to lastChanged and entityTypeBD goes to codeID.
 */
package neo.xredsys.persistent;

import neo.xredsys.ReferenceEntity;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

public class PersistentReferenceEntity extends ReferenceEntity implements
		FossilFactory {
	
	/**
	 * The flag is fixed at construction, so every fossil built by one instance has the same column
	 * set.
	 */
	private final boolean mDoWeHaveTheUuidColumn;
	
	
	public PersistentReferenceEntity() {
		// Defaults to mapping the uuid column; pass false where that column is not available.
		this( true );
	}
	
	
	
	/**
	 * @param aDoWeHaveTheUuidColumn whether the uuid column is mapped
	 */
	public PersistentReferenceEntity( boolean aDoWeHaveTheUuidColumn ) {
		super();
		mDoWeHaveTheUuidColumn = aDoWeHaveTheUuidColumn;
	}



	@Override
	public Fossil createFossil() {
		// this.getClass() passes the runtime class, so a subclass instance is recorded as its own
		// class in each column property.
		Fossil fossil = new Fossil();
		
		fossil.addColumnProperty( new ColumnProperty( 
				this.getClass(), "referenceIDBD", "ReferenceEntity", "referenceID" ) );
		fossil.addColumnProperty( new ColumnProperty( 
				this.getClass(), "publicationIDBD", "ReferenceEntity", "publicationID" ) );
		fossil.addColumnProperty( new ColumnProperty( 
				this.getClass(), "entityTypeBD", "ReferenceEntity", "codeID" ) );
		fossil.addColumnProperty( new ColumnProperty( 
				this.getClass(), "entityStateBD", "ReferenceEntity", "state_codeID" ) );
		fossil.addColumnProperty( new ColumnProperty( 
				this.getClass(), "genericName", "ReferenceEntity", "genericName" ) );
		fossil.addColumnProperty( new ColumnProperty( 
				this.getClass(), "url", "ReferenceEntity", "URL" ) );
		fossil.addColumnProperty( new ColumnProperty( 
				this.getClass(), "stateChange", "ReferenceEntity", "stateChange" ) );
		fossil.addColumnProperty( new ColumnProperty( 
				this.getClass(), "sourceName", "ReferenceEntity", "source" ) );
		fossil.addColumnProperty( new ColumnProperty( 
				this.getClass(), "sourceID", "ReferenceEntity", "sourceID" ) );
		fossil.addColumnProperty( new ColumnProperty( 
				this.getClass(), "creationDate", "ReferenceEntity", "creationDate" ) );
		fossil.addColumnProperty( new ColumnProperty( 
				this.getClass(), "firstPublished", "ReferenceEntity", "firstPublished" ) );
		fossil.addColumnProperty( new ColumnProperty( 
				this.getClass(), "lastModified", "ReferenceEntity", "lastChanged" ) );
		fossil.addColumnProperty( new ColumnProperty( 
				this.getClass(), "publishDate", "ReferenceEntity", "publishDate" ) );
		
		// The uuid column is only mapped when it is available
		if( mDoWeHaveTheUuidColumn ) {
			fossil.addColumnProperty( new ColumnProperty( 
					this.getClass(), "UUID", "ReferenceEntity", "uuid" ) );
		}
		
		// Only referenceIDBD is marked as key; uuid, when mapped, is an ordinary column.
		fossil.addKey( "referenceIDBD" );
		
		return fossil;
	}
}
