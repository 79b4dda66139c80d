package neo.xredsys.content.agreement;

public interface AgreementPartner {

  /**
   * Tells NEO the type of data expected by the
   * <code>AgreementPartner</code> from the incoming request.
   * 
   * @return An agreement configuration object using the configuration directives.
   */
  AgreementConfig getAgreementConfig();

  /**
   * The
   * <code>service()</code> method accepts the incoming information and
   * records its decision in the <code>AgreementResponse</code>. The method has
   * write access to both <code>AgreementRequest</code> and
   * <code>AgreementResponse</code> object.
   * 
   * @param pRequest AgreementRequest object to the agreement partner.
   * @param pAnswer AgreementResponse object of the agreement partner.
   */
  void service(AgreementRequest pRequest, AgreementResponse pAnswer);
}
