package neo.xredsys.content;

import java.io.File;
import java.io.IOException;

import neo.util.StreamUtil;
import neo.xredsys.Publication;

import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This entity resolver can load entities from the resource manager.
 * It first tries to resolve entity requests against the publication's
 * resources. If the entity can not be loaded, the request is
 * delegated to a next entity resolver if specified.
 */
public class PublicationResourceEntityResolver
    implements EntityResolver {
  
  private final Logger logger = Logger.getLogger(getClass());
  
  /**
   * May be null. Unresolved entities then return null, and SAX falls back to its default
   * resolution.
   */
  private final EntityResolver mNext;

  private final Publication mPublication;

  private final PublicationManager mPublicationManager;
  
  /**
   * Creates a resource based entity resolver with no next chain resolver.
   * @param pPublicationManager the publication manager
   * @param pPublication the publication
   */
  public PublicationResourceEntityResolver(PublicationManager pPublicationManager,
                                           Publication pPublication) {
    this(pPublicationManager, pPublication, null);
  }

  /**
   * Creates a resource based entity resolver with an optional
   * next chain resolver.
   * @param pPublicationManager the publication manager
   * @param pPublication the publication
   * @param pNext the entity resolver to delegate to or <code>null</code>
   */
  public PublicationResourceEntityResolver(PublicationManager pPublicationManager,
                                           Publication pPublication,
                                           EntityResolver pNext) {
    mPublicationManager = pPublicationManager;
    mPublication = pPublication;
    mNext = pNext;
  }
  
  @Override
  public InputSource resolveEntity(String pPublicId,
                                   String pSystemId)
      throws SAXException,
             IOException {
    if(logger.isDebugEnabled()) {
      logger.debug("Resolving entity '" + pPublicId + "', '" + pSystemId + "'");
    }
    // Only the last path component of the system ID is used, so "dtd/a/x.dtd" and "x.dtd" both
    // look up "publication:/x.dtd". A null system ID makes the File constructor throw.
    File f = new File(pSystemId);
    // The fixed "publication:/" prefix must equal the resource manager's namespace plus ":/".
    // Otherwise getResource rejects it with IllegalArgumentException.
    byte[] bytes = mPublicationManager.getResourceManager().getResource(mPublication, "publication:/" + f.getName());
    
    if(bytes != null) {
      if(logger.isDebugEnabled()) {
        logger.debug("Found resource of " + bytes.length + " bytes");
      }
      return new InputSource(StreamUtil.makeByteInputStream(bytes));
    } else {
      return mNext == null ? null : mNext.resolveEntity(pPublicId, pSystemId);
    }
  }

}
