/*
 * Checks at startup that the running JVM's security setup matches what this package expects, and
 * throws SecurityException when it does not. On a 1.3 runtime the installed Policy must be
 * JNDIPolicy13, and the JRE's lib/security/java.security file must set combiner.provider to
 * SubjectDomainCombiner. On 1.4 only the policy class, JNDIPolicy14, is checked, and any other
 * version passes with no checks.
 */
package neo.xredsys.auth;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Policy;
import java.util.Properties;

public class SanityCheck {

  public static void sanityCheck() throws SecurityException ,IOException {

    // Check capabilities for used JVM.
    String version = System.getProperty("java.version");
      System.getProperty("java.vendor");
      String javaHome = System.getProperty("java.home");
    Policy policy = Policy.getPolicy();

    String sep = File.separator;

    if (version.startsWith("1.3")) {
        // Compares the exact runtime class name, so a subclass of the expected policy still fails.
        if (!"neo.xredsys.auth.JNDIPolicy13".equals(policy.getClass().getName())) {
        throw new SecurityException(
            "Security not configured for jdk1.3, please check " +
        "/neo/auth/PolicyBootstrap: " + policy.getClass().getName());
      }

      // Check security java.security file in $JAVA_HOME/lib.
      String securityFilename = javaHome + sep
        + "lib" + sep + "security" + sep + "java.security";

      File security = new File(securityFilename);
      // canRead is false for a missing file too, so absence is reported as unreadable.
      if (!security.canRead()) {
        throw new SecurityException("Cant read file " + securityFilename);
      }

      InputStream in = new FileInputStream(security);
      Properties prop = new Properties();

      // The finally closes the stream even when load fails; that IOException then reaches the
      // caller.
      try {
        prop.load(in);
      } finally {
        in.close();
      }

      String combiner = prop.getProperty("combiner.provider");

      // Calling equals on the constant makes a missing property (null) count as a mismatch.
      if (!"neo.xredsys.auth.SubjectDomainCombiner".equals(combiner)) {
        throw new SecurityException(
          "Missing configuration. Please add " +
          "\"combiner.provider=neo.xredsys.auth.SubjectDomainCombiner\" to " +
          securityFilename + ".");
      }
    } else if (version.startsWith("1.4")) {
      if (!"neo.xredsys.auth.JNDIPolicy14".equals(policy.getClass().getName())) {
        throw new SecurityException(
            "Security not configured for jdk1.4, please check " +
            "/neo/auth/PolicyBootstrap: " + policy.getClass().getName());
      }
    }
  }
}
