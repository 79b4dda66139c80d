package com.drasatia.profile;

/**
 * Callback for login outcomes: violate after a failed login, respect after a successful one.
 */
public interface Law {

    /**
     * @param pUserName  The username of the user that has "violated" the law.
     */
    public abstract void violate(String pUserName);

    /**
     * @param pUserName  username of the user that has "obeyed" the law.
     */
    public abstract void respect(String pUserName);
}
