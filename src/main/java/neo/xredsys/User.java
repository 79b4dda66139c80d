package neo.xredsys;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Holds a user's ids and login timestamps; subclasses supply the status name lookup.
 */
public abstract class User {

    private BigDecimal mUserID;
    private BigDecimal mStatusID;
    /**
     * The status change and password change times start at construction time. The two login times
     * start as null until set.
     */
    private Timestamp mStatusChange = new Timestamp(System.currentTimeMillis());
    private int mFailedLogin = 0;
    private Timestamp mLastFailedLogin = null;
    private Timestamp mLastPasswordChange = new Timestamp(System.currentTimeMillis());
    private Timestamp mLastLogin = null;

    /**
     * Sets the userID
     */
    public void setUserID(int pUserID) {
        mUserID = BigDecimal.valueOf(pUserID);
    }

    /**
     * Sets the userID
     */
    public void setUserIDBD(final BigDecimal pUserID) {
        mUserID = pUserID;
    }

    /**
     * Returns the userID
     */
    public int getUserID() {
        // Throws NullPointerException if no user ID was set. A fraction is dropped, and a value
        // beyond int range keeps only its low 32 bits.
        return mUserID.intValue();
    }

    /**
     * Returns the userID
     */
    public BigDecimal getUserIDBD() {
        return mUserID;
    }

    /**
     * Sets the statusID (int)
     */
    public void setStatusID(int pStatusID) {
        setStatusIDBD(BigDecimal.valueOf(pStatusID));
    }

    /**
     * Sets the statusID (BigDecimal)
     */
    public void setStatusIDBD(final BigDecimal pStatusID) {
        // Any status update, even to the same value, moves the status change time to now.
        setStatusChange(new Timestamp(System.currentTimeMillis()));
        mStatusID = pStatusID;
    }

    /**
     * Returns the statusID (int)
     */
    public int getStatusID() {
        return mStatusID.intValue();
    }

    /**
     * Returns the statusID (BigDecimal)
     */
    public BigDecimal getStatusIDBD() {
        return mStatusID;
    }

    /**
     * Returns the status name.
     */
    public abstract String getStatus() throws SQLException;

    /**
     * Sets the status name.
     */
    public abstract void setStatus(String pStatus) throws SQLException;

    /**
     * Sets the status change date
     */
    public void setStatusChange(Timestamp pChange) {
        mStatusChange = pChange;
    }

    /**
     * Returns the status change date
     */
    public Timestamp getStatusChange() {
        return mStatusChange;
    }

    /**
     * Sets the number of failed login attempts
     */
    public void setFailedLoginAttempts(int pAttempts) {
        // Any count, including a reset to 0, also records now as the last failed attempt.
        setLastFailedLoginAttempt(new Timestamp(System.currentTimeMillis()));
        mFailedLogin = pAttempts;
    }

    /**
     * Returns the number of failed login attempts
     */
    public int getFailedLoginAttempts() {
        return mFailedLogin;
    }

    /**
     * Sets the last failed login attempt.
     */
    public void setLastFailedLoginAttempt(Timestamp pAttempt) {
        mLastFailedLogin = pAttempt;
    }

    /**
     * Returns the last failed login attempt
     */
    public Timestamp getLastFailedLoginAttempt() {
        return mLastFailedLogin;
    }

    /**
     * Sets the last password change
     */
    public void setLastPasswordChange(Timestamp pChange) {
        mLastPasswordChange = pChange;
    }

    /**
     * Returns the last password change
     */
    public Timestamp getLastPasswordChange() {
        return mLastPasswordChange;
    }

    /**
     * Sets the last login
     */
    public void setLastLogin(Timestamp pChange) {
        mLastLogin = pChange;
    }

    /**
     * Returns the last login
     */
    public Timestamp getLastLogin() {
        return mLastLogin;
    }    
    
}
