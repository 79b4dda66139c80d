package neo.xredsys.api;

import java.net.URI;

/**
 * A protection domain: the context that access control lists grant roles in,
 * such as a section or a publication.
 */
public interface ProtectionDomain {

    /**
     * Answers the URI that identifies the context of this domain.
     */
    URI getContext();

    /**
     * Answers the database id of this domain, or -1 if it has none.
     */
    int getId();

    /**
     * Answers the type of this domain, such as "section" or "publication".
     */
    String getType();

    /**
     * Answers the id of the publication this domain belongs to, or -1.
     */
    int getPublicationId();
}
