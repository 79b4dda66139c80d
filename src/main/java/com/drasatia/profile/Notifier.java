/*
 * Contract for sending a profile a password or a reminder.
 */
package com.drasatia.profile;

import neo.xredsys.api.profile.Profile;

public interface Notifier {
    
    public void notify(String password, Profile profile);
    
    public void remind(Profile p);
}
