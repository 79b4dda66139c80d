/*
 * Holds a URI assigned to an article within a publication, with a flag marking the default one.
 * Identity is the pair of URI and publication ID. equals and hashCode ignore the article ID and
 * the default flag, so two objects for different articles with the same URI in one publication
 * compare equal.
 */
package neo.xredsys;

import java.math.BigDecimal;

import neo.dbaccess.Persistent;

public class ArticleURI
        extends Persistent {

    private BigDecimal mArticleID;
    private String mURI;
    private BigDecimal mPublicationID;
    private boolean mDefault;

    public final BigDecimal getArticleID() {
        return (mArticleID);
    }

    public final void setArticleID(BigDecimal pArticleID) {
        mArticleID = pArticleID;
    }

    public final String getURI() {
        return (mURI);
    }

    public final void setURI(String pURI) {
        mURI = pURI;
    }

    public final BigDecimal getPublicationID() {
        return (mPublicationID);
    }

    public final void setPublicationID(BigDecimal pPublicationID) {
        mPublicationID = pPublicationID;
    }

    public final boolean isDefault() {
        return (mDefault);
    }

    public final void setDefault(boolean pDefault) {
        mDefault = pDefault;
    }

    public boolean equals(Object pOther) {
        if (this == pOther)
                return(true);

        // Any non-ArticleURI, including null, falls through to false.
        if (pOther instanceof ArticleURI)
            {
                ArticleURI other = (ArticleURI) pOther;

                if (isObjectEqual(mURI, other.getURI()) &&
                    isObjectEqual(mPublicationID, other.getPublicationID()))
                    {
                        return(true);
                    }
            }

        return(false);
    }

    /**
     * Agrees with equals because it uses only the URI and the publication ID. A null publication
     * multiplies the URI hash by -1, and when both are null the hash is 0.
     */
    public int hashCode() {
        if (mURI != null)
            return(mURI.hashCode() *
                   (mPublicationID != null ? mPublicationID.hashCode() : -1));
        else
            return(mPublicationID != null ? mPublicationID.hashCode() : 0);
    }

    /**
     * Two nulls count as equal, and a single null never does.
     */
    private boolean isObjectEqual(Object pObject1, Object pObject2) {
        return(pObject1 == null ?
               pObject2 == null :
               pObject1.equals(pObject2));
    }

    public String toString() {
        // Only the starting capacity; the buffer grows if the values are longer.
        int sbSize = 1000;
        String variableSeparator = ", ";
        StringBuffer sb = new StringBuffer(sbSize);
        sb.append("mArticleID").append("=").append(mArticleID);
        sb.append(variableSeparator);
        sb.append("mURI").append("=").append(mURI);
        sb.append(variableSeparator);
        sb.append("mPublicationID").append("=").append(mPublicationID);
        sb.append(variableSeparator);
        sb.append("mDefault").append("=").append(mDefault);
        return sb.toString();
    }
}
