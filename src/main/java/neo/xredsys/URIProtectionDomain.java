package neo.xredsys;

import java.net.URI;

import neo.xredsys.api.ProtectionDomain;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A class implementing the {@code ProtectionDomain} interface backed by an URI.
 */
public class URIProtectionDomain implements ProtectionDomain {

    /** The URI of this protection domain. */
    private final URI mURI;

    /** The type of this protection domain. */
    private final String mType;

    protected final int mId;

    /** Publication ID which belongs to this Domain (optional) */
    private final int mPublicationId;

    /**
     * Instantiates a new instance of {@link URIProtectionDomain}.
     * 
     * @param pURI
     *            the pURI
     * @param pType
     *            the PType
     */
    public URIProtectionDomain(URI pURI, String pType) {
        // A missing id and a missing publication id are both stored as -1.
        this(-1, pURI, pType);
    }

    /**
     * Instantiates a new instance of {@link URIProtectionDomain}.
     * 
     * @param pURI
     *            the pURI
     * @param pType
     *            the PType
     * @param pPublicationId
     *            pub id
     */
    public URIProtectionDomain(URI pURI, String pType, int pPublicationId) {
        this(-1, pURI, pType, pPublicationId);
    }

    /**
     * Instantiates a new instance of {@link URIProtectionDomain}.
     * 
     * @param pId
     *            the id of the Protection domain
     * @param pURI
     *            the pURI
     * @param pType
     *            the PType
     */
    public URIProtectionDomain(int pId, URI pURI, String pType) {
        // A publication id of -1 marks the domain as belonging to no publication.
        this(pId, pURI, pType, -1);
    }

    /**
     * Instantiates a new instance of {@link URIProtectionDomain}.
     * 
     * @param pId
     *            the id of the Protection domain
     * @param pURI
     *            the pURI
     * @param pType
     *            the PType
     * @param pPublicationId
     *            pub id
     */
    public URIProtectionDomain(int pId, URI pURI, String pType, int pPublicationId) {
        // Both are checked before any field is set, so a failed check throws
        // IllegalArgumentException and no half-built domain escapes.
        Validate.notNull(pURI, "URI may not be null");
        Validate.notNull(pType, "Type may not be null");
        mURI = pURI;
        mType = pType;
        mId = pId;
        this.mPublicationId = pPublicationId;
    }

    @Override
    public URI getContext() {
        return mURI;
    }

    @Override
    public String toString() {
        // Gives the type, a colon, then the URI. The URI may hold colons of its own, so only the
        // first colon separates the type.
        return getType() + ":" + mURI;
    }

    @Override
    public int getId() {
        return mId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType() {
        return mType;
    }

    /**
     * Pub id.
     * 
     * @return the pub id
     */
    @Override
    public int getPublicationId() {
        return mPublicationId;
    }

    @Override
    public boolean equals(Object pOther) {
        if (pOther == null) {
            return false;
        }

        if (pOther == this) {
            return true;
        }

        // Uses instanceof, so an instance of a subclass can equal a plain instance when URI and
        // type match.
        if (!(pOther instanceof URIProtectionDomain)) {
            return false;
        }

        final URIProtectionDomain other = (URIProtectionDomain) pOther;

        // Only URI and type take part, so domains that differ just in id or publication id are
        // equal.
        return new EqualsBuilder().append(getContext(), other.getContext())
                .append(getType(), other.getType()).isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal domains always share a hash code.
        return new HashCodeBuilder(17, 37).append(getContext()).append(getType()).toHashCode();
    }
}
