/*
 * Checks a request's user name and credentials against user:password entries in the request's
 * agreement text, whose first token is the realm. The constructor turns on authentication in the
 * configuration that getAgreementConfig returns. service grants access by returning without
 * touching the response, and denies it by setting the basic-authentication realm there.
 */
package neo.xredsys.content.agreement;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import neo.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * Minimal AgreementPartner implementation providing basic password
 * authentication.
 * 
 * The agreement text holds the realm followed by space separated
 * <code>user:password</code> entries.
 */
public class BasicPasswordAgreement implements AgreementPartner {

  Logger LOGGER = Logger.getLogger(BasicPasswordAgreement.class);

  AgreementConfig config = new AgreementConfig();

  public BasicPasswordAgreement() {
    config.setAuthentication(true);
  }

  @Override
  public AgreementConfig getAgreementConfig() {
    LOGGER.debug("Requesting agreement configuration");
    return config;
  }

  @Override
  public void service(AgreementRequest request, AgreementResponse answer) {

    int i = 1;
    String realm;
    String[] configdata;

    LOGGER.debug("Checking incoming request for valid password");

    LOGGER.debug("Config data received");

    configdata = StringUtil.split(" ", request.getAgreementText());

    if (configdata.length < 2)
      LOGGER.warn("Configuration data did not include 'realm' information. Using 'unknown' as realm");

    // The realm is the first token; for example "Members alice:secret bob:" gives realm "Members"
    // and two entries.
    realm = configdata[0];

    // Without a user name no entry can match, so the realm is set at once.
    if (StringUtil.isEmpty(request.getUserName())) {
      LOGGER.warn("User Name was not specified by the request");
      answer.setBasicAuthenticationRealm(realm);
      return;
    }

    for (i = 1; i < configdata.length; ++i) {
      // Entries with no colon, or starting with one, are skipped; the name ends at the first colon
      // and the password is the rest, so "carol:a:b" gives password "a:b".
      if (configdata[i].indexOf(":") > 0) {
        String username = configdata[i].substring(0, configdata[i].indexOf(":"));
        String password = configdata[i].substring(configdata[i].indexOf(":") + 1);

        if (username.equals(request.getUserName())) {
          // An entry like "bob:" admits that user whatever the credentials.
          if (StringUtil.isEmpty(password)) {
            LOGGER.debug("Granted access to resource using empty password");
            return;
          } else if (passwordMatches(password, request.getCredentials())) {
            LOGGER.debug("Granted access to resource after verifying password");
            return;
          }
        }
      }
    }
    LOGGER.debug("Denying access to resource, because no passwords matched.'");
    answer.setBasicAuthenticationRealm(realm);
  }

  private static boolean passwordMatches(String expected, String given) {
    if (given == null)
      return false;
    // A null credential never matches; otherwise both strings are compared as UTF-8 bytes.
    return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
        given.getBytes(StandardCharsets.UTF_8));
  }
}
