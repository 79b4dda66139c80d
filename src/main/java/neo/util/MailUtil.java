package neo.util;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Static helpers for e-mail.
 */
public final class MailUtil
{
    private MailUtil()
    {
        // not for instantiation
    }

    /**
     * Checks the syntax of a single e-mail address such as "name@example.com" or
     * "Name &lt;name@example.com&gt;". The address must have a local part and a domain.
     *
     * @param pAddress the address, may be null
     * @return true if the address is well formed
     */
    public static boolean isValidEmailAddress(String pAddress)
    {
        if (pAddress == null || pAddress.trim().length() == 0)
        {
            return false;
        }
        try
        {
            InternetAddress address = new InternetAddress(pAddress.trim(), true);
            String email = address.getAddress();
            int at = email.lastIndexOf('@');
            return at > 0 && at < email.length() - 1;
        }
        catch (AddressException e)
        {
            return false;
        }
    }
}
