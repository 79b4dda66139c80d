/*
 * Writable view of an agreement, adding setters to the transaction contract.
 */
package neo.xredsys.api;

public interface AgreementInfoTransaction 
   extends AgreementInfo, IOTransaction
{
  public void setAgreementType( int agreementType );
  public void setAgreementInfo( String agreementInfo );
  public void setDescription( String description );

}
