/*
 * Mutable value object for a stored binary resource: an id, creation and modification dates, a
 * metadata string and two URIs, with equality, hashing and a debug string built over all six
 * fields.
 */
package neo.xredsys.binary;

import java.util.Date;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * An object representing a binary resource stored in some form of
 * object persistence.
 */
public final class Binary {

    private long mId;
    private Date mCreationDate;
    private Date mLastModifiedDate;
    private String mMetadata;
    private String mURI;
    private String mExternalURI;

    public long getId() {
        return mId;
    }

    public void setId(long pId) {
        mId = pId;
    }

    public Date getCreationDate() {
        return mCreationDate;
    }

    /**
     * The Date is stored as given, so changing it later also changes this object's equals and
     * hashCode results.
     */
    public void setCreationDate(Date pCreationDate) {
        mCreationDate = pCreationDate;
    }

    public Date getLastModifiedDate() {
        return mLastModifiedDate;
    }

    public void setLastModifiedDate(Date pLastModifiedDate) {
        mLastModifiedDate = pLastModifiedDate;
    }

    public String getMetadata() {
        return mMetadata;
    }

    public void setMetadata(String pMetadata) {
        mMetadata = pMetadata;
    }

    public String getURI() {
        return mURI;
    }

    public void setURI(String pURI) {
        mURI = pURI;
    }

    public String getExternalURI() {
        return mExternalURI;
    }

    public void setExternalURI(String pExternalURI) {
        this.mExternalURI = pExternalURI;
    }

    public boolean equals(Object pThat) {
        if(pThat == null) {
            return false;
        }
        if(pThat == this) {
            return true;
        }
        // An exact class match is required; because the class is final, this only rejects objects
        // of other types.
        if(pThat.getClass() != getClass()) {
            return false;
        }
        final Binary that = (Binary) pThat;
        // Two binaries are equal only when all six fields match, with null matching null; an equal
        // id alone is not enough.
        return new EqualsBuilder()
                        .append(mId, that.mId)
                        .append(mCreationDate, that.mCreationDate)
                        .append(mLastModifiedDate, that.mLastModifiedDate)
                        .append(mMetadata, that.mMetadata)
                        .append(mURI, that.mURI)
                        .append(mExternalURI, that.mExternalURI)
                        .isEquals();
    }

    public int hashCode() {
        // Hashes the same six fields as equals, so equal objects get equal hashes; a binary kept
        // in a hash set must not be modified.
        return new HashCodeBuilder(17, 37).
                append(mId).
                append(mCreationDate).
                append(mLastModifiedDate).
                append(mMetadata).
                append(mURI).
                append(mExternalURI).
                toHashCode();

    }

    public String toString() {
        // Lists every field by name, for logging.
        return new ToStringBuilder(this)
                .append("id", mId)
                .append("creationDate", mCreationDate)
                .append("lastModifiedDate", mLastModifiedDate)
                .append("metadata", mMetadata)
                .append("uri", mURI)
                .append("externalURI", mExternalURI)
                .toString();
    }
}
