/*
 * Periodically purges profiles that were never activated. Each run computes a cutoff from the
 * configured number of days and walks the unactivated profiles from the ProfileManager. Each one
 * created before the cutoff is either deleted or, when its user has logged in before, sent a
 * reminder through the Notifier and activated. Younger profiles are left alone, failures are
 * counted per profile, and a summary of counts is logged. startMutexExecutor refuses to start
 * unless the manager, the notifier and a positive time to live are set.
 */
package com.drasatia.profile.service;

import com.drasatia.profile.Notifier;
import com.drasatia.profile.ProfileManager;

import java.util.Iterator;

import neo.xredsys.api.IOAPI;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.User;
import neo.xredsys.api.profile.Profile;
import neo.xredsys.api.services.SingleThreadedMutexExecutor;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Category;

public class CleanupService extends SingleThreadedMutexExecutor {
    private static Category LOGGER = Category.getInstance(CleanupService.class);

    /**
     * Records id;username for every profile that is reminded and activated rather than deleted.
     */
    private static Category INACTIVE_USER_LOGGER = Category.getInstance("InactiveUsers");
    
    private ProfileManager profileManager;
    
    /**
     * Days an unactivated profile may exist before it is handled; exposed as
     * timeToLiveNotVerified.
     */
    private int timeToLive;

    private Notifier notifier;

    public void singleExecute() {
        
        if (LOGGER.isInfoEnabled())
            LOGGER.info("Recieved alarm. Will delete all inactive users");
        
        removeUnactivatedProfiles();
        
        if (LOGGER.isInfoEnabled())
            LOGGER.info("Finished removing inactive users");
        
    }
    
  
    public void removeUnactivatedProfiles()
    {
        // 24L keeps the product in long: with 30 days, 30*24*60*60*1000 = 2,592,000,000 ms, above
        // the int maximum of 2,147,483,647. With 7 days the cutoff is now minus 604,800,000 ms.
        long deleteTime = System.currentTimeMillis() - getTimeToLiveNotVerified() * 24L * 60 * 60 * 1000;
        if (LOGGER.isInfoEnabled())
            LOGGER.info("Removed unactivated profiles");
        if (LOGGER.isDebugEnabled()){
            LOGGER.debug("TimeToLive is set to:" + getTimeToLiveNotVerified());
        }
        
        try
        {
            int ignoreCount = 0;
            int failCount = 0;
            int deleteCount = 0;
            for (Iterator i = getProfileManager().getUnactivatedProfiles(); i.hasNext();)
            {
                Profile profile = (Profile) i.next();
                try
                {
                    if (LOGGER.isInfoEnabled())
                        LOGGER.info("Found profile " + profile);
                    // A missing creation date throws here, and the profile is counted as failed.
                    long date = profile.getProfilePerson().getCreationDate().getTime();
                    if (LOGGER.isDebugEnabled())
                    {
                        LOGGER.debug("Checks if profile " + profile + " should be deleted");
                        LOGGER.debug(" CreationDate=" + date );
                        LOGGER.debug(" TimeToLive=" + deleteTime);
                    }
                    // Strictly earlier than the cutoff, so a profile created exactly at it is kept
                    // for a later run.
                    if (date < deleteTime)
                    {
                        // users that have logged in before are reminded and activated instead of deleted
                        if (LOGGER.isInfoEnabled())
                            LOGGER.debug("Profile " + profile + " has reached it's expiretime and will be deleted");                        
                        // The User is loaded by person id and owner publication id only to read
                        // its last login.
                        User u = IOAPI.getAPI().getObjectLoader ().getUser ( profile.getProfilePerson ().getId (), profile.getProfilePerson ().getOwnerPublicationId ()); 
                        if ( u.getLastLogin () != null )
                        {
                            // The reminder goes out before activation; if it throws, activation is
                            // skipped and the profile counts as failed. Activated profiles are
                            // counted neither as deleted nor as ignored.
                            getNotifier ().remind ( profile );
                            
                            getProfileManager().activate(profile);
                            INACTIVE_USER_LOGGER.info(profile.getProfilePerson ().getId () +";"+profile.getProfilePerson ().getUserName ());
                            
                        }
                        else
                        {
                            getProfileManager ().delete (profile);
                            deleteCount++;
                        }  
                    } else
                    {
                        ignoreCount++;
                        if (LOGGER.isDebugEnabled())
                            LOGGER.debug("Profile " + profile + " has not reached it's expiretime and will not be deleted");
                    }
                } catch (Throwable t)
                {
                    // Catching Throwable keeps one bad profile from stopping the rest of the pass.
                    LOGGER.warn("Inactive profile =" + profile + " was not properly checked " + t);
                    if (LOGGER.isDebugEnabled())
                        LOGGER.debug("StackTrace:", t);
                    failCount++;
                }
            }
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Summary:");
                LOGGER.info("Deleted " + deleteCount + " unactivated profiles");
                LOGGER.info("Ignored " + ignoreCount +  " unactivated profiles");
                LOGGER.info("Failed deleting " + failCount +  " unactivated profiles");
            }
        } catch (PersistentStoreException e)
        {
            // Reached only when the unactivated profiles cannot be loaded; no profile is touched
            // and no summary is logged.
            LOGGER.warn("Could not load unactive profiles" + e);
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("StackTrace:", e);
            
        }
    }
    
    public ProfileManager getProfileManager() {       
        return profileManager;
    }
    
    public void setProfileManager(ProfileManager profileManager) {
        this.profileManager = profileManager;
    }
     
    public int getTimeToLiveNotVerified() {
        return timeToLive;
    }
    
    public void setTimeToLiveNotVerified(int timeToLive) {
        this.timeToLive = timeToLive;
    }
    
    public Notifier getNotifier() {
        return notifier;
    }
    public void setNotifier(Notifier notifier) {
        this.notifier = notifier;
    }
    
    protected void startMutexExecutor() throws Exception {
        // Validate throws IllegalArgumentException, so a missing dependency stops the service at
        // start instead of failing on each run.
        Validate.notNull(getProfileManager(), "Profile Manager is not set, will not start the '" + this.getClass().getName() + "' service");
        Validate.notNull(getNotifier(), "Notifier is not set, will not start the '" + this.getClass().getName() + "' service");
        Validate.isTrue(getTimeToLiveNotVerified() > 0, "Time to Live is not set, will not start the '" + this.getClass().getName() + "' service");
    }
    
    /**
     * No state is held between runs, so stopping has nothing to release.
     */
    protected void stopMutexExecutor() throws Exception {
        
    }
}
