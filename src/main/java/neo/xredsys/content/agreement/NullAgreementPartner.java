package neo.xredsys.content.agreement;

import org.apache.log4j.Logger;

/**
 * Implementation does nothing, but is always agreed with.
 */
public class NullAgreementPartner implements AgreementPartner {

  Logger LOGGER = Logger.getLogger(NullAgreementPartner.class);

  AgreementConfig nothing = new AgreementConfig();

  /**
   * Log information that configuration requested, but always return an empty
   * configuration
   */
  @Override
  public AgreementConfig getAgreementConfig() {
    LOGGER.debug("Requesting empty agreement configuration");
    return nothing;
  }

  /**
   * Only log information, leaving the response untouched
   */
  @Override
  public void service(AgreementRequest request, AgreementResponse response) {
    LOGGER.debug("Checking incoming request");
  }
}
