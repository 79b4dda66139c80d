/*
 * Manages user profiles on top of the platform's person, user and profile objects. It creates
 * profiles with generated passwords, authenticates through JAAS, resets and changes passwords, and
 * switches activation state and user status. Every collaborator is injected through a setter and
 * must be set before any method that uses it runs. Login outcomes are reported to the Law so it
 * can react to repeated failures, and new or reset passwords go to the registration or password
 * Notifier. Most writes lock an object, update it through the resulting transaction and release it
 * in a finally block.
 */
package com.drasatia.profile;

import com.drasatia.auth.RealmRegistry;
import com.drasatia.auth.jaas.BasicCallbackHandler;
import com.drasatia.profile.config.ProfileRoleResolver;
import com.drasatia.profile.config.RoleConfig;
import com.drasatia.profile.util.PasswordGenerator;

import java.security.Principal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import neo.xredsys.acl.ACLManager;
import neo.xredsys.acl.Role;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IllegalOperationException;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.ObjectUpdater;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.Person;
import neo.xredsys.api.PersonTransaction;
import neo.xredsys.api.ProtectionDomain;
import neo.xredsys.api.Publication;
import neo.xredsys.api.Section;
import neo.xredsys.api.Type;
import neo.xredsys.api.TypeManager;
import neo.xredsys.api.User;
import neo.xredsys.api.UserTransaction;
import neo.xredsys.api.profile.Profile;
import neo.xredsys.api.profile.ProfileLoader;
import neo.xredsys.api.profile.ProfileTransaction;
import neo.xredsys.api.profile.ProfileUpdater;
import neo.xredsys.auth.ECEPrincipal;
import neo.xredsys.content.person.PersonManager;
import neo.xredsys.content.type.ArticleType;

import org.apache.log4j.Category;

/**
 * @see com.drasatia.profile.ProfileManager
 */
public class DefaultProfileManager implements ProfileManager {

    /**
     * Debug and info messages are guarded by level checks so that the string building is skipped
     * when the level is off.
     */
    private static Category LOGGER =
        Category.getInstance(DefaultProfileManager.class);

    /**
     * Gets respect or violate for each login attempt; login() calls it unconditionally, so it must
     * be set before any login.
     */
    private Law law;
    /**
     * Gets the generated password when create(ProfileTransaction) registers a profile.
     */
    private Notifier registrationNotifier;
    /**
     * Gets the new password from resetPassword(Profile); it is separate from the registration
     * notifier.
     */
    private Notifier passwordNotifier;
    /**
     * Source of the fresh profile transactions that create() wraps.
     */
    private ProfileUpdater profileUpdater;
    /**
     * Used by both getProfile overloads, each passing -1 as the second argument.
     */
    private ProfileLoader profileLoader;
    /**
     * Used for entity id queries, user lookups in hasState and updateState, and section or
     * publication lookups when resolving protection domains.
     */
    private ObjectLoader objectLoader;
    /**
     * Performs the old-to-new password change in setPassword.
     */
    private ObjectUpdater objectUpdater;
    /**
     * Resolves entity, entity state and user status types by name.
     */
    private TypeManager typeManager;
    /**
     * Supplies the characters for both new and reset passwords; the result is wrapped in a new
     * String each time.
     */
    private PasswordGenerator mPasswordGenerator;
    /**
     * Supplies the realm registered under "profile" that login passes to the callback handler.
     */
    private RealmRegistry mRealmRegistry;
    /**
     * Looks up and grants the default roles in assignRoles.
     */
    private ACLManager mACLManager;
    /**
     * Optional; when null, create(ProfileTransaction) skips default role assignment and only logs
     * that fact.
     */
    private ProfileRoleResolver mProfileRoleResolver;
    
    /**
     * @return Returns the typeManager.
     */
    public TypeManager getTypeManager() {
        return this.typeManager;
    }

    /**
     * @param pTypeManager The typeManager to set.
     */
    public void setTypeManager(TypeManager pTypeManager) {
        this.typeManager = pTypeManager;
    }

    public PasswordGenerator getPasswordGenerator() {
        return this.mPasswordGenerator;
    }

