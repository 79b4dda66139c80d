package com.drasatia.profile;

import neo.util.cache.Cache;
import neo.xredsys.api.profile.Profile;

import org.apache.log4j.Category;

/**
 * Suspends an account if there are more than X failed login attempts.
 * Expires the username cache once the login was a success in order for the
 * user to be able to try again and login. 
 */
public class LoginLaw implements Law {

    private static Category LOGGER = Category.getInstance(LoginLaw.class);

    /**
     * Example with maxTries 3: failures one to three record counts 1, 2 and 3, and the fourth
     * suspends. With the default of 0, the first failure records 1 and the second suspends.
     */
    private int maxTries = 0;
    private ProfileManager profileManager;
    private Cache cache;

    
    /**
     * Empty Constructor
     */
    public LoginLaw() {
    }


    /**
     * @param pManager to use
     */
    public LoginLaw(ProfileManager pManager) {
        this.profileManager = pManager;
    }


    /**
     * @see com.drasatia.profile.Law#violate(java.lang.String)
     */
    public void violate(String pUserName) {
        
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Law violated for user " + pUserName);
        }
        
        // The cache must be set before the first login attempt. It holds an Integer failure count
        // per username.
        Integer tmp = (Integer)cache.getObject(pUserName);
        
        // Once the count reaches maxTries, further failures suspend again without incrementing, so
        // the count stays at maxTries until respect expires it.
        if (tmp != null && tmp.intValue() >= this.maxTries) {

            try {
                Profile p = getProfileManager().getProfile(pUserName);
                // Errors while suspending, such as an unknown username, are logged and swallowed,
                // so handling of the failed login goes on.
                getProfileManager().suspend(p);
            } catch (Exception e) {
                LOGGER.error("Could not suspend user with username '"
                                + pUserName + "'", e);
            }
        } else {
            incViolation(pUserName);
        }
    }

    
    /**
     * Synchronized because of thread safety. Prevents calls from different
     * threads to destroy the count.
     * 
     * @param pUserName the username for which to increase the violation count.
     */
    private synchronized void incViolation(String pUserName) {
        
        // Reading and writing under one lock keeps two concurrent failures for the same name from
        // both writing the same incremented value.
        Integer tmp = (Integer)cache.getObject(pUserName);
        
        if (tmp == null) {
            cache.addObject(pUserName, new Integer(1));
        } else {
            cache.addObject(pUserName, new Integer(tmp.intValue() + 1));
        }
    }


    /**
     * @see com.drasatia.profile.Law#respect(java.lang.String)
     */
    public void respect(String pUserName) {
        // A successful login expires the count, so the next failure starts again at 1.
        cache.expireObject(pUserName);
    }

    /**
     * @return Returns the cache.
     */
    public Cache getCache() {
        return this.cache;
    }

    /**
     * @param pCache The cache to set.
     */
    public void setCache(Cache pCache) {
        this.cache = pCache;
    }

    /**
     * @return the number of failed tries before the user is suspended
     */
    public int getMaxTries() {
        return this.maxTries;
    }
    

    /**
     * @param pMaxTries number of failed tries before the user is suspended
     */
    public void setMaxTries(int pMaxTries) {
        this.maxTries = pMaxTries;
    }
    

    /**
     * @return Returns the ProfileManager in use be this LoginLaw
     */
    public ProfileManager getProfileManager() {
        // Uses the manager passed to the constructor, else resolves it through ProfileManagerLocator.
        if (this.profileManager != null) {
            return this.profileManager;
        }
        return ProfileManagerLocator.getInstance().getProfileManager();
    }


}
