/*
 * Editable copy of an AgreementInfo that writes through IOAPI's object updater and describes its
 * column mapping for the Fossil persistence layer. The copy constructor takes the source's field
 * values and keeps the source as its original, whose id follows every setId on the copy. create
 * and update assign a fresh random UUID before writing, changing the checksum, and release hands
 * the lock back to the lock manager. createFossil maps the BigDecimal id and type properties and
 * the string fields to AgreementInfo columns keyed by agreementIDBD, adding uuid only on schemas
 * after TWENTY_SIX.
 */
package neo.xredsys.api;

import java.math.BigDecimal;
import java.util.UUID;

import neo.dbaccess.DatabaseSchema;
import neo.nursery.GlobalBus;
import neo.xredsys.config.ServerConfig;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

public class AgreementInfoTransactionImpl
   extends AgreementInfoImpl
   implements AgreementInfoTransaction, FossilFactory
{
   /**
    * Looked up once at class load; createFossil reads the database schema from it.
    */
   private static final ServerConfig sServerConfig = (ServerConfig) GlobalBus
         .lookupSafe( "/ServerConfig" );

   /**
    * The object this copy was made from; null after the no-argument constructor.
    */
   private AgreementInfo ioObject;

   public AgreementInfoTransactionImpl() {
      super();
   }

   public AgreementInfoTransactionImpl( AgreementInfo agreement ) {
      super( agreement );
      // setObject casts, so an IOObject that is not an AgreementInfo throws ClassCastException.
      setObject( agreement );
   }

   public IOObject getObject() {
      return ioObject;
   }

   public void setObject( IOObject ioObject ) {
      this.ioObject = (AgreementInfo) ioObject;
   }

   public boolean create()
      throws IllegalOperationException, NoSuchObjectException, PersistentStoreException 
   {
      // The new record is written with a UUID made just now.
      setUUID( UUID.randomUUID().toString() );
      return IOAPI.getAPI().getObjectUpdater().createAgreementInfo( this );
   }

   public boolean delete()
      throws IllegalOperationException, NoSuchObjectException, PersistentStoreException
   {
      return IOAPI.getAPI().getObjectUpdater().deleteAgreementInfo( this );
   }

   public boolean update()
      throws IllegalOperationException, NoSuchObjectException, PersistentStoreException 
   {
      // Each update stores a new UUID, so getChecksum changes with every write.
      setUUID( UUID.randomUUID().toString() );
      return IOAPI.getAPI().getObjectUpdater().updateAgreementInfo( this );
   }

   public boolean release()
      throws IllegalArgumentException, IllegalOperationException 
   {
      // The lock manager requires this exact instance to be the active transaction for its key.
      return IOAPI.getAPI().getLockManager().release( this );
   }

   /**
    * BigDecimal accessors matching the agreementIDBD and agreementTypeBD property names given to
    * ColumnProperty.
    */
   public BigDecimal getAgreementIDBD() {
      return BigDecimal.valueOf( getId() );
   }

   /**
    * Public overrides of the protected setters in AgreementInfoImpl.
    */
   public void setAgreementIDBD( BigDecimal agreementIDBD ) {
      super.setAgreementIDBD( agreementIDBD );
   }

   public void setAgreementTypeBD( BigDecimal agreementTypeBD ) {
      super.setAgreementTypeBD( agreementTypeBD );
   }

   public void setAgreementInfo( String agreementInfo ) {
      super.setAgreementInfo( agreementInfo );
   }
   
   public void setDescription( String description ) {
      super.setDescription( description );
   }

   public void setAgreementType( int agreementType ) {
      super.setAgreementType( agreementType );
   }

   public BigDecimal getAgreementTypeBD() {
      return BigDecimal.valueOf( this.agreementType );
   }

   /**
    * An id set on this copy, e.g. 12, also becomes the original's id; the original must extend
    * IOObjectImpl for the cast.
    */
   @Override public void setId( int pId ) {
      super.setId( pId );
      if ( getObject() != null ) {
         // keep the id of the original IOObject in step
         ( (IOObjectImpl) getObject() ).setId( pId );
      }
   }

   @Override public void setOwnerPublicationId( int pPublicationId ) {
      super.setOwnerPublicationId( pPublicationId );
   }

   public Fossil createFossil() {
      Fossil c = new Fossil();
      c.addColumnProperty( new ColumnProperty( this.getClass(), "agreementIDBD", "AgreementInfo", "agreementID" ) );
      c.addColumnProperty( new ColumnProperty( this.getClass(), "agreementTypeBD", "AgreementInfo", "agreementType" ) );
      c.addColumnProperty( new ColumnProperty( this.getClass(), "agreementInfo", "AgreementInfo", "agreementInfo" ) );
      c.addColumnProperty( new ColumnProperty( this.getClass(), "description", "AgreementInfo", "description" ) );
      // Schemas up to TWENTY_SIX get no uuid column mapping, so the UUID is not mapped for them.
      if ( sServerConfig.getDatabaseSchema().after( DatabaseSchema.TWENTY_SIX ) ) {
         c.addColumnProperty( new ColumnProperty( this.getClass(), "UUID", "AgreementInfo", "uuid" ) );
      }

      // agreementIDBD is the key property, matching the agreementID column.
      c.addKey( "agreementIDBD" );

      return c;
   }

}
