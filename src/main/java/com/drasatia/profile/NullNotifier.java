/*
 * A Notifier that sends nothing. Both methods only log the profile id at info level.
 */
package com.drasatia.profile;

import neo.xredsys.api.profile.Profile;

import org.apache.log4j.Category;

public class NullNotifier implements Notifier {

    private static Category LOGGER = Category.getInstance(NullNotifier.class);

    /**
     * The profile must not be null whenever info logging is on, since its id is read for the
     * message.
     */
    public void notify(String password, Profile profile) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Received notify for profile with id="
                    + profile.getId()
                    + ". Will do nothing as this is a \"do nothing notifier\".");
        }
    }

    public void remind(Profile p) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Received remind for profile with id="
                    + p.getId()
                    + ". Will do nothing as this is a \"do nothing notifier\".");
        }
   }
}
