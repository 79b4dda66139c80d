/*
 * Returns, for a profile, every configured RoleConfig whose publication is the profile person's
 * owner publication or one of its friendly publications, in the order of the configured array. The
 * configs are injected through the setter; when none are set, an empty list is returned.
 */
package com.drasatia.profile.config;

import java.util.ArrayList;
import java.util.Collection;

import neo.xredsys.api.Person;
import neo.xredsys.api.profile.Profile;

public class ProfileRoleResolverImpl implements ProfileRoleResolver {
    private RoleConfig[] mRoleConfigs;

    public RoleConfig[] getRoleConfigs() {
        return mRoleConfigs;
    }

    public void setRoleConfigs(RoleConfig[] pRoleConfigs) {
        mRoleConfigs = pRoleConfigs;
    }

    public Collection getProfileRoles(Profile pProfile) {
        final Collection roleConfigs = new ArrayList();

        if (mRoleConfigs != null) {
            for (int i = 0; i < mRoleConfigs.length; i++) {
                if (isPersonInPublication(pProfile.getProfilePerson(), mRoleConfigs[i].getPublicationId())) {
                    roleConfigs.add(mRoleConfigs[i]);
                }
            }
        }

        return roleConfigs;
    }

    /**
     * An owner match returns at once; a null or empty friendly list means no match. The id is
     * boxed so contains compares by Integer equality.
     */
    private boolean isPersonInPublication(Person pPerson, int pPublicationId) {
        if (pPerson.getOwnerPublicationId() == pPublicationId) {
            return true;
        }

        Collection friendlyPubIds = pPerson.getFriendlyPublicationIds();

        if (friendlyPubIds != null && !friendlyPubIds.isEmpty()) {
            return friendlyPubIds.contains(new Integer(pPublicationId));
        }

        return false;
    }
}
