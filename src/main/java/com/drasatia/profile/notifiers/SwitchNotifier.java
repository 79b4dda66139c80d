package com.drasatia.profile.notifiers;

import com.drasatia.profile.Notifier;

import neo.xredsys.api.profile.Profile;

/**
 * Selects a specific Notifier and dispatches the requests to it.
 * 
 * 
 */
public class SwitchNotifier implements Notifier {
    NotifierSelector notifierSelector;
    
    /**
     * Dispatches to regular selected notifier
     */
    public void notify(String password, Profile pProfile) {
        getNotifierSelector().getNotifier(pProfile).notify(password, pProfile);
        
    }
    
    /**
     * Dispatches to regular selected notifier
     */
    public void remind(Profile pProfile) {
        getNotifierSelector().getNotifier(pProfile).remind(pProfile);
    }
    
    public NotifierSelector getNotifierSelector() {
        return notifierSelector;
    }
    
    public void setNotifierSelector(NotifierSelector notifierSelector) {
        this.notifierSelector = notifierSelector;
    }
}
