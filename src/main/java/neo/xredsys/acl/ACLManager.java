/*
 * Tracks which roles members hold in protection domains, storing grants through the
 * AccessControlListDAO and building Role objects whose permissions come from the RoleManager for a
 * domain-specific path. A protection domain without a positive id is first swapped for its stored
 * form, looked up by context. Role definitions are cached in two concurrent maps, one by id and
 * one by name and type, filled under a single lock after a second cache check; deleting grants
 * evicts cache entries. Write methods without a Transaction run their transactional overload
 * inside ContentManager.doTransaction, and group membership is walked recursively with a seen-set
 * so inherited roles and domains are included. All six collaborators must be set through the
 * setters before startService runs.
 */
package neo.xredsys.acl;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.net.URI;
import java.security.Permissions;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import neo.dbaccess.ReentrantTransactionOperation;
import neo.dbaccess.Transaction;
import neo.nursery.AbstractNurseryService;
import neo.xredsys.api.IOHashKeyProtectionDomain;
import neo.xredsys.api.Member;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.ProtectionDomain;
import neo.xredsys.api.User;
import neo.xredsys.api.UserGroup;
import neo.xredsys.auth.RoleManager;
import neo.xredsys.content.ContentManager;
import neo.xredsys.dao.AccessControlListDAO;
import neo.xredsys.dao.ProtectionDomainDAO;
import neo.xredsys.dao.RoleDAO;
import neo.xredsys.dao.UserGroupDao;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

/**
 * The ACL manager is responsible for deliver role information for principal in a protection domain.
 */
public class ACLManager extends AbstractNurseryService {

    protected final Logger mLogger = Logger.getLogger(getClass());
    private RoleManager mRoleManager;
    private RoleDAO mRoleDAO;
    private ProtectionDomainDAO mProtectionDomainDAO;
    private AccessControlListDAO mAccessControlListDAO;
    private ContentManager mContentManager;
    private UserGroupDao mUserGroupDao;
    /**
     * Cache of base role definitions by role id; addToCache and clearRoleCache always update this
     * map and mRolesByNameAndType together, so a role is present in both or in neither.
     */
    private final Map<Integer, Role> mRolesByIds = new ConcurrentHashMap<Integer, Role>();
    /**
     * Cache of the same Role instances keyed by name and type; lookups build a fresh RoleCacheKey,
     * which works only because that key defines value equality.
     */
    private final Map<RoleCacheKey, Role> mRolesByNameAndType = new ConcurrentHashMap<RoleCacheKey, Role>();
    /**
     * Guards cache loads and evictions: every addToCache call runs while holding it, and clears
     * take it too, so no load can slip in between the two map updates of a clear.
     */
    private final Object mRoleCacheLock = new Object();

    /**
     * Validate.notNull throws IllegalArgumentException, so the service refuses to start until
     * every setter below has supplied a collaborator.
     */
    protected void startService() {
        Validate.notNull(mRoleManager, "RoleManager can not be null");
        Validate.notNull(mRoleDAO, "RoleDAO can not be null");
        Validate.notNull(mProtectionDomainDAO, "ProtectionDomainDAO can not be null");
        Validate.notNull(mAccessControlListDAO, "AccessControlListDAO can not be null");
        Validate.notNull(mContentManager, "ContentManager can not be null");
        Validate.notNull(mUserGroupDao, "UserGroupDAO can not be null");
    }

    protected void stopService() {

    }

