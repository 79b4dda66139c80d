package com.drasatia.profile.config;

import java.util.Collection;

import neo.xredsys.api.profile.Profile;

/**
 * Resolve and return the DRASATIA user roles applicable for a Profile.
 * 
 * 
 */
public interface ProfileRoleResolver
{

    /**
     * Return the security roles of a Profile.
     * 
     * @param pProfile
     * @return A Collection of roles, or empty if none are applicable.
     */
    public Collection getProfileRoles(Profile pProfile);

}
