/*
 * Holds one shared ProfileManager reference. Each constructed locator overwrites the static
 * instance, and getInstance falls back to a GlobalBus lookup only while none exists.
 */
package com.drasatia.profile;

import neo.nursery.GlobalBus;

public class ProfileManagerLocator {

    private ProfileManager profileManager;
    private static ProfileManagerLocator locator;

    /**
     * Registers the newly created instance as the shared locator.
     */
    public ProfileManagerLocator() {
        locator = this;
    }

    public static ProfileManagerLocator getInstance() {
        if (null == locator) {
            locator = (ProfileManagerLocator) GlobalBus.lookupSafe("/com/drasatia/profile/ManagerLocator");
        }
        return locator;
    }

    public ProfileManager getProfileManager() {
        return profileManager;
    }

    /**
     * Callers of getProfileManager see null until this setter has run.
     */
    public void setProfileManager(ProfileManager profileManager) {
        this.profileManager = profileManager;
    }

}
