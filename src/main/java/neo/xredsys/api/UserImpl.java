/*
 * A user, extending person data with login-status fields read from an IO user record, roles and
 * protection domains from the ACL manager and relation loader, per-publication section lists,
 * group names, and auth tokens. Token calls go to PersonManager, and any SQLException becomes a
 * PersistentStoreException that names the user and token and keeps the cause. Roles, protection
 * domains and group names are cached in fields. refresh reloads the person and IO user and then
 * clears those caches. Edits go through the UserTransactionImpl returned by
 * getTransactionObjectImpl.
 */
package neo.xredsys.api;

import com.google.common.collect.ImmutableSet;

import java.security.AccessControlException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neo.nursery.GlobalBus;
import neo.util.ExceptionUtil;
import neo.util.collection.FetchList;
import neo.xredsys.UserAuthToken;
import neo.xredsys.acl.ACLManager;
import neo.xredsys.acl.Role;
import neo.xredsys.api.fetcher.SectionFetcher;
import neo.xredsys.content.person.PersonManager;
import neo.xredsys.persistent.PersistentFactory;

/**
 * A UserImpl object is used to access information stored in a user entry.
 */
public class UserImpl extends PersonImpl implements User {

    /**
     * Group names cached by getGroups, null until first use; setGroups and refresh replace it.
     */
    private String[] mGroups = null;
    private Map<String, FetchList<Section>> mSections = new HashMap<String, FetchList<Section>>();
    /**
     * Unmodifiable map of roles per protection domain, loaded once by getRoles and cleared by
     * refresh.
     */
    private Map<ProtectionDomain, List<Role>> mRoles;
    /** My IO <code>User</code> object. */
    private neo.xredsys.User mIOUser = PersistentFactory.createUser();

	/**
	 * Immutable snapshot from the relation loader, reloaded whenever it is null or empty.
	 */
	private Set<ProtectionDomain> mProtectionDomains;

    /**
     * Default Constructor.
     */
    public UserImpl(){
	super();
    }

    public UserImpl(Person pPerson){
	// The argument must be a PersonImpl, or the cast throws ClassCastException.
	super((PersonImpl)pPerson);
    }


    /**
     * Creates a new user object based on a Person object and a user object.
     *
     * @param pPerson the person this user is based on.
     * @param pUser the underlying IO user object.
     */
    UserImpl(PersonImpl pPerson,neo.xredsys.User pUser){
        this(pPerson);
        // Overwrites the IO user that the field initializer created during this(pPerson).
        mIOUser = pUser;
    }

    /**
     * Return current status.
     * @return user status.
     */
    public Type getStatus() {
        // Status is stored as an id and turned into a Type of kind UserStatus by the type manager.
        return IOAPI.getAPI().getTypeManager().getType(Type.UserStatus, mIOUser.getStatusID());
    }

    /**
     * Sets the user's status.
     * @param type
     */
    protected void setStatus(Type type) {
        mIOUser.setStatusID(type.getId());
    }

    /**
     * @return the time of the last status change.
     */
    public Date getStatusChange() {
        return mIOUser.getStatusChange();
    }

    /**
     * @return the number of failed login attempts.
     */
    public int getFailedLoginAttempts() {
        return mIOUser.getFailedLoginAttempts();
    }

    /**
     * @return the time for the last failed login attempt.
     */
    public Date getLastFailedLoginAttempt() {
        return mIOUser.getLastFailedLoginAttempt();
    }

    /**
     * @return The time of the last login.
     */
    public Date getLastLogin() {
        return mIOUser.getLastLogin();
    }

    /**
     * @return The time for the last password change.
     */
    public Date getLastPasswordChange() {
        return mIOUser.getLastPasswordChange();
    }

     /* (non-Javadoc)
     * @see neo.xredsys.api.IOObject#getTransactionObjectImpl()
     */
    @Override
	public IOTransaction getTransactionObjectImpl() {
        return new UserTransactionImpl(this);
    }

	/**
	 * @return The raw IO User object.
	 */
	protected neo.xredsys.User getIOUser() {
		return mIOUser;
	}