    public void setPasswordGenerator(PasswordGenerator pPasswordGenerator) {
        this.mPasswordGenerator = pPasswordGenerator;
    }

    /**
     * @return Returns the profileLoader.
     */
    public ProfileLoader getProfileLoader() {
        return this.profileLoader;
    }

    /**
     * @param pProfileLoader The profileLoader to set.
     */
    public void setProfileLoader(ProfileLoader pProfileLoader) {
        this.profileLoader = pProfileLoader;
    }

    /**
     * @return Returns the objectLoader.
     */
    public ObjectLoader getObjectLoader() {
        return this.objectLoader;
    }

    /**
     * @param pObjectLoader The objectLoader to set.
     */
    public void setObjectLoader(ObjectLoader pObjectLoader) {
        this.objectLoader = pObjectLoader;
    }
    
    /**
     * @return  the configured ProfileRoleResolver or <code>null</code> if 
     *          none has been configured.
     */
    public ProfileRoleResolver getProfileRoleResolver() {
        return mProfileRoleResolver;
    }
    
    /**
     * @param pProfileRoleResolver the ProfileRoleResolver to use.
     */
    public void setProfileRoleResolver(ProfileRoleResolver pProfileRoleResolver) {
        mProfileRoleResolver = pProfileRoleResolver;
    }

    /**
     * @return Returns the law.
     */
    public Law getLaw() {
        return this.law;
    }

    /**
     * @param pLaw The law to set.
     */
    public void setLaw(Law pLaw) {
        this.law = pLaw;
    }

    /**
     * @return Returns the registrationNotifier.
     */
    public Notifier getRegistrationNotifier() {
        return this.registrationNotifier;
    }

    /**
     * @param pRegistrationNotifier The registrationNotifier to set.
     */
    public void setRegistrationNotifier(Notifier pRegistrationNotifier) {
        this.registrationNotifier = pRegistrationNotifier;
    }

    /**
     * @see com.drasatia.profile.ProfileManager#getProfileUpdater()
     */
    public ProfileUpdater getProfileUpdater() {
        return this.profileUpdater;
    }

    /**
     * @param pProfileUpdater The profileUpdater to set.
     */
    public void setProfileUpdater(ProfileUpdater pProfileUpdater) {
        this.profileUpdater = pProfileUpdater;
    }

    /**
     * @see com.drasatia.profile.ProfileManager#getPasswordNotifier()
     */
    public Notifier getPasswordNotifier() {
        return this.passwordNotifier;
    }

    /**
     * @param pPasswordNotifier The passwordNotifier to set.
     */
    public void setPasswordNotifier(Notifier pPasswordNotifier) {
        this.passwordNotifier = pPasswordNotifier;
    }

    /**
     * @return Returns the objectUpdater.
     */
    public ObjectUpdater getObjectUpdater() {
        return this.objectUpdater;
    }

    /**
     * @param pObjectUpdater The objectUpdater to set.
     */
    public void setObjectUpdater(ObjectUpdater pObjectUpdater) {
        this.objectUpdater = pObjectUpdater;
    }
    
    


    /**
     * @return the RealmRegistry configured for this DefaultProfileManager or 
     *         <code>null</code> if no RealmRegistry has been configured.
     */
    public RealmRegistry getRealmRegistry() {
        return mRealmRegistry;
    }
    
    /**
     * @param pRealmRegistry the RealmRegistry to use for this DefaultProfileManager.
     */
    public void setRealmRegistry(RealmRegistry pRealmRegistry) {
        mRealmRegistry = pRealmRegistry;
    }

    
    public ACLManager getAclManager() {
        return mACLManager;
    }

    
    public void setAclManager(ACLManager pACLManager) {
        this.mACLManager = pACLManager;
    }



    /**
     * @see com.drasatia.profile.ProfileManager#getUnactivatedProfiles()
     */
    public Iterator getUnactivatedProfiles() throws PersistentStoreException {
        // Lists Person entities still in the "created" state, meaning registered but not yet moved
        // to "published" by activate(); each profile is loaded only when the iterator reaches it.
        return new ProfileIterator(getObjectLoader()
                .getReferenceEntityIds(getTypeManager().getType(Type.EntityType, "Person").getId(),
                getTypeManager().getType(Type.EntityStateType, "created").getId()));
    }

