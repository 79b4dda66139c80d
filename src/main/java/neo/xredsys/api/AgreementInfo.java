/*
 * Read view of an agreement: type, info text and description.
 */
package neo.xredsys.api;

public interface AgreementInfo extends IOObject {

   public int getAgreementType();
   public String getAgreementInfo();
   public String getDescription();

}