	/**
	 * Sets the raw IO User object.
	 * @param pIOUser The raw IO User object.
	 */
	protected void setIOUser(neo.xredsys.User pIOUser) {
		mIOUser = pIOUser;
	}

	@Override
    public void refresh() {
    	// The person is reloaded first, then the IO user by id, then the caches are dropped so the
    	// next getters rebuild them from fresh data.
    	super.refresh();
    	setIOUser(IOUtil.getIOUser(getId()));
    	mSections.clear();
    	mProtectionDomains = null;
    	mRoles = null;
    	mGroups = null;
    	mUserGroups = null;
    }

    public boolean hasRole(String pRole) {
    	ACLManager aclManager = getACLManager();
    	// True only when the ACL manager returns at least one domain where the user holds this
    	// role; null or empty gives false.
    	List<ProtectionDomain> domains = aclManager.getProtectionDomains(this, pRole);
    	return domains != null && !domains.isEmpty();
    }

	@Override
	public Map<ProtectionDomain, List<Role>> getRoles() {
		if (mRoles == null) {
			ACLManager aclManager = getACLManager();
			// Wrapped unmodifiable so callers cannot change the cached map.
			mRoles = Collections.unmodifiableMap(aclManager.getRoles(this));
		}
		return mRoles;
	}

	/**
	 * @see neo.xredsys.api.User#getSections(java.lang.String, int)
	 */
	public Collection<Section> getSections(String pRole, int pubId) {
		// Result list backed by a SectionFetcher; the visitor below adds section ids to it.
		final FetchList<Section> sections = new FetchList<Section>(new SectionFetcher());
		Publication pub = getObjectLoader().getPublication(pubId);
		APIUtil.resolveUserSectionsForPublication(this, pub, new APIUtil.SectionVisitor() {
			public boolean visit(Section pSection) {
				Collection<String> roles = getRoles(pSection.getId());
				// Sections where the user has no section-type role are skipped. With pRole null,
				// every other visited section is added; otherwise only sections whose role names
				// contain pRole are added, so roles {editor} with pRole "editor" is added and with
				// "admin" is not.
				if (roles == null || roles.isEmpty()) {
					return true;
				}
				if (pRole == null || roles.contains(pRole)) {
					sections.add(pSection.getId());
				}
				return true;
			}
		});
		return sections;
	}

	/**
	 * Names of the section-type roles held in either the section's protection domain or its
	 * publication's domain, merged in a HashSet so duplicates collapse.
	 */
	public Collection<String> getRoles(int pSectionId) {
		Collection<String> roleNames = new HashSet<String>();

		try {
			Section section = getObjectLoader().getSection(pSectionId);
			// Roles for the publication's domain are used together with those of the section's own
			// domain.
			List<Role> roles = getRoles().get(getObjectLoader().getPublicationById(section.getOwnerPublicationId()).getProtectionDomain());
			List<Role> sectionRoles = getRoles().get(section.getProtectionDomain());
			// Either list may be missing; with only one present, that list is used unchanged.
			if (roles == null) {
				roles = sectionRoles;
			} else if (sectionRoles != null) {
				// Copies before addAll so the list held in the cached roles map is not altered.
				roles = new ArrayList<Role>(roles);
				roles.addAll(sectionRoles);
			}
			if (roles != null) {
				for (Role role : roles) {
					// Only roles of type "section" count; the constant comes first, so a null type
					// simply fails the test.
					if ("section".equals(role.getType())) {
						roleNames.add(role.getName());
					}
				}
			}
		} catch (java.security.AccessControlException ignore) {
		}
		return roleNames;
	}

	/**
	 * @see neo.xredsys.api.User#getSections(java.lang.String)
	 */
	public Collection<Section> getSections(String pRole) {
		// Uses the user's own owner publication.
		return getSections(pRole, getOwnerPublicationId());
	}

	/**
	 * @see neo.xredsys.api.User#getSections()
	 */
	public Collection<Section> getSections() {
		return getSections(null);
	}