    /**
     * Checks only grants recorded directly for this member id; roles inherited through user groups
     * are not consulted here, unlike getRoles.
     */
    public boolean hasRole(Member pMember, ProtectionDomain pProtectionDomain, Role pRole) {
        try {
            ProtectionDomain protectionDomain = getPersistentProtectionDomain(pProtectionDomain);
            // The DAO returns role ids grouped by protection domain id, so the answer is read from
            // the entry for the resolved domain's id.
            Map<Integer, List<Integer>> roleIds =
                    mAccessControlListDAO.getRoleIds(Collections.singleton(pMember.getId()), protectionDomain);
            List<Integer> roles = roleIds.get(protectionDomain.getId());
            // A missing entry for the domain and a list without the role's id both mean no grant;
            // the role is matched by id only, not by name or type.
            if (roles == null || !roles.contains(pRole.getId())) {
                return false;
            }
            return true;
        } catch (NoSuchObjectException ignore) {
            return false;
        } catch (SQLException e) {
            throw new PersistentStoreException(
                    String.format("Unable to check role %s for member %s in protection domain %s", pRole.getName(),
                            pMember.getName(), pProtectionDomain.toString()), e);
        }
    }

    /**
     * Adds a role for a specific server and protection context .
     *
     * @param pMember the logged in user
     * @param pDomain the protection domain
     * @param pRole   the role to add
     */
    public void addRole(Member pMember, ProtectionDomain pDomain, Role pRole) {
        // Delegates to the list overload, which opens its own transaction through the
        // ContentManager.
        addRoles(pMember, pDomain, Collections.singletonList(pRole));
    }

    /**
     * Adds a role for a specific server and protection context .
     *
     * @param pTransaction the transaction
     * @param pMember      the logged in user
     * @param pDomain      the protection domain
     * @param pRole        the role to add
     */
    public void addRole(Transaction pTransaction, Member pMember, ProtectionDomain pDomain, Role pRole) {
        // Wraps the single role in a list so the same DAO path is used inside the caller's
        // transaction.
        addRoles(pTransaction, pMember, pDomain, Collections.singletonList(pRole));
    }

    /**
     * Adds several roles for a specific server and protection context.
     *
     * @param pTransaction the transaction
     * @param pMember      the logged in user
     * @param pDomain      the protection domain
     * @param pRoles       a list of roles
     */
    public void addRoles(Transaction pTransaction, Member pMember, ProtectionDomain pDomain,
                         final List<Role> pRoles) {
        // A domain built only from its context is replaced by the stored instance with an id
        // before the DAO sees it; this resolution does not use pTransaction.
        final ProtectionDomain protectionDomain = getPersistentProtectionDomain(pDomain);
        try {
            mAccessControlListDAO.addRoles(pTransaction, pMember.getId(), protectionDomain, pRoles);
        } catch (SQLException e) {
            // The message shows the caller's domain rather than the resolved one, so it is
            // readable even when resolution returned a different object.
            throw new PersistentStoreException(String.format("Unable to add roles %s for member %s in protection domain %s",
                    pRoles, pMember.getName(), pDomain.toString()), e);
        }
    }


    /**
     * Add the given role to all members in the given collection
     *
     * @param pMembers          the members to which to assign the role to
     * @param pProtectionDomain the protection domain the role should be valid on
     * @param pRole             the role to assign
     */
    public void addRoleToMembers(Collection<? extends Member> pMembers, ProtectionDomain pProtectionDomain, Role pRole) {
        ProtectionDomain protectionDomain = getPersistentProtectionDomain(pProtectionDomain);
        // Collections2.transform yields a lazy view, so member ids are read as the DAO iterates
        // the collection and pMembers must not change meanwhile.
        Collection<Integer> ids = Collections2.transform(pMembers, new Function<Member, Integer>() {
            public Integer apply(Member from) {
                return from.getId();
            }
        });

        try {
            // One bulk DAO call grants the role to every member id; unlike addRoles it runs
            // without an explicit Transaction.
            mAccessControlListDAO.addRoles(ids, protectionDomain, Collections.singletonList(pRole));
        } catch (SQLException e) {
            throw new PersistentStoreException(String.format("Unable to assign role %s to members %s", pRole.getName(), pMembers), e);
        }
    }


