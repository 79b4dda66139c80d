package com.drasatia.profile.notifiers;

import com.drasatia.profile.Notifier;

import neo.xredsys.api.profile.Profile;

/**
 * Given a Profile object, something that selects a notifier.
 * 
 * 
 */
public interface NotifierSelector {
    
    /**
     * Returns a Notifier for a Profile.
     * 
     * This method should never return null, use getDefaultNotifier if no deviations should be applied.
     */
    public Notifier getNotifier(Profile pProfile);
    
    /**
     * The default (or only) notifier.
     */
    public Notifier getDefaultNotifier();
}