	/**
	 * @see neo.xredsys.api.User#getSections(int)
	 */
	public Collection<Section> getSections(int pubId) {
		return getSections(null, pubId);
	}

	/**
	 * Replaces the cached names, so getGroups returns this array as given instead of deriving
	 * names from the user's groups.
	 */
	public synchronized void setGroups(String[] pGroups) {
		mGroups = pGroups;
	}
  /**
  * @see neo.xredsys.api.Person#getGroups()
  */
  public String[] getGroups() {
    // Built once from getUserGroups, keeping the same order, one name per group.
    if (mGroups == null) {
    	UserGroup[] userGroups = this.getUserGroups();
    	mGroups = new String[userGroups.length];
    	for(int i=0; i< userGroups.length; i++) {
    		UserGroup userGroup = userGroups[i];
    		mGroups[i] = userGroup.getName();
    	}
    }
    return mGroups;
  }

  /**
   * @see neo.xredsys.api.User#getNonInheritSections()
   */
  public Collection<Section> getNonInheritSections() {
	return getNonInheritSections(getOwnerPublicationId());
  }


  /**
   * @see neo.xredsys.api.User#getNonInheritSections(int)
   */
  public Collection<Section> getNonInheritSections(int pPubId) {
    	final FetchList<Section> sections = new FetchList<Section>(new SectionFetcher());
		Publication pub = getObjectLoader().getPublication(pPubId);
		APIUtil.resolveUserSectionsForPublication(this, pub, new APIUtil.SectionVisitor() {
			public boolean visit(Section pSection) {
				// Keeps only non-null sections that do not inherit access and belong directly to
				// pPubId.
				if (pSection != null &&
						pSection.getInheritAccess() == false &&
						pSection.getOwnerPublicationId() == pPubId) {
					sections.add(pSection);
				}
				return true;
			}
		});
		return sections;
  }

  /* (non-Javadoc)
   * @see neo.xredsys.api.User#createAuthToken(java.lang.String, java.util.Date)
   */
  public String createAuthToken(String pName, Date pExpireTime) {
      PersonManager pm = this.getPersonManager();
      UserAuthToken uat = null;

      try {
          // On SQLException the message names the user id and token name, and the original
          // exception becomes the cause.
          uat = pm.createUserAuthToken(this.getId(), pName, pExpireTime);
      } catch(SQLException e) {
          String msg = "Unable to create auth token for id=";
          msg += this.getId();
          msg += " authTokenName=";
          msg += pName;
      	throw (PersistentStoreException)ExceptionUtil.initCause(new PersistentStoreException(msg), e);
      }

      // Null when the manager returned no token object.
      return (uat != null)? uat.getToken() : null;
  }

  /* (non-Javadoc)
   * @see neo.xredsys.api.User#deleteAuthToken(java.lang.String)
   */
  public void deleteAuthToken(String pName) {
      PersonManager pm = this.getPersonManager();

      try {
          pm.deleteUserAuthToken(this.getId(), pName);
      } catch (SQLException e) {
          String msg = "Unable to remove auth token ";
          msg += pName;
          msg += " for user ";
          msg += this.getUrl();
          throw (PersistentStoreException)ExceptionUtil.initCause(new PersistentStoreException(msg), e);
      }

      return;
  }

  /* (non-Javadoc)
   * @see neo.xredsys.api.User#getAuthTokenNames()
   */
  public Collection getAuthTokenNames() {
      PersonManager pm = this.getPersonManager();

      try {
          return pm.getUserAuthTokenNames(this.getId());
      } catch (SQLException e) {
          String msg = "Unable to get auth token names for user ";
          msg += this.getUrl();
          throw (PersistentStoreException)ExceptionUtil.initCause(new PersistentStoreException(msg), e);
      }
  }

  /* (non-Javadoc)
   * @see neo.xredsys.api.User#getAuthToken(java.lang.String)
   */
  public String getAuthToken(String pName) {
      PersonManager pm = this.getPersonManager();
      UserAuthToken uat = null;

      try {
          // Looks up by user id and token name; a missing token gives null below rather than an
          // exception.
          uat = pm.getUserAuthToken(this.getId(), pName);
      } catch(SQLException e) {
          String msg = "Unable to get auth token for id=";
          msg += this.getId();
          msg += " authTokenName=";
          msg += pName;
      	throw (PersistentStoreException)ExceptionUtil.initCause(new PersistentStoreException(msg), e);
      }

      return (uat != null)? uat.getToken() : null;
  }