    /**
     * Lazy iterator over an id array: nothing is loaded at construction, and each next() loads one
     * profile through getProfile(int).
     */
    class ProfileIterator implements Iterator {
        /**
         * The array passed in is used as is, without a copy.
         */
        int[] profileIds;
        /**
         * Index of the next id to load; it only increases.
         */
        int currentIndex = 0;

        ProfileIterator(int[] pProfileIds) {
            profileIds = pProfileIds;
        }

        /**
         * @see java.util.Iterator#hasNext()
         */
        public boolean hasNext() {
            // For three ids, next() returns indexes 0, 1 and 2, and hasNext turns false once
            // currentIndex reaches 3.
            return profileIds.length > currentIndex;
        }

        /**
         * @see java.util.Iterator#next()
         */
        public Object next() {
            // The post-increment reads the current id before advancing, so the first call loads
            // profileIds[0]; a call past the end throws ArrayIndexOutOfBoundsException.
            return getProfile(profileIds[currentIndex++]);
        }

        /**
         * @see java.util.Iterator#remove()
         */
        public void remove() {
        }
    }


    /**
     * @see com.drasatia.profile.ProfileManager#delete(neo.xredsys.api.profile.Profile)
     */
    public void delete(Profile pProfile) throws IllegalOperationException {
        // The person id is captured first so the log lines can name the profile before and after
        // deletion.
        int id = pProfile.getProfilePerson().getId();
        if (LOGGER.isInfoEnabled())
            LOGGER.info("Trying to delete profile with id=" + id);

        // The profile is locked and the delete runs on the transaction the lock returns.
        pProfile.lock().delete();

        if (LOGGER.isDebugEnabled())
            LOGGER.info("Profile with id=" + id + " successfully deleted");
    }


    /**
     * Creates a new Profile transaction.<br>
     * <br>
     * <b>NOTE!</b><br>
     * Always release the returned transaction after use. See the
     * release() method on a XRedSys transaction and/or the Transactions
     * of the XRedSys programming guide for more information.
     * 
     * @return Returns a new Profile to create.
     * @see neo.xredsys.api.profile.Profile
     * @see neo.xredsys.api.profile.ProfileTransaction
     * @see neo.xredsys.api.profile.ProfileUpdater
     * @see neo.xredsys.api.Transaction#release()
     */
    public ProfileTransaction create() {
        // Callers that register a profile must start here, because create(ProfileTransaction)
        // rejects any transaction that is not this decorator.
        return new ProfileTransactionDecorator(getProfileUpdater().newProfile());
    }


    /**
     * Will register a profile in the ECE database, if the profile isn't
     * registered yet (i.e. a registered user with that username might
     * already exist) 
     *  
     * @param pProfile The Profile transaction to register. Must not
     *                 have been commited or released yet and must come
     *                 for the {@link #create()} method in this class.
     * @see com.drasatia.profile.ProfileManager#create(neo.xredsys.api.profile.ProfileTransaction)
     * @see #create()
     */
    public String create(ProfileTransaction pProfile) throws IllegalOperationException {

        // Only decorator instances are accepted, since the password is set and the commit is done
        // through the decorator.
        if (!(pProfile instanceof ProfileTransactionDecorator)) {
            LOGGER.warn("Wrong create method used." +
                            "Transaction must be createed using create() method");
            throw new IllegalOperationException("Transaction must be created using create() method");
        }
        ProfileTransactionDecorator decorator =
            (ProfileTransactionDecorator)pProfile;

        // The password is generated here, not taken from the caller, and set before create() so it
        // is stored with the new profile.
        String password = new String(mPasswordGenerator.generate());
        decorator.setPassword(password);

        // The profile is committed before roles are assigned, so the profile person exists when
        // the ACL manager adds roles to it.
        decorator.create();
        if (mProfileRoleResolver != null) {
            //Assign any default roles
            Collection profileRoleConfigs = mProfileRoleResolver.getProfileRoles(decorator);
            // Roles are granted one at a time; if one fails it is logged, and the others and the
            // registration still go ahead.
            assignRoles(decorator, profileRoleConfigs);
        } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("No ProfileRoleResolver is configured, " +
            "new profile will not contain any roles by default");
        }

