/*
 * Implements Law by logging each login failure or success with the username at debug level and
 * doing nothing else; it keeps no state, so repeated failures have no effect on the account.
 */
package com.drasatia.profile;

import org.apache.log4j.Category;

public class Anarchy implements Law {

    private static Category LOGGER = Category.getInstance(Anarchy.class);

    /**
     * @see com.drasatia.profile.Law#violate(java.lang.String)
     */
    public void violate(String pUserName) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Login failed for user with username=" + pUserName);
        }
    }

    
    /**
     * @see com.drasatia.profile.Law#respect(java.lang.String)
     */
    public void respect(String pUserName) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Login success for user with username=" + pUserName);
        }
    }

}
