package com.drasatia.profile;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import neo.nursery.AbstractNurseryService;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.profile.Profile;

import org.apache.commons.lang.Validate;

/**
 * Notifier that loads a corresponding publication specific notifier to
 * do the "real" notification work. <br>
 * The CompositeNotifier only decides WHICH publication specific notifier
 * should do the notifications - it never does any notifications.
 * 
 */
public class CompositeNotifier extends AbstractNurseryService implements Notifier {

    public static final String CLASS_VERSION = "$Change: 146390 $ $DateTime: 2013/12/04 12:04:41 $ $Author: builder $";

    /**
     * unmodifiableNotifiers is a read-only view over this map, so notifiers added later through
     * addNotifiers show up in getNotifiers without copying.
     */
    private Map<String, Notifier> notifiers = new HashMap<String, Notifier>();    
    private Map<String, Notifier> unmodifiableNotifiers =
        Collections.unmodifiableMap(this.notifiers);
    private ObjectLoader objectLoader; 
    
    /**
     * 
     * @return   a Map that maps a publication name to a Notifier. 
     *           The Map is guaranteed to be unmodifiable!
     */
    public Map<String, Notifier> getNotifiers() {
        return this.unmodifiableNotifiers;
    }
    
    /**
     * Adds a Notifier that does all the "real" notification work for a 
     * certain publication.
     * @param pPublicationName    the publication for which the Notifier object
     *                            should receive the notifications that it is 
     *                            configured to send out.
     * @param pNotifier           the Notifier object that will send the actual 
     *                            notifications for the publication.
     */
    public void addNotifiers(String pPublicationName, Notifier pNotifier) {
        // A second call with the same publication name replaces the notifier registered earlier
        // for it.
        this.notifiers.put(pPublicationName, pNotifier);
    }
    
    /**
     * @param pObjectLoader  the ECE object loader.
     */
    public void setObjectLoader(ObjectLoader pObjectLoader) {
        this.objectLoader = pObjectLoader;
    }
    
    /**
     * @return   the ECE object loader that this class uses for loading 
     *           relevant publication specific notifiers.
     */
    public ObjectLoader getObjectLoader() {
        return this.objectLoader;
    }
    
    
    /**
     * @param pProfile
     * @return the name of the owner publication for the specified profile. 
     * @throws PersistentStoreException
     * @throws NoSuchObjectException
     */
    String getPublicationName(Profile pProfile) throws PersistentStoreException, NoSuchObjectException {
    	// Resolves the profile's owner publication id through the object loader; the publication
    	// name returned is the key looked up in the notifiers map.
    	return this.getObjectLoader().getPublicationById(pProfile.getOwnerPublicationId()).getName();
    }
    
    
    /**
     * Notifies the user of the profile.
     * 
     * @param pProfile      Will do the notification for the specified profile
     * @param pPassword     The password is also sent to the user.
     */
    public void notify(String pPassword, Profile pProfile) {
    	// This class never notifies by itself; it only picks the notifier registered under the
    	// profile's publication name.
    	String publicationName = this.getPublicationName(pProfile);
        Notifier notifier = this.getNotifiers().get(publicationName);
    	// A publication with no registered notifier is logged as an error and the notification is
    	// dropped, not thrown.
    	if (notifier == null) {
    		this.mLogger.error("No notifier configured for publication '" + publicationName + "'!");
    	} else {
    		notifier.notify(pPassword, pProfile);
    	}
    }
    
    /**
     * Reminds the profile owner of his/her profile.
     * 
     * @param pProfile   the profile of which the owner will be reminded
     */
    public void remind(Profile pProfile) {
    	String publicationName = this.getPublicationName(pProfile);
        Notifier notifier = this.getNotifiers().get(publicationName);
    	// Same rule as notify: no notifier for the publication means an error log entry and no
    	// reminder.
    	if (notifier == null) {
    		this.mLogger.error("No notifier configured for publication '" + publicationName + "'!");
    	} else {
    		notifier.remind(pProfile);
    	}
    }

    
    /**
     * @see neo.nursery.AbstractNurseryService#startService()
     */
    protected void startService() throws IllegalStateException,
                                         IllegalArgumentException, Exception {
        // Startup fails when no object loader is set, because every notify and remind call needs
        // it to find the publication name.
        Validate.notNull(this.getObjectLoader(), "Object Loader not set, will not start " +
            "the '" + this.getClass().getName() + "' service!");

    }


    /**
     * @see neo.nursery.AbstractNurseryService#stopService()
     */
    protected void stopService() throws IllegalStateException, Exception {
        // nothing to do
    }

}
