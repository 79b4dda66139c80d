package com.drasatia.profile.config;

/**
 * A simple data structure to store requisites for a role.
 * 
 * 
 */
public class RoleConfig
{

    private int mPublicationId;
    private String mProtectionDomain;
    private String mRoleName;
    private String mRoleType;

    /**
     * Return the id of the publication within which the role belongs.
     * 
     */
    public int getPublicationId()
    {
        return mPublicationId;
    }

    /**
     * Set the id of the publication for which the role belongs.
     * 
     */
    public void setPublicationId(int pPublicationId)
    {
        mPublicationId = pPublicationId;
    }

    /**
     * Return the protection domain for which this role is applicable.
     * 
     */
    public String getProtectionDomain()
    {
        return mProtectionDomain;
    }

    /**
     * Set the protection domain for which this role is applicable.
     * 
     */
    public void setProtectionDomain(String pProtectionDomain)
    {
        mProtectionDomain = pProtectionDomain;
    }

    /**
     * Return the role name.
     * 
     */
    public String getRoleName()
    {
        return mRoleName;
    }

    /**
     * Set the role name.
     * 
     */
    public void setRoleName(String pRoleName)
    {
        mRoleName = pRoleName;
    }

    /**
     * Return the role type.
     * 
     */
    public String getRoleType()
    {
        return mRoleType;
    }

    /**
     * Set the role type.
     * 
     */
    public void setRoleType(String pRoleType)
    {
        mRoleType = pRoleType;
    }
}
