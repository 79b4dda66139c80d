/*
 * Holds one agreement record (type, info text, description and UUID) as an IOObject, with loading
 * and staleness checks delegated to AgreementManager. refresh fetches a fresh instance by id and
 * copies its fields, isStillValid asks AgreementManager to validate this object's UUID, and
 * getChecksum returns that same UUID. Edits go through the transaction object from
 * getTransactionObjectImpl, whose setters are public where these are protected. SQLException from
 * AgreementManager surfaces as the unchecked PersistentStoreException.
 */
package neo.xredsys.api;

import java.math.BigDecimal;
import java.sql.SQLException;

import neo.xredsys.content.AgreementManager;

public class AgreementInfoImpl
      extends IOObjectImpl
      implements AgreementInfo {


   /**
    * Stays -1 until a copy, refresh or setter supplies a type.
    */
   protected int agreementType = -1;
   protected String agreementInfo;
   protected String description;
   private String mUUID;

   public AgreementInfoImpl() {

   }

   public AgreementInfoImpl(int pId) {
      super( pId );
   }

   /**
    * The cast means an AgreementInfo that is not an AgreementInfoImpl throws ClassCastException.
    */
   public AgreementInfoImpl(AgreementInfo agreement) {
      super( agreement );
      copyFrom( ( AgreementInfoImpl ) agreement );
   }

   public String getUUID() {
      return mUUID;
   }

   public void setUUID( String pUUID ) {
      mUUID = pUUID;
   }


   public int getAgreementType() {
      return agreementType;
   }

   public String getAgreementInfo() {
      return agreementInfo;
   }

   public String getDescription() {
      return description;
   }

   /**
    * Reloads the fields by id. SQLException surfaces as the unchecked PersistentStoreException.
    */
   public void refresh() {
      try {
         AgreementManager am = AgreementManager.getAgreementManager();
         // Looks up by this object's own id; the returned instance must be an AgreementInfoImpl
         // for the cast to succeed.
         AgreementInfoImpl source = (AgreementInfoImpl) am.getAgreementInfo( getId() );
         copyFrom( source );
      } catch ( SQLException se ) {
         throw new PersistentStoreException( se );
      }
   }

   /**
    * Copies the three fields plus the UUID, so the copy checks and checksums like the source; the
    * id is not copied here.
    */
   void copyFrom( AgreementInfoImpl pSource ) {
      setAgreementInfo( pSource.getAgreementInfo() );
      setAgreementType( pSource.getAgreementType() );
      setDescription( pSource.getDescription() );
      setUUID( pSource.getUUID() );
   }

   public IOTransaction getTransactionObjectImpl() {
      return new AgreementInfoTransactionImpl( this );
   }

    /**
     * Test if this AgreementInfo object is still valid or not.
     * <p>
     * An AgreementInfo object is invalidated if its corresponding
     * database entry is updated (and the UUID is updated). 
     * </p>
     * @return true if this Agreement object is still valid, otherwise false
     */
   public boolean isStillValid() {
      try {
         // Whether the UUID still counts as current is decided entirely by AgreementManager.
         return AgreementManager.getAgreementManager().validateUUID( this );
      } catch ( SQLException e ) {
            throw new PersistentStoreException( e );
      }


   }

   protected void setAgreementIDBD( BigDecimal agreementIDBD ) {
      // intValue drops any fraction and keeps only the low 32 bits of larger values.
      setId( agreementIDBD.intValue() );
   }

   protected void setAgreementTypeBD( BigDecimal agreementTypeBD ) {
      agreementType = agreementTypeBD.intValue();
   }

   protected void setAgreementInfo( String agreementInfo ) {
      this.agreementInfo = agreementInfo;
   }

   protected void setDescription( String description ) {
      this.description = description;
   }

   protected void setAgreementType( int agreementType ) {
      this.agreementType = agreementType;
   }

   /**
    * The checksum is the UUID, which the transaction object replaces on every create and update.
    */
   public String getChecksum() {
      return getUUID();
   }

   /**
    * Spans three lines, e.g. id 5 and type 2 give "Agreement with id: 5 has level: 2." then the
    * Info and Description lines.
    */
   @Override public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append( "Agreement with id: " + getId() );
      sb.append( " has level: " + getAgreementType() + ".\n" );
      sb.append( "Info: " + getAgreementInfo() + ".\n" );
      sb.append( "Description: " + getDescription() );
      return sb.toString();
   }

}
