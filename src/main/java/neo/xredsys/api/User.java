package neo.xredsys.api;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neo.xredsys.acl.Role;

/**
 * A Person with account status, login history, roles per protection domain and auth tokens.
 */
public interface User extends Person
{
	public Type getStatus();
	public Date getStatusChange();
	public int getFailedLoginAttempts();
	public Date getLastFailedLoginAttempt();
	public Date getLastLogin();
    public Date getLastPasswordChange();
	public boolean hasRole(String roleName);
	
	/**
	 * Returns the map of roles that have been assigned to this user for ProtectionDomains they can
	 * edit. The domains are associated with a List of Roles. These are used to form the UserPrincipal.
	 * 
	 * @return map of domain ids associated to list of roles
	 */
	public Map<ProtectionDomain, List<Role>> getRoles();
	
	/**
	 * Raw Collection filtered by an int domain type, unlike the typed map from getRoles().
	 */
	public Collection getRoles(int domainType);
    
    /**
     * @deprecated use getNonInheritSections()
     */
    @Deprecated
    public Collection getSections(String role);
    
    /**
     * @deprecated use getNonInheritSections()
     */
    @Deprecated
    public Collection getSections();
    
    /**
     * @deprecated use getNonInheritSections(int section_type)
     */
    @Deprecated
    public Collection getSections(String role, int section_type);
    
    /**
     * @deprecated use getNonInheritSections(int section_type)
     */
    @Deprecated
    public Collection getSections(int section_type);
	
	public String[] getGroups();
	
	/**
	 * To get section which is useable with user acceptance
	 * this list will not be sorted with the order tag
	 */
    @Deprecated
	public Collection getNonInheritSections();
	
	/**
	 * To get section which is useable with user acceptance
	 * this list will not be sorted with the order tag
	 */
    @Deprecated
	public Collection getNonInheritSections(int section_type);
	public void refresh();
	
	/**
	 * Auth tokens are keyed by the URL string passed to each of these methods.
	 */
	public String createAuthToken(String pUrl, Date pExpireDate);
	public void deleteAuthToken(String pUrl);
	public Collection getAuthTokenNames();
	public String getAuthToken(String pUrl);
	public Date getAuthTokenExpireDate(String pUrl);
	public boolean isAuthTokenValid(String pUrl);
	
	public Set<ProtectionDomain> getProtectionDomains();
	
	public Section getDefaultSection();
    public Section getDefaultSection(int role);
}
