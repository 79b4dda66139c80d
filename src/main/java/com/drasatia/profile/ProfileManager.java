/*
 * Declares the profile operations: creating through a ProfileTransaction, JAAS login, activation,
 * banning, suspension and their reversal, lookup, locking, updating, deletion and password
 * handling.
 */
package com.drasatia.profile;

import java.util.Iterator;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import neo.xredsys.api.IllegalOperationException;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.User;
import neo.xredsys.api.profile.Profile;
import neo.xredsys.api.profile.ProfileTransaction;
import neo.xredsys.content.type.ArticleType;

public interface ProfileManager {

    ProfileTransaction create();

    String create(ProfileTransaction trans) throws IllegalOperationException;

    /**
     * Returns a LoginContext, which getUser(LoginContext) accepts to resolve the User.
     */
    LoginContext login(String username, String password)
            throws LoginException;

    void activate(Profile profile) throws IllegalOperationException;

    boolean isActive(Profile profile);

    void ban(Profile profile) throws IllegalOperationException;

    void suspend(Profile profile) throws IllegalOperationException;

    void pardon(Profile profile) throws IllegalOperationException;

    void unban(Profile profile) throws IllegalOperationException;

    boolean isBanned(Profile profile);

    boolean isSuspended(Profile profile);

    Profile getProfile(int id) throws NoSuchObjectException;

    Profile getProfile(String key) throws NoSuchObjectException;

    void update(ProfileTransaction trans) throws IllegalOperationException;

    /**
     * Returns a ProfileTransaction, the type that update accepts.
     */
    ProfileTransaction lock(Profile profile) throws IllegalOperationException;

    /**
     * Returns a raw Iterator, as do getBannedProfiles and getSuspendedProfiles, so callers must
     * cast the elements.
     */
    Iterator getUnactivatedProfiles() throws PersistentStoreException;

    void delete(Profile profile) throws IllegalOperationException;

    /**
     * Both resetPassword overloads return a String. This one takes a String key, and it can also
     * throw NoSuchObjectException.
     */
    String resetPassword(String userkey) throws IllegalOperationException,
            NoSuchObjectException;

    String resetPassword(Profile profile) throws IllegalOperationException;

    ArticleType[] getProfileTypes(int defaultId);

    User getUser(LoginContext lc) throws NoSuchObjectException;

    User getUser(Subject subject) throws NoSuchObjectException;

    Iterator getBannedProfiles() throws PersistentStoreException;

    Iterator getSuspendedProfiles() throws PersistentStoreException;

    void setPassword(User user, String oldPassword, String newPassword)
            throws IllegalOperationException;

}
