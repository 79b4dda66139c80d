package neo.xredsys.api;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neo.xredsys.acl.Role;

/**
 * Transaction object belonging to the {@link neo.xredsys.api.UserImpl}.
 */
public class UserTransactionImpl extends PersonTransactionImpl implements UserTransaction {
    /** The object we're tied to. */
    private UserImpl mUser = null;

    /**
     * mUser is set only after the PersonTransactionImpl constructor returns.
     */
    public UserTransactionImpl(UserImpl person) {
        super(person);
        setObject(person);
    }

    /* (non-Javadoc)
     * @see neo.xredsys.api.IOTransaction#getObject()
     */
    @Override
	public IOObject getObject() {
        return mUser;
    }

    /* (non-Javadoc)
     * @see neo.xredsys.api.IOTransaction#setObject(neo.xredsys.api.IOObject)
     */
    @Override
	public void setObject(IOObject m) {
        mUser = (UserImpl) m;
    }

    /* (non-Javadoc)
     * @see neo.xredsys.api.IOTransaction#refresh()
     */
    @Override
	public void refresh() {
        refreshDates();
        // After refreshing dates, the live user is pointed at this transaction's person record.
        mUser.mPerson = mPerson;
    }

    /* (non-Javadoc)
     * @see neo.xredsys.api.IOTransaction#update()
     */
    @Override
	public boolean update()
            throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {
        // Users are saved and created through the person updater. No user-specific call is made
        // here.
        return IOAPI.getAPI().getObjectUpdater().updatePerson(this);
    }

    /* (non-Javadoc)
     * @see neo.xredsys.api.IOTransaction#create()
     */
    @Override
	public boolean create()
            throws PersistentStoreException, NoSuchObjectException, IllegalOperationException {
        return IOAPI.getAPI().getObjectUpdater().createPerson(this);
    }

    /**
     * Deletes this objects.
     */
    @Override
	public boolean delete() throws PersistentStoreException, NoSuchObjectException, IllegalOperationException{
         return IOAPI.getAPI().getObjectUpdater().deletePerson(this, true);
    }

    /* (non-Javadoc)
     * @see neo.xredsys.api.IOTransaction#release()
     */
    @Override
	public boolean release() throws IllegalArgumentException, IllegalOperationException{
        return IOAPI.getAPI().getLockManager().release(this);
    }

    /**
     * Sets the user's status.
     *
     * @param pStatus the new status.
     */
    @Override
	public void setStatus(Type pStatus) {
        // Writes straight to the live UserImpl, so the new status shows there before update runs.
        mUser.setStatus(pStatus);
    }

    /**
     * Return current status.
     * @return user status.
     */
    @Override
	public Type getStatus() {
        return mUser.getStatus();
    }

    /**
     * @return the time of the last status change.
     */
    @Override
	public Date getStatusChange() {
        return mUser.getStatusChange();
    }

    /**
     * @return the number of failed login attempts.
     */
    @Override
	public int getFailedLoginAttempts() {
        return mUser.getFailedLoginAttempts();
    }

    /**
     * @return the time for the last failed login attempt.
     */
    @Override
	public Date getLastFailedLoginAttempt() {
        return mUser.getLastFailedLoginAttempt();
    }

    /**
     * @return The time of the last login.
     */
    @Override
	public Date getLastLogin() {
        return mUser.getLastLogin();
    }

    /**
     * @return The time for the last password change.
     */
    @Override
	public Date getLastPasswordChange() {
        return mUser.getLastPasswordChange();
    }

  public boolean hasRole(String pRole) {
    return mUser.hasRole(pRole);
  }

	/**
	 * Role, section and group reads come from the live user's caches, as of its last refresh.
	 */
	public Map<ProtectionDomain, List<Role>> getRoles() {
		return mUser.getRoles();
	}

	/**
	 * @see neo.xredsys.api.User#getRoles(int)
	 */
	public Collection getRoles(int pSectionId) {
		return mUser.getRoles(pSectionId);
	}

	/**
	 * @see neo.xredsys.api.User#getSections(java.lang.String)
	 * @deprecated
	 */
	@Deprecated
	public Collection getSections(String pRole) {
		return mUser.getSections(pRole);
	}

	/**
	 * @see neo.xredsys.api.User#getSections()
	 * @deprecated
	 */
	@Deprecated
	public Collection getSections() {
		return mUser.getSections();
	}



    /**
     * @see neo.xredsys.api.User#getSections(java.lang.String, int)
     * @deprecated
     */
    @Deprecated
    public Collection getSections(String pRole, int pPubId) {
        return mUser.getSections(pRole, pPubId);
    }

    /**
     * @see neo.xredsys.api.User#getSections(int)
     * @deprecated
     */
    @Deprecated
    public Collection getSections(int pPubId) {
        return mUser.getSections(pPubId);
    }

	/**
	 * @see neo.xredsys.api.User#getGroups()
	 */
	public String[] getGroups() {
		return mUser.getGroups();
	}

    /**
     * @see neo.xredsys.api.User#getNonInheritSections()
     * @deprecated
     */
    @Deprecated
    public Collection getNonInheritSections() {
        return mUser.getNonInheritSections();
    }

	/**
	 * @see neo.xredsys.api.User#getNonInheritSections(int)
	 * @deprecated
	 */
	@Deprecated
	public Collection getNonInheritSections(int pPubId) {
		return mUser.getNonInheritSections(pPubId);
	}

	/**
	 * @see neo.xredsys.api.User#createAuthToken(java.lang.String, java.util.Date)
	 */
	public String createAuthToken(String pName, Date pExpireDate) {
		// Token operations hit the person manager at once and do not wait for update.
		return mUser.createAuthToken(pName, pExpireDate);
	}

	/**
	 * @see neo.xredsys.api.User#deleteAuthToken(java.lang.String)
	 */
	public void deleteAuthToken(String pName) {
		mUser.deleteAuthToken(pName);
	}

	/**
	 * @see neo.xredsys.api.User#getAuthTokenNames()
	 */
	public Collection getAuthTokenNames() {
		return mUser.getAuthTokenNames();
	}

	/**
	 * @see neo.xredsys.api.User#getAuthToken(java.lang.String)
	 */
	public String getAuthToken(String pName) {
		return mUser.getAuthToken(pName);
	}

	/**
	 * @see neo.xredsys.api.User#getAuthTokenExpireDate(java.lang.String)
	 */
	public Date getAuthTokenExpireDate(String pName) {
		return mUser.getAuthTokenExpireDate(pName);
	}

	/**
	 * @see neo.xredsys.api.User#isAuthTokenValid(java.lang.String)
	 */
	public boolean isAuthTokenValid(String pToken) {
		return mUser.isAuthTokenValid(pToken);
	}

	/**
	 * @see neo.xredsys.api.User#getProtectionDomains()
	 */
    public Set<ProtectionDomain> getProtectionDomains() {
        return mUser.getProtectionDomains();
    }

    @Override
    public Section getDefaultSection() {
        return mUser.getDefaultSection();
    }

    @Override
    public Section getDefaultSection(int pPublicationId) {
        return mUser.getDefaultSection(pPublicationId);
    }
}