  /* (non-Javadoc)
   * @see neo.xredsys.api.User#isAuthTokenValid(java.lang.String)
   */
  public boolean isAuthTokenValid(String pToken) {
      PersonManager pm = this.getPersonManager();
      try {
          // Checks the token string against this user's id only.
          return pm.isUserAuthTokenValid(this.getId(), pToken);
      } catch (SQLException e) {
          String msg = "Unable to validate auth token for id=";
          msg += this.getId();
          msg += " authToken=";
          msg += pToken;
          throw (PersistentStoreException)ExceptionUtil.initCause(new PersistentStoreException(msg), e);
      }
  }

  /* (non-Javadoc)
   * @see neo.xredsys.api.User#getAuthTokenExpireDate(java.lang.String)
   */
  public Date getAuthTokenExpireDate(String pName) {
      PersonManager pm = this.getPersonManager();

      try {
          return pm.getUserAuthTokenExpireDate(this.getId(), pName);
      } catch(SQLException e) {
          String msg = "Unable to get auth token expire date ";
          msg += " for token=";
          msg += pName;
          msg += " user=";
          msg += this.getUrl();
          throw (PersistentStoreException)ExceptionUtil.initCause(new PersistentStoreException(msg), e);
      }
  }

  /**
   * @see neo.xredsys.api.User#getProtectionDomains()
   */
  public Set<ProtectionDomain> getProtectionDomains() {
	  // An empty set is not treated as cached, so a user with no domains is queried again on every
	  // call.
	  if (mProtectionDomains == null || mProtectionDomains.isEmpty()) {
		  mProtectionDomains = ImmutableSet.copyOf(getAPI().getRelationLoader().getProtectionDomains(this));
	  }
	  return mProtectionDomains;
  }

    @Override
    public Section getDefaultSection() {
        return getDefaultSection(getOwnerPublicationId());
    }

    @Override
    public Section getDefaultSection(int pPublicationId) {
        try {
            // The normal path is the publication's default section; an AccessControlException here
            // switches to searching the user's own roles.
            return getObjectLoader().getPublicationById(pPublicationId).getDefaultSection();
        } catch (java.security.AccessControlException e) {
            // Try to find an appropriate section
            Map<ProtectionDomain, List<Role>> userRoles = getRoles();
            for (Map.Entry<ProtectionDomain, List<Role>> entry : userRoles.entrySet()) {
                ProtectionDomain domain = entry.getKey();
                // Only section domains of the requested publication are considered.
                if (!"section".equals(domain.getType()) || domain.getPublicationId() != pPublicationId) {
                    continue;
                }
                for (Role role : entry.getValue()) {
                    // Is it a section level role
                    if ("section".equals(role.getType())) {
                        // The domain context is parsed as an IOHashKey to load the section. The
                        // first section allowed as a home section is returned, so with several
                        // candidates the map's iteration order decides which one.
                        IOHashKey hashKey = IOHashKey.valueOf(domain.getContext());
                        Section section = (Section)IOAPI.getAPI().getObjectLoader().getObject(hashKey);
                        if (section.isAllowedAsHomeSection()) {
                            return section;
                        }
                    }
                }
            }
        }
        // Reached when the fallback finds no section allowed as a home section.
        return null;
    }

    // Returns the manager of this object type (user)
    protected PersonManager getPersonManager() {
	return PersonManager.getPersonManager();
    }

    protected ObjectLoader getObjectLoader() {
        return IOAPI.getAPI().getObjectLoader();
    }


    /**
     * Returns the ACL manager.
     */
    protected ACLManager getACLManager() {
        // Looked up on the GlobalBus on every call, not cached.
        return (ACLManager)GlobalBus.lookupSafe("/neo/io/managers/ACLManager");
    }
}
