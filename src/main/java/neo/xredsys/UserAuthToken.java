package neo.xredsys;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Persistent object representing a user authentication token
 * 
 */
public class UserAuthToken {

    /**
     * All fields start as null, so the int getters below throw NullPointerException until their
     * ids are set.
     */
    private BigDecimal mTokenID;
    private BigDecimal mReferenceID;
    private String mToken;
    private Timestamp mExpireDate;
    private String mName;
    
    /**
     * Returns the name of the persistent object
     * 
     * @return String
     */
    public final String getName() {
        return mName;
    }

    /**
     * Sets the name for this persistent object
     * 
     * @param newName
     */
    public final void setName(String newName) {
        this.mName = newName;
    }
    
    /**
     * Returns the token id for entity
     * 
     * @return BigDecimal
     */
    public final BigDecimal getTokenIDBD() {
        return mTokenID;
    }
    
    /**
     * Returns the token id for entity
     * 
     * @return int
     */
    public final int getTokenID() {
        // BigDecimal.intValue drops any fraction and keeps only the low 32 bits of an out-of-range
        // value.
        return mTokenID.intValue();
    }
    
    /**
     * Sets the token id for entity
     * 
     * @param argTokenID
     */
    public final void setTokenIDBD(BigDecimal argTokenID) {
        mTokenID = argTokenID;
    }

    /**
     * Returns the reference id for entity
     * 
     * @return BigDecimal
     */
    public final BigDecimal getReferenceIDBD() {
        return mReferenceID;
    }
    
    /**
     * Returns the reference id for entity
     * 
     * @return int
     */
    public final int getReferenceID() {
        return mReferenceID.intValue();
    }
    
    /**
     * Sets the reference id for entity
     * 
     * @param argReferenceID
     */
    public final void setReferenceIDBD(BigDecimal argReferenceID) {
        mReferenceID = argReferenceID;
    }
    
    /**
     * Sets the reference id for entity
     * 
     * @param argReferenceID
     */
    public final void setReferenceID(int argReferenceID) {
        // Stores the int as a BigDecimal with scale 0, so getReferenceID returns it unchanged.
        mReferenceID = BigDecimal.valueOf(argReferenceID);
    }    

    /**
     * Returns the token
     * 
     * @return String
     */
    public final String getToken() {
        return mToken;
    }

    /**
     * Sets the token 
     * 
     * @param argToken
     */
    public final void setToken(String argToken) {
        mToken = argToken;
    }

    /**
     * Returns the expire date of the token for entity
     * 
     * @return Timestamp
     */
    public final Timestamp getExpireDate() {
        return mExpireDate;
    }

    /**
     * Sets the expire date of the token for entity
     * 
     * @param argExpireDate
     */
    public final void setExpireDate(Timestamp argExpireDate) {
        // Stores the reference as given, so a caller that later mutates that Timestamp changes
        // this token's expiry too.
        mExpireDate = argExpireDate;
    }
}