    /**
     * Adds several roles for a specific server and protection context.
     *
     * @param pMember           the logged in user
     * @param pProtectionDomain the protection domain
     * @param pRoles            a list of roles
     */
    public void addRoles(final Member pMember, final ProtectionDomain pProtectionDomain, final List<Role> pRoles) {
        try {
            // The work runs inside a ContentManager transaction; SQLExceptions from it or from the
            // operation surface here and are rewrapped as PersistentStoreException.
            mContentManager.doTransaction(new ReentrantTransactionOperation() {
                public void execute(Transaction t) throws SQLException {
                    // Calls the transactional overload with the transaction the ContentManager
                    // supplies, so domain resolution and the insert share that call.
                    ACLManager.this.addRoles(t, pMember, pProtectionDomain, pRoles);
                }
            });
        } catch (SQLException e) {
            throw new PersistentStoreException(String.format("Unable to add roles %s for member %s in protection domain %s",
                    pRoles, pMember.getName(), pProtectionDomain.toString()), e);
        }
    }

    /**
     * Returns roles as a map user protection domains, allows easy displaying of roles.
     *
     * @param pMember the logged in user
     * @return a Map of roles, the key for the map is the protection domain and the value is a list of Role-objects
     */
    public Map<ProtectionDomain, List<Role>> getRoles(Member pMember, ProtectionDomain pProtectionDomain) {
        // Holds the member's own id plus every group it belongs to, directly or through nested
        // groups, so roles granted to any of them are returned.
        Set<Integer> memberIds = new HashSet<Integer>();
        // For a user 5 in group 10, where group 10 is itself in group 20, the set becomes {5, 10,
        // 20}.
        resolveGroups(pMember, memberIds);


        try {
            Map<ProtectionDomain, List<Role>> roles = new HashMap<ProtectionDomain, List<Role>>();
            // A null domain is passed through to the DAO unchanged, which is how getRoles(Member)
            // asks without a domain filter.
            getRolesForMember(memberIds, pProtectionDomain, roles);

            return roles;
        } catch (SQLException e) {
            throw new PersistentStoreException(
                    String.format("Unable to get roles for member %s in protection domain %s", pMember.getName(),
                            pProtectionDomain), e);
        }
    }

    /**
     * Same as getRoles with no domain filter; the null travels through getRolesForMember to the
     * DAO.
     */
    public Map<ProtectionDomain, List<Role>> getRoles(Member pMember) {
        return getRoles(pMember, null);
    }

    /**
     * Adds the member's id first, then recurses into each group not yet seen; the contains check
     * ends cycles such as group A in B and B in A, and stops a group reached twice from being
     * walked twice.
     */
    private void resolveGroups(Member pMember, Set<Integer> pMemberIds) {
        pMemberIds.add(pMember.getId());
        for (Member member : pMember.getUserGroups()) {
            if (!pMemberIds.contains(member.getId())) {
                resolveGroups(member, pMemberIds);
            }
        }
    }


    /**
     * Fills pRoles with one entry per protection domain id returned by the DAO, loading each
     * domain by id and turning each role id into a domain-specific copy of the cached base role.
     */
    private void getRolesForMember(Set<Integer> pMemberIds, ProtectionDomain pProtectionDomain,
                                   Map<ProtectionDomain, List<Role>> pRoles) throws SQLException {
        ProtectionDomain persistentDomain = null;
        // Only a supplied domain is resolved; with null there is nothing to look up by context.
        if (pProtectionDomain != null) {
            persistentDomain = getPersistentProtectionDomain(pProtectionDomain);
        }
        Map<Integer, List<Integer>> roleIds =
                mAccessControlListDAO.getRoleIds(pMemberIds, persistentDomain);

        for (Map.Entry<Integer, List<Integer>> entry : roleIds.entrySet()) {
            // Each domain id in the result costs one DAO lookup, and role definitions come from
            // the id cache.
            ProtectionDomain domain = getProtectionDomain(entry.getKey());
            List<Role> roles = new ArrayList<Role>();
            for (Integer roleId : entry.getValue()) {
                roles.add(constructRoleOnDomain(getRole(roleId), domain));
            }
            // The DAO map has one key per domain id, so each domain gets a single list holding
            // roles from all member ids combined.
            pRoles.put(domain, roles);
        }
    }

