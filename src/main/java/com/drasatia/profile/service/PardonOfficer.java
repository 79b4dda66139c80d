/*
 * Lifts suspensions that have lasted longer than a configured number of days. Each run builds a
 * predicate holding a cutoff time, filters the ProfileManager's suspended profiles by the
 * status-change date of each profile's user, loaded through the ObjectLoader, and pardons each
 * profile that passes. A failure to pardon one profile is logged and the loop goes on; a failure
 * to load the suspended profiles ends the run. startMutexExecutor requires the loader, the manager
 * and a positive suspend time.
 */
package com.drasatia.profile.service;

import com.drasatia.profile.ProfileManager;

import java.util.Iterator;

import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.User;
import neo.xredsys.api.profile.Profile;
import neo.xredsys.api.services.SingleThreadedMutexExecutor;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.Validate;

/**
 * Pardons suspended profiles whose status changed longer ago than the suspend time (in days).
 * 
 *
 */
public class PardonOfficer extends SingleThreadedMutexExecutor
{
    private ProfileManager profileManager;

    private ObjectLoader objectLoader;

    /**
     * Suspend time in days.
     */
    private int suspendTime;

    protected void singleExecute()
    {
        if (mLogger.isInfoEnabled())
            mLogger.info("Recieved alarm. Will unblock blocked profiles");
        
        pardonProfiles();
        
        if (mLogger.isInfoEnabled())
            mLogger.info("Finished unblocking blocked profiles");
    }
    
 
    protected void pardonProfiles()
    {
        if (mLogger.isDebugEnabled())
            mLogger.debug("Suspendtime is set to:" + getSuspendTime());
        try {

            class MyPredicate implements Predicate
            {
                /**
                 * Computed once when the predicate is created, so every profile in a run is
                 * compared against the same cutoff; with 3 days it is now minus 259,200,000 ms.
                 */
                long deleteTime = System.currentTimeMillis() - getSuspendTime() * 24L * 60 * 60 * 1000;

                public boolean evaluate(Object o)
                {
                    // Bridges the raw Predicate interface to the typed overload; a non-Profile
                    // element would throw ClassCastException.
                    return evaluate((Profile) o);
                }
                
                public boolean evaluate(Profile p)
                {
                    User u = getObjectLoader().getUser(p.getProfilePerson(), -1);
                    
                    // A user with no status-change date counts as changed at time 0, so it passes
                    // and is pardoned.
                    long time = (u.getStatusChange() != null) ? u.getStatusChange().getTime() : 0;
                    // Strictly older than the cutoff; a change exactly at it waits for a later
                    // run.
                    return time < deleteTime;

                }
            }
            // The filter runs the predicate as the loop calls hasNext, so the user lookups happen
            // lazily and outside the per-profile try.
            Iterator i = IteratorUtils.filteredIterator(getProfileManager().getSuspendedProfiles(), new MyPredicate()); 

            while (i.hasNext())
            {
                Profile profile = (Profile) i.next();
                try
                {
                    if (mLogger.isInfoEnabled()) 
                        mLogger.info("Pardons profile " + profile);                                               
                    // Only the pardon call is guarded per profile; its failure is logged and the
                    // loop moves to the next profile.
                    getProfileManager().pardon(profile);
                } catch (Throwable t)
                {
                    mLogger.warn("Profile =" + profile + " was not pardoned" + t);
                    if (mLogger.isDebugEnabled())
                        mLogger.debug("StackTrace:", t);
                }
            }
        } catch (PersistentStoreException e)
        {
            // The load failure is logged only when info logging is enabled.
            if (mLogger.isInfoEnabled())
            {
                mLogger.info("Could not find suspended profils " + e);
                if (mLogger.isDebugEnabled())
                    mLogger.debug("StackTrace:", e);
            }
        }
    }
    
    public ProfileManager getProfileManager()
    {
        return profileManager;
    }

    
    public void setProfileManager(ProfileManager profileManager)
    {
        this.profileManager = profileManager;
    }

    
    public int getSuspendTime()
    {
        return suspendTime;
    }

    
    public void setSuspendTime(int suspendTime)
    {
        this.suspendTime = suspendTime;
    }

    
    public ObjectLoader getObjectLoader()
    {
        return objectLoader;
    }

    
    public void setObjectLoader(ObjectLoader objectLoader)
    {
        this.objectLoader = objectLoader;
    }
    
    protected void startMutexExecutor() throws Exception
    {
        Validate.notNull(getObjectLoader(), "Object Loader is not set, will not start the '" + this.getClass().getName() + "' service");
        Validate.notNull(getProfileManager(), "Profile Manager is not set, will not start the '" + this.getClass().getName() + "' service");
        Validate.isTrue(getSuspendTime() > 0, "Suspend Time is not set, will not start the '" + this.getClass().getName() + "' service");
    }
    
    protected void stopMutexExecutor() throws Exception
    {
        
    }
    
}