        // The clear-text password goes to the registration notifier only after commit and roles;
        // if the notifier throws, the profile stays created but no password is returned.
        getRegistrationNotifier().notify(password, decorator);

        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Created new profile with id=" +
                         pProfile.getProfilePerson().getId());

        // The same generated password is returned to the caller as well as sent through the
        // notifier.
        return password; 
    }

    /**
     * Assigns the configured default roles to thespecified profile 
     * @param pTarget                   The profile to assign default roles to
     * @param pRoleConfigs              The default roles configuration
     */
    private void assignRoles(Profile pTarget, Collection pRoleConfigs) {
        // The person is read once so its username can appear in any warning below.
        Person profilePerson = pTarget.getProfilePerson();
        Iterator roleConfigIt = pRoleConfigs.iterator();
        while (roleConfigIt.hasNext()) {
            // The collection is untyped, and this cast sits outside the try block, so an element
            // that is not a RoleConfig ends the whole loop with ClassCastException.
            RoleConfig roleConfig = (RoleConfig) roleConfigIt.next();
            try {
                // The domain and role are resolved per entry, inside the try, so an unknown role
                // type or a missing section or publication only skips that entry.
                ProtectionDomain domain = getProtectionDomain(roleConfig);
                Role role = mACLManager.getRole(roleConfig.getRoleName(), roleConfig.getRoleType());
                // Grants the role to the profile's person within the resolved protection domain.
                mACLManager.addRole(pTarget.getProfilePerson(), domain, role);
            } catch (Exception e) {
                // Catching Exception makes each grant best effort; the stack trace is kept in the
                // warning.
                LOGGER.warn("Unable to assign default role: " + roleConfig.getRoleName() +
                    " to newly created profile for user: " + profilePerson.getUserName(), e);
            }
        }
    }


    /**
     * Returns the ProtectionDomain to use based on the specifed RoleConfig
     * @param pRoleConfig       The roles configuration to use when looking up the protection domain
     * @return                  The protection domain
     * @throws NoSuchObjectException    If the specified publication/section can not be located
     */
    private ProtectionDomain getProtectionDomain(RoleConfig pRoleConfig) {
        // The role type picks the domain: "section" uses a section's domain, "publication" uses
        // the publication's domain, and any other type, null included, ends in
        // IllegalArgumentException.
        if ("section".equals(pRoleConfig.getRoleType())) {
            Section s = null;
            try {
                // The configured domain value is first tried as a section unique name within the
                // configured publication.
                s = objectLoader.getSectionByUniqueName(pRoleConfig.getPublicationId(), pRoleConfig.getProtectionDomain());
            } catch (NoSuchObjectException e) {
                // If no section has that unique name, the same value is passed to getSection; if
                // that lookup also fails, its exception reaches the catch in assignRoles.
                s = objectLoader.getSection(pRoleConfig.getPublicationId(), pRoleConfig.getProtectionDomain());
            }
            return s.getProtectionDomain();
        } else if ("publication".equals(pRoleConfig.getRoleType())) {
            // Only the publication id is used here; the configured protection domain value is
            // ignored for publication roles.
            Publication p = objectLoader.getPublication(pRoleConfig.getPublicationId());
            return p.getProtectionDomain();
        }
        throw new IllegalArgumentException("Can't find protection domain for " + pRoleConfig);    
    }


    /**
     * @see com.drasatia.profile.ProfileManager#update(neo.xredsys.api.profile.ProfileTransaction)
     */
    public void update(ProfileTransaction pProfile)
            throws IllegalOperationException {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Updates profile with id=" + pProfile.getProfilePerson().getId());
        // Commits the caller's transaction without releasing it, so the lock stays with the
        // caller.
        pProfile.update();
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Profile with id=" + pProfile.getProfilePerson().getId() + " successfully updated");
    }


    /**
     * @see com.drasatia.profile.ProfileManager#getProfile(java.lang.String)
     */
    public Profile getProfile(String pUserName) throws NoSuchObjectException {
        // Delegates to the profile loader with -1 as the second argument, as getProfile(int) does.
        return getProfileLoader().getProfile(pUserName, -1);
    }


    /**
     * @see com.drasatia.profile.ProfileManager#lock(neo.xredsys.api.profile.Profile)
     */
    public ProfileTransaction lock(Profile pProfile) throws IllegalOperationException {
        // Wraps the locked profile so the result passes the decorator check used by create; the
        // lock is not released here.
        return new ProfileTransactionDecorator((ProfileTransaction)pProfile.lock());
    }

    /**
     * Authenticates a user
     * 
     * @return the LoginContext associated with the authenticated user
     * @throws LoginException
     */
    public LoginContext login(String pUsername, String pSecret) throws LoginException {
        
        // The handler carries the username, the secret and the "profile" realm, so mRealmRegistry
        // must be set before login.
        CallbackHandler handler = new BasicCallbackHandler(pUsername, pSecret,
            mRealmRegistry.getRealm("profile"));
        
        try {
            // authenticate the subject
            LoginContext lc = new LoginContext("ece-profile", handler);
            // Throws LoginException on failure, and the catch below reports that to the Law.
            lc.login();
    
            // The Law hears of success only after login() returns; LoginLaw, for example, clears
            // the user's failure count at this point.
            getLaw().respect(pUsername);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Login with user " + pUsername + " was a success");
            }
    
            // The returned context holds the authenticated Subject, which getUser(LoginContext)
            // reads.
            return lc;
    
        } catch (LoginException le) {
            // authentication failed (and the subject was not authenticated).
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Login with user " + pUsername + " failed.", le);
            }
    
            // The Law is told before the original exception is rethrown unchanged, so failures are
            // counted even though the caller still sees the error.
            getLaw().violate(pUsername);
            throw le;
        }
    }



    /**
     * @see com.drasatia.profile.ProfileManager#getUser(javax.security.auth.Subject)
     */
    public User getUser(Subject pSubject) throws NoSuchObjectException {

        // Principals are checked in iteration order, and the user of the first ECEPrincipal is
        // returned; a subject with none ends in NoSuchObjectException.
        Iterator principalIterator = pSubject.getPrincipals().iterator();

        while (principalIterator.hasNext()) {
            Principal p = (Principal)principalIterator.next();

            if (p instanceof ECEPrincipal) {
                return ((ECEPrincipal)p).getUser();
            }
        }
        
        // We couldn't find a user.
        throw new NoSuchObjectException(
                "Could not find user in context");
    }


    /**
     * @see com.drasatia.profile.ProfileManager#getUser(javax.security.auth.login.LoginContext)
     */
    public User getUser(LoginContext pLoginContext) throws NoSuchObjectException {
        // Uses the context's subject, so the context should come from a successful login().
        return getUser(pLoginContext.getSubject());
    }


    /**
     * @see com.drasatia.profile.ProfileManager#getProfileTypes(int)
     */
    public ArticleType[] getProfileTypes(int pPublicationId) {
        // Keeps only article types whose "com.drasatia.articleType" parameter list contains
        // "profile". Types without that parameter are dropped, and a publication with none yields
        // an empty array.
        ArticleType[] types = neo.xredsys.content.type.TypeManager.getInstance().getArticleTypes(pPublicationId);
        // A raw list collects matches because their number is unknown until every type has been
        // checked.
        ArrayList tmp = new ArrayList();
        for (int i = 0; i < types.length; i++) {
            // Parameters are read under the key "com.drasatia.articleType"; a null or empty result
            // skips the type.
            String[] params = types[i].getParameters("com.drasatia.articleType");
            if (params != null && params.length > 0) {
                for (int j = 0; j < params.length; j++) {
                    // The match is exact and case-sensitive, and the break stops the same type
                    // being added twice; for example, parameters {"news", "profile", "profile"}
                    // add the type once.
                    if ("profile".equals(params[j])) {
                        tmp.add(types[i]);
                        break;
                    }
                }
            }
        }
        // The list is copied into an array of exactly its size to keep the ArticleType[] return
        // type.
        types = new ArticleType[tmp.size()];
        tmp.toArray(types);

        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Publication " + pPublicationId + " has " + types.length + " profiletypes");
        return types;
    }

    
    /**
     * @param pProfile the profile thet should be activated (from earlier state).
     * @see com.drasatia.profile.ProfileManager#activate(neo.xredsys.api.profile.Profile)
     */
    public void activate(Profile pProfile) throws IllegalOperationException {

        if (LOGGER.isInfoEnabled())
            LOGGER.info("Activates profile with id=" + pProfile.getProfilePerson().getId());

        // Activation changes the reference state of the profile's person entity, not the user
        // status that ban and suspend change.
        PersonTransaction trans =
            (PersonTransaction)pProfile.getProfilePerson().lock();
        try {
            // Moves the person to the "published" entity state; isActive checks this same name,
            // and getUnactivatedProfiles queries "created". The type comes from the IOAPI type
            // manager, not the injected one.
            trans.setReferenceState(IOAPI.getAPI().getTypeManager().getType(Type.EntityStateType, "published"));
            trans.update();
        } finally {
            // Released in finally so the lock is dropped even when update fails.
            trans.release();
        }
        if (LOGGER.isInfoEnabled())
            LOGGER.info("Profile with id=" + pProfile.getProfilePerson().getId() + " was successfully activated");
    }


    /**
     * @see com.drasatia.profile.ProfileManager#isActive(neo.xredsys.api.profile.Profile)
     */
    public boolean isActive(Profile pProfile) {
        // An exact match on "published"; any other state, "created" included, counts as inactive.
        return pProfile.getProfilePerson().getReferenceState().getName().equals("published");
    }


    /* (non-Javadoc)
     * @see com.drasatia.profile.ProfileManager#getProfile(int)
     */
    public Profile getProfile(int pProfileId) throws NoSuchObjectException {
        // ProfileIterator also calls this for each id it yields.
        return getProfileLoader().getProfile(pProfileId, -1);
    }


    /**
     * Resets the password for the Profile, and notifies the owner of
     * the new password using this profile managers internal
     * PasswordNotifier
     * 
     * @see com.drasatia.profile.ProfileManager#resetPassword(neo.xredsys.api.profile.Profile)
     * @see com.drasatia.profile.ProfileManager#getPasswordNotifier()
     * @return the new password
     */
    public String resetPassword(Profile pProfile) throws IllegalOperationException {

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Resets password for user=" +
                        pProfile.getProfilePerson().getUserName());
        }
        
        ProfileTransaction trans = null;
        try {
            // Locks the profile and edits its person inside that transaction; the finally block
            // releases it whether or not the reset succeeds.
            trans = (ProfileTransaction)pProfile.lock();
            PersonTransaction pt = trans.editProfilePerson();

            String password = new String(mPasswordGenerator.generate());

            // A new password is set every time, even if the notifier later fails.
            pt.setPassword(password);
            // The new password is stored before the owner is notified, so if the notifier throws,
            // the stored password stays changed.
            pt.update();

            // The owner is notified about the original profile, not the locked copy.
            getPasswordNotifier().notify(password, pProfile);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Password successfully reset for user " + pProfile.getProfilePerson().getUserName());
            }
            return password;
        } catch (IllegalOperationException e) {
            // Only IllegalOperationException is logged here before it is rethrown; the stack trace
            // is logged only at debug level.
            LOGGER.warn("Could not reset password for user with username=" +
                        pProfile.getProfilePerson().getUserName() + "." + e);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("StackTrace:", e);
            }
            throw e;
        } finally {
            
            // trans stays null if lock() itself threw, and then there is nothing to release.
            if (trans != null) {
                trans.release();
            }
        }
    }


    /**
     * @param pUserName the username of the user that we want to reset the password for
     * @see com.drasatia.profile.ProfileManager#resetPassword(java.lang.String)
     */
    public String resetPassword(String pUserName) throws IllegalOperationException,
            NoSuchObjectException {
        
        Profile p = null;
        try{
            // A lookup failure is logged and rethrown unchanged, so callers can tell an unknown
            // username apart from a failed reset.
            p = getProfile(pUserName);
        } catch (NoSuchObjectException nsoe) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Could not reset password for user with username="
                        + pUserName + " because the user was not found");
            }
            throw nsoe;
        }

        // The actual reset, notification and transaction release happen in resetPassword(Profile).
        return resetPassword(p);
    }


    /**
     * Bans a Profile.
     * 
     * @param pProfile the profile to ban
     * @see com.drasatia.profile.ProfileManager#ban(neo.xredsys.api.profile.Profile)
     * @see com.drasatia.profile.ProfileManager#unban(neo.xredsys.api.profile.Profile)
     * @see com.drasatia.profile.ProfileManager#suspend(neo.xredsys.api.profile.Profile)
     * @see com.drasatia.profile.ProfileManager#pardon(neo.xredsys.api.profile.Profile)
     * @see com.drasatia.profile.ProfileManager#isSuspended(neo.xredsys.api.profile.Profile)
     * @see com.drasatia.profile.ProfileManager#isBanned(neo.xredsys.api.profile.Profile)
     * @see com.drasatia.profile.ProfileManager#getSuspendedProfiles()
     * @see com.drasatia.profile.ProfileManager#getBannedProfiles()
     */
    public void ban(Profile pProfile) throws IllegalOperationException {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Bans profile " + pProfile.getProfilePerson().getId());
        }
        // Ban, suspend, pardon and unban all change the user's status type, which is separate from
        // the activation state set by activate().
        updateState(pProfile, "banned");
    }


    /**
     * Suspends a Profile.
     * 
     * @param pProfile
     * @see com.drasatia.profile.ProfileManager#suspend(neo.xredsys.api.profile.Profile)
     * @see com.drasatia.profile.ProfileManager#pardon(neo.xredsys.api.profile.Profile)
     * @see com.drasatia.profile.ProfileManager#ban(neo.xredsys.api.profile.Profile)
     * @see com.drasatia.profile.ProfileManager#unban(neo.xredsys.api.profile.Profile)
     * @see com.drasatia.profile.ProfileManager#isSuspended(neo.xredsys.api.profile.Profile)
     * @see com.drasatia.profile.ProfileManager#isBanned(neo.xredsys.api.profile.Profile)
     * @see com.drasatia.profile.ProfileManager#getSuspendedProfiles()
     * @see com.drasatia.profile.ProfileManager#getBannedProfiles()
     */
    public void suspend(Profile pProfile) throws IllegalOperationException {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Suspends profile " + pProfile.getProfilePerson().getId());
        }
        updateState(pProfile, "suspended");
    }


    /**
     * @see com.drasatia.profile.ProfileManager#pardon(neo.xredsys.api.profile.Profile)
     */
    public void pardon(Profile pProfile) throws IllegalOperationException {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Pardons profile " + pProfile.getProfilePerson().getId());
        }
        // Pardon and unban both set "enabled", so either one clears a ban as well as a suspension.
        updateState(pProfile, "enabled");
    }


    /**
     * @see com.drasatia.profile.ProfileManager#unban(neo.xredsys.api.profile.Profile)
     */
    public void unban(Profile pProfile) throws IllegalOperationException {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Unbans profile " + pProfile.getProfilePerson().getId());
        }
        // Same target status as pardon.
        updateState(pProfile, "enabled");
    }


    /**
     * @see com.drasatia.profile.ProfileManager#isBanned(neo.xredsys.api.profile.Profile)
     */
    public boolean isBanned(Profile pProfile) {
        return hasState(pProfile, "banned");
    }


    /**
     * @see com.drasatia.profile.ProfileManager#isSuspended(neo.xredsys.api.profile.Profile)
     */
    public boolean isSuspended(Profile pProfile) {
        return hasState(pProfile, "suspended");
    }


    private boolean hasState(Profile pProfile, String pState) {
        // The status is read from the user object for the profile's person, loaded with -1 as in
        // updateState.
        User u = getObjectLoader().getUser(pProfile.getProfilePerson(), -1);
        Type t = u.getStatus();
        // A null status matches no state; a user whose status is named "banned" makes isBanned
        // true and isSuspended false.
        if (t != null && pState.equals(t.getName())) {
            return true;
        }
        return false;
    }


    private void updateState(Profile pProfile, String pState)
            throws IllegalOperationException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Updates state on profile=" +
                         pProfile.getProfilePerson().getId() + " to " + pState);
        }
        UserTransaction trans = null;
        try {
            // Loads a fresh user for the profile's person and locks it, so the status change goes
            // through a user transaction.
            User u = getObjectLoader().getUser(pProfile.getProfilePerson(), -1);
            trans = (UserTransaction)u.lock();
            // The status type is resolved by name in the UserStatus category, for example
            // "banned", "suspended" or "enabled".
            trans.setStatus(getTypeManager().getType(Type.UserStatus, pState));
            trans.update();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("State on profile=" + pProfile.getProfilePerson().getId() +
                             " was successfully updated to " + pState);
            }
        } catch (PersistentStoreException e) {
            LOGGER.error("Unable to update state on profile=" +
                         pProfile.getProfilePerson().getId(), e);
            // Store failures are wrapped in IllegalOperationException, so callers see one checked
            // exception type for every state change.
            throw new IllegalOperationException(e);
        } catch (NoSuchObjectException e) {
            LOGGER.error("Unable to update state on profile=" +
                         pProfile.getProfilePerson().getId(), e);
            // A missing user or status type is wrapped the same way.
            throw new IllegalOperationException(e);
        } finally {
            if (trans != null) {
                // Skipped when lookup or lock failed before a transaction existed.
                trans.release();
            }
        }
    }

    
    /** 
     * @see com.drasatia.profile.ProfileManager#getBannedProfiles()
     */ 
    public Iterator getBannedProfiles() throws PersistentStoreException {
        try {
            // Users are queried by the numeric id of the "banned" status type, and the returned
            // ids are loaded lazily through getProfile(int).
            return new ProfileIterator(PersonManager.getPersonManager().getUsers(
                    getTypeManager().getType(Type.UserStatus, "banned").getId()));
        } catch (SQLException e) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Error caught when finding banned profiles "
                            + e);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("StackTrace:", e);
                }
            }
            // SQLException is wrapped in PersistentStoreException to match the declared exception.
            throw new PersistentStoreException(e);
        }
    }

    
    /**
     * @see com.drasatia.profile.ProfileManager#getSuspendedProfiles()
     */
    public Iterator getSuspendedProfiles() throws PersistentStoreException {
        try {
            // Same query as getBannedProfiles, but for the "suspended" status type.
            return new ProfileIterator(PersonManager.getPersonManager().getUsers(
                    getTypeManager().getType(Type.UserStatus, "suspended").getId()));
        } catch (SQLException e) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Error caught when finding suspended profiles");
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("StackTrace:", e);
                }
            }
            // Wrapped the same way as in getBannedProfiles.
            throw new PersistentStoreException(e);
        }
    }
    
    /**
     * @see neo.nursery.Service#getRevision()
     */
    public String getRevision() {
        return "@@VERSION@@";
    }


    /**
     * @see com.drasatia.profile.ProfileManager#setPassword(neo.xredsys.api.User, java.lang.String,
     *      java.lang.String)
     */
    public void setPassword(User pUser, String pOldPassword, String pNewPassword)
            throws IllegalOperationException {
        PersonTransaction trans = null;
        try {
            // The user is locked as a person transaction, and both the old and the new password
            // are passed to the object updater.
            trans = (PersonTransaction) pUser.lock();
            this.getObjectUpdater().updatePassword(trans, pOldPassword, pNewPassword);
        } finally {
            if (trans != null) {
                try {
                    // A failed release is only logged, so it does not hide an exception from the
                    // update or turn a successful change into a failure.
                    trans.release();
                } catch (IllegalOperationException e) {
                    LOGGER.warn("Could not release transaction:" + e);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("StackTrace:", e);
                    }
                }
            }
        }
    }


}