    /**
     * Returns the shared cached base role for an id, loading it from the RoleDAO on a miss;
     * callers must not change it, which is why constructRoleOnDomain builds new instances.
     */
    private Role getRole(Integer pRoleId) {
        Role rootRole = getRoleByRoleIdFromCache(pRoleId);
        if (rootRole == null) {
            // The cache is checked again while holding the lock, so when several threads miss the
            // same id at once only the first loads it and the rest read its result.
            synchronized (mRoleCacheLock) {
                rootRole = getRoleByRoleIdFromCache(pRoleId);
                if (rootRole == null) {
                    try {
                        if (mLogger.isDebugEnabled()) {
                            mLogger.debug("Loading role from database with roleId : " + pRoleId);
                        }
                        rootRole = mRoleDAO.getRole(pRoleId);
                        // Stores the loaded role under both its id and its name and type, so a
                        // later getRole(name, type) also hits.
                        addToCache(rootRole);
                    } catch (SQLException e) {
                        throw new PersistentStoreException("Unable to get role by id "+pRoleId,e);
                    }
                }
            }
        } else {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Loading role from cache : " + rootRole);
            }
        }

        return rootRole;
    }

    /**
     * A freshly built key finds an existing entry because RoleCacheKey compares name and type by
     * value.
     */
    private Role getRoleByNameAndTypeFromCache(String pRoleName, String pRoleType){
        RoleCacheKey roleCacheKey = new RoleCacheKey(pRoleName, pRoleType);
        return mRolesByNameAndType.get(roleCacheKey);
    }

    private Role getRoleByRoleIdFromCache(int pRoleId){
        return mRolesByIds.get(pRoleId);
    }

    /**
     * Callers in this class hold mRoleCacheLock when calling this, which keeps the two maps in
     * step.
     */
    private void addToCache(Role pRole){
        RoleCacheKey cacheKey = new RoleCacheKey(pRole.getName(),pRole.getType());
        mRolesByNameAndType.put(cacheKey,pRole);
        mRolesByIds.put(pRole.getId(),pRole);
        if (mLogger.isDebugEnabled()){
            mLogger.debug("Caching role : " + pRole);
        }
    }

    /**
     * Empties both maps under the lock, so every later lookup reloads its role from the RoleDAO.
     */
    public void clearRoleCache(){
        mLogger.debug("Clearing all role from cache ...");
        synchronized (mRoleCacheLock){
          mRolesByIds.clear();
          mRolesByNameAndType.clear();
        }
    }

    /**
     * Evicts one role from both maps by the name, type and id carried by pRole.
     */
    private void clearRoleCache(Role pRole){
        if (mLogger.isDebugEnabled()){
            mLogger.debug("Clearing role : " + pRole +" from cache." );
        }
        RoleCacheKey roleCacheKey = new RoleCacheKey(pRole.getName(),pRole.getType());
        synchronized (mRoleCacheLock){
            mRolesByNameAndType.remove(roleCacheKey);
            mRolesByIds.remove(pRole.getId());
        }
    }

    /**
     * A positive id marks a domain as already stored and it is returned as given; otherwise the
     * stored domain is fetched by context inside the caller's transaction.
     */
    public ProtectionDomain getPersistentProtectionDomain(Transaction pTransaction, final ProtectionDomain pProtectionDomain) {
        try {
            return pProtectionDomain.getId() > 0 ? pProtectionDomain : mProtectionDomainDAO
                    .get(pTransaction, pProtectionDomain.getContext());
        } catch (SQLException e) {
            throw new PersistentStoreException("Unable to get protection domain", e);
        }
    }

    /**
     * Same rule as the transactional overload: an id of zero or below triggers a DAO lookup by
     * context outside any explicit transaction.
     */
    public ProtectionDomain getPersistentProtectionDomain(final ProtectionDomain pProtectionDomain) {
        if (pProtectionDomain.getId() > 0)
            return pProtectionDomain;

        try {
            return mProtectionDomainDAO.get(pProtectionDomain.getContext());
        } catch (SQLException e) {
            throw new PersistentStoreException("Unable to get protection domain", e);
        }
    }

    /**
     * Clones a role by instanciating a new one with the permission on the protection domain added to them
     *
     * @param pRole             the role to clone
     * @param pProtectionDomain the domain on which the permissions should be valid
     * @return the cloned role
     */
    private Role constructRoleOnDomain(Role pRole, ProtectionDomain pProtectionDomain) {
        // Derives the path the RoleManager is asked about: an IOHashKeyProtectionDomain for object
        // 42 gives "42", or "-42" when its type is "publication"; any other domain uses the string
        // form of its context.
        String path = "";
        if (pProtectionDomain instanceof IOHashKeyProtectionDomain) {
            IOHashKeyProtectionDomain domain = (IOHashKeyProtectionDomain) pProtectionDomain;
            path = Integer.toString(domain.getObjectId());
            if ("publication".equals(pProtectionDomain.getType())) {
                path = "-" + path;
            }
        } else {
            path = pProtectionDomain.getContext().toString();
        }
        // Permissions for this role are looked up by the derived path together with the role's
        // name and type.
        Permissions permissions = mRoleManager.getPermissions(path, pRole.getName(), pRole.getType());

        // add the role's publication permissions, except on content type domains
        if (pProtectionDomain.getPublicationId() > 0 && !"contenttype".equals(pProtectionDomain.getType())) {
            mRoleManager.getPermissions(String.valueOf(pProtectionDomain.getPublicationId()), pRole.getName(),
                    "publication", permissions);
        }

        // A new RoleImpl carries the base role's id, name and type with these domain-specific
        // permissions, leaving the cached base role untouched.
        return new RoleImpl(pRole.getId(), pRole.getName(), pRole.getType(), permissions);
    }

    public List<ProtectionDomain> getProtectionDomains(Member pMember) {
        // Passes an empty role-name array to the filtered overload.
        return getProtectionDomains(pMember, new String[]{});
    }

    public List<ProtectionDomain> getProtectionDomains(Member pMember, String... pRoles) {
        List<ProtectionDomain> protectionDomains = new LinkedList<ProtectionDomain>();


        // The ids come from a HashSet, so the returned order is unspecified; each domain is loaded
        // with its own DAO call.
        for (Integer proDomainId : resolveProtectionDomainsFor(pMember, pRoles)) {
            try {
                protectionDomains.add(mProtectionDomainDAO.get(proDomainId));
            } catch (SQLException e) {
                throw new PersistentStoreException("Unable to get protection domain", e);
            }
        }
        return protectionDomains;
    }

    /**
     * For a User, collects domains granted directly plus those of each group from getUserGroups
     * and their parent groups; for a UserGroup, the walk starts from the ids returned by
     * getMemberShipsForGroup for that group; any other Member type yields an empty set.
     */
    Set<Integer> resolveProtectionDomainsFor(Member pMember, String[] pRoles) throws PersistentStoreException {
        try {
            Set<Integer> protectionDomains = new HashSet<Integer>();
            // Shared across all branches of the walk so a group reached through several paths is
            // queried only once.
            Set<Integer> alreadyResolved = new HashSet<Integer>();
            if (pMember instanceof User) {
                protectionDomains.addAll(mAccessControlListDAO.getProtectionDomainIds(pMember.getId(), pRoles));

                for (UserGroup group : pMember.getUserGroups()) {
                    resolveProtectionDomainsRecursiveForGroup(group.getId(), protectionDomains, pRoles, alreadyResolved);
                }

            } else if (pMember instanceof UserGroup) {
                for (final int pGroupId : getUserGroupDAO().getMemberShipsForGroup(pMember.getId())) {
                    resolveProtectionDomainsRecursiveForGroup(pGroupId, protectionDomains, pRoles, alreadyResolved);
                }
            }
            return protectionDomains;
        } catch (SQLException e) {
            throw new PersistentStoreException(
                    String.format("Unable to get protection domains for member %s", pMember.getName()), e);
        }
    }

    /**
     * Marks the group as seen before recursing, which both ends cycles in group membership and
     * avoids repeating DAO queries; each visited group adds its own domain ids and then follows
     * the groups it belongs to.
     */
    void resolveProtectionDomainsRecursiveForGroup(final int pGroupId, Set<Integer> pProtectionDomains,
                                                   String[] pRoles, Set<Integer> pAlreadyResolvedMembers) throws
            SQLException {
        if (!pAlreadyResolvedMembers.contains(pGroupId)) {
            pAlreadyResolvedMembers.add(pGroupId);
            pProtectionDomains.addAll(mAccessControlListDAO.getProtectionDomainIds(pGroupId, pRoles));

            for (final int group : getUserGroupDAO().getMemberShipsForGroup(pGroupId)) {
                resolveProtectionDomainsRecursiveForGroup(group, pProtectionDomains, pRoles, pAlreadyResolvedMembers);
            }
        }
    }

    public List<? extends ProtectionDomain> getProtectionDomains() {
        try {
            return mProtectionDomainDAO.getProtectionDomains();
        } catch (SQLException e) {
            throw new PersistentStoreException(String.format("Unable to get protection domains"), e);
        }
    }

    /**
     * Deletes a role for the logged in user and a certain server and protection domain
     *
     * @param pUser             the logged in user
     * @param pProtectionDomain the protection domain
     * @param pRole             the role to delete
     */
    public void deleteRole(Member pUser, ProtectionDomain pProtectionDomain, Role pRole) {
        // Evicts this role's cached definition before deleting the grant, so the next lookup
        // reloads it from the RoleDAO.
        ProtectionDomain protectionDomain = getPersistentProtectionDomain(pProtectionDomain);
        try {
            clearRoleCache(pRole);
            mAccessControlListDAO.deleteRole(pUser.getId(), protectionDomain, pRole);
        } catch (SQLException e) {
            throw new PersistentStoreException(
                    String.format("Unable to delete role %s for the %s member in protection domain %s", pRole.getName(),
                            pUser.getName(), protectionDomain.getType()), e);
        }
    }

    /**
     * Deletes all roles for the logged in user and a certain server and protection domain
     *
     * @param pUser             the logged in user
     * @param pProtectionDomain the protection domain
     */
    public void deleteAllRoles(Member pUser, ProtectionDomain pProtectionDomain) {
        ProtectionDomain protectionDomain = getPersistentProtectionDomain(pProtectionDomain);
        // Every cached role is evicted, even before the delete runs, because the roles being
        // removed are not known here.
        clearRoleCache();
        try {
            mAccessControlListDAO.deleteRoles(pUser.getId(), protectionDomain);
        } catch (SQLException e) {
            throw new PersistentStoreException(
                    String.format("Unable to delete roles for the %s member in protection domain %s", pUser.getName(),
                            protectionDomain.getType()), e);
        }
    }

    /**
     * Creates a new ProtectionDomain.
     *
     * @param pProtectionDomain the protection domain to create
     * @return the new ProtectionDomain
     */
    public ProtectionDomain createProtectionDomain(final ProtectionDomain pProtectionDomain) {
        // The anonymous operation cannot assign a local variable, so the created domain is passed
        // out through this holder and read after the transaction returns.
        final AtomicReference<ProtectionDomain> domain = new AtomicReference<ProtectionDomain>();

        try {
            mContentManager.doTransaction(new ReentrantTransactionOperation() {
                public void execute(Transaction t) throws SQLException {
                    domain.set(ACLManager.this.createProtectionDomain(t, pProtectionDomain));
                }
            });
        } catch (SQLException e) {
            throw new PersistentStoreException("Unable to create protection domain", e);
        }
        return domain.get();
    }

    /**
     * Creates the domain inside the caller's transaction and returns whatever the DAO hands back.
     */
    public ProtectionDomain createProtectionDomain(Transaction pTransaction, ProtectionDomain pProtectionDomain) {
        try {
            return mProtectionDomainDAO.create(pTransaction, pProtectionDomain);
        } catch (SQLException e) {
            throw new PersistentStoreException("Unable to create protection domain", e);
        }
    }

    public ProtectionDomain getProtectionDomain(long pId) {
        try {
            return mProtectionDomainDAO.get(pId);
        } catch (SQLException e) {
            throw new PersistentStoreException("Unable to get protection domain", e);
        }
    }

    /**
     * Gets protection domain for given URI
     *
     * @param pProtectionDomainURI
     *
     * @return the protection domain
     */
    public ProtectionDomain getProtectionDomain(URI pProtectionDomainURI) {
        try {
            return mProtectionDomainDAO.get(pProtectionDomainURI);
        } catch (SQLException e) {
            throw new PersistentStoreException("Unable to get protection domain", e);
        }
    }

    public ProtectionDomain getProtectionDomain(String pContext, int pContextId) {
        try {
            // An IOHashKeyProtectionDomain is built from the context name and id only to derive
            // its context, which is then used as the lookup key.
            return mProtectionDomainDAO.get(new IOHashKeyProtectionDomain(pContext, pContextId).getContext());
        } catch (SQLException e) {
            throw new PersistentStoreException("Unable to get protection domain", e);
        }
    }

    public boolean deleteProtectionDomain(ProtectionDomain pProtectionDomain) {
        // The domain is resolved first so a context-only domain is deleted by its stored identity;
        // the DAO's boolean result is returned as is.
        ProtectionDomain protectionDomain = getPersistentProtectionDomain(pProtectionDomain);
        try {
            return mProtectionDomainDAO.delete(protectionDomain);
        } catch (SQLException e) {
            throw new PersistentStoreException("Unable to delete protection domain", e);
        }
    }

    /**
     * Get the role for the given name and type from the cache or the database
     *
     * @param pRoleName the role name
     * @return the role
     */
    public Role getRole(String pRoleName, String pRoleType) {
        // Fast path: a role already cached under this name and type is returned without touching
        // the RoleManager or the database.
        Role role = getRoleByNameAndTypeFromCache(pRoleName,pRoleType);
        if (role != null){
            if (mLogger.isDebugEnabled()){
                mLogger.debug("Loaded role from cache : " + role);
            }
            return role;
        }
        int roleId = 0;
        Permissions permissions = new Permissions();

        // On a miss the permissions are built by name and type only, with no domain path, and
        // before taking the lock; if another thread caches the role first, this work is discarded.
        mRoleManager.getPermissions(pRoleName, pRoleType, permissions);
        synchronized (mRoleCacheLock){
            // Checked again while holding the lock so two threads missing the same name and type
            // create and cache only one Role.
            role = getRoleByNameAndTypeFromCache(pRoleName,pRoleType);
            if (role == null){
               if (mLogger.isDebugEnabled()){
                  mLogger.debug("Loading role from database with roleName : " + pRoleName + " and roleType : " + pRoleType);
               }
               try {
                  // Only the id comes from the database; name and type are the caller's values and
                  // the permissions come from the RoleManager.
                  roleId = mRoleDAO.getRoleId(pRoleName, pRoleType);
               } catch (SQLException e) {
                   throw new PersistentStoreException("Unable to get RoleId from rolename " + pRoleName + "and type "+pRoleType,e);
               }
               role = new RoleImpl(roleId, pRoleName, pRoleType, permissions);
               addToCache(role);
           }
        }

        return role;
    }

    /**
     * Get the role for the given name and type from the cache or the database
     *
     * @param pRoleName the role name
     * @return the role
     */
    public Role getRole(Transaction pTransaction, String pRoleName, String pRoleType) {
        // Same as getRole(name, type) except that the id is read within the caller's transaction;
        // the cached result is then shared by all callers.
        Role role = getRoleByNameAndTypeFromCache(pRoleName,pRoleType);
        if (role != null){
           if (mLogger.isDebugEnabled()){
               mLogger.debug("Loaded role from cache : " + role);
           }
           return role;
        }
        int roleId = 0;
        Permissions permissions = new Permissions();

        mRoleManager.getPermissions(pRoleName, pRoleType, permissions);
        synchronized (mRoleCacheLock){
            role = getRoleByNameAndTypeFromCache(pRoleName,pRoleType);
            if (role == null){
               if (mLogger.isDebugEnabled()){
                  mLogger.debug("Loading roleId from database with roleName : " + pRoleName + " and roleType : " + pRoleType);
               }
               try {
                  roleId = mRoleDAO.getRoleId(pTransaction, pRoleName, pRoleType);
               } catch (SQLException e) {
                   throw new PersistentStoreException("Unable to get RoleId from rolename " + pRoleName + "and type "+pRoleType,e);
               }
               role = new RoleImpl(roleId, pRoleName, pRoleType, permissions);
               addToCache(role);
            }
        }

        return role;
    }

    public AccessControlListDAO getAccessControlListDAO() {
        return mAccessControlListDAO;
    }

    /**
     * These setters supply the collaborators that startService later checks for null.
     */
    public void setAccessControlListDAO(AccessControlListDAO pAccessControlListDAO) {
        mAccessControlListDAO = pAccessControlListDAO;
    }

    public RoleManager getRoleManager() {
        return mRoleManager;
    }

    public void setRoleManager(RoleManager pRoleManager) {
        mRoleManager = pRoleManager;
    }

    public RoleDAO getRoleDAO() {
        return mRoleDAO;
    }

    public void setRoleDAO(RoleDAO pRoleDAO) {
        mRoleDAO = pRoleDAO;
    }



    public ProtectionDomainDAO getProtectionDomainDAO() {
        return mProtectionDomainDAO;
    }

    public void setProtectionDomainDAO(ProtectionDomainDAO pProtectionDomainDAO) {
        mProtectionDomainDAO = pProtectionDomainDAO;
    }

    public ContentManager getContentManager() {
        return mContentManager;
    }

    public void setContentManager(ContentManager pContentManager) {
        mContentManager = pContentManager;
    }

    public UserGroupDao getUserGroupDAO() {
        return mUserGroupDao;
    }

    public void setUserGroupDAO(UserGroupDao pUserGroupDao) {
        mUserGroupDao = pUserGroupDao;
    }

    /**
     * Value key for the name-and-type cache; EqualsBuilder and HashCodeBuilder accept null fields,
     * so a role with a null name or type still forms a usable key.
     */
    private class RoleCacheKey {

        private final String mRoleName;
        private final String mRoleType;

        private RoleCacheKey(String pRoleName, String pRoleType) {
            mRoleName = pRoleName;
            mRoleType = pRoleType;
        }

        private String getRoleName(){
            return mRoleName;
        }

        private String getRoleType(){
            return mRoleType;
        }

        /**
         * Built over the same two fields as equals, so equal keys always hash alike, which the
         * ConcurrentHashMap lookup requires.
         */
        public int hashCode() {
            return new HashCodeBuilder(97, 43)
                    .append(mRoleName)
                    .append(mRoleType)
                    .toHashCode();
        }

        public boolean equals(Object pObject) {
            // The instanceof test also makes null unequal before the identity shortcut is reached.
            if (!(pObject instanceof RoleCacheKey)) {
                return false;
            }
            if (this == pObject) {
                return true;
            }
            RoleCacheKey object = (RoleCacheKey) pObject;
            return new EqualsBuilder()
                    .append(mRoleName, object.getRoleName())
                    .append(mRoleType, object.getRoleType())
                    .isEquals();
        }

        public String toString() {
            return new ToStringBuilder(this).append("Name", mRoleName).append("Type", mRoleType).toString();
        }
    }
}
