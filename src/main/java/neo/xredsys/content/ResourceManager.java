/*
 * Abstract base service that stores named byte resources per publication and announces changes to
 * them on a component bus. Subclasses supply the storage for reads, writes, deletes and listing,
 * keyed by Publication or by URI; the int-ID overloads here look up the Publication and delegate
 * to the Publication form. startService checks that a validator and a bus are set, then registers
 * an inner Terminal, which stopService unregisters, so start must run before stop. After writes,
 * subclasses call notifyChange, which builds a payload typed by namespace and by created/modified.
 */
package neo.xredsys.content;

import java.net.URI;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import neo.dbaccess.Transaction;
import neo.nursery.AbstractNurseryService;
import neo.util.StringUtil;
import neo.util.bus.ComponentBus;
import neo.util.bus.Payload;
import neo.util.stream.StreamValidator;
import neo.xredsys.Publication;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.transaction.Fragment;
import neo.xredsys.transaction.Policy;
import neo.xredsys.transaction.TransactionFactory;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public abstract class ResourceManager extends AbstractNurseryService {
  
  /**
   * Optional injected manager; while null, getPublicationManager falls back to the static
   * PublicationManager.getPublicationManager().
   */
  private PublicationManager mPublicationManager;
  private ContentManager mContentManager;
  /**
   * Created and registered in startService and used as the sender of every change payload, so
   * notifyChange relies on the service having been started.
   */
  private Terminal mTerminal;
  private ComponentBus mComponentBus;
  private StreamValidator mValidator;
  
  protected final Logger mLogger = Logger.getLogger(getClass());
  
  /**
   * @return Returns the validator.
   */
  public StreamValidator getValidator() {
    return mValidator;
  }
  /**
   * @param pValidator The validator to set.
   */
  public void setValidator(StreamValidator pValidator) {
    mValidator = pValidator;
  }

  /**
   * @return Returns the componentBus.
   */
  public ComponentBus getComponentBus() {
    return mComponentBus;
  }
  
  /**
   * @param pComponentBus The componentBus to set.
   */
  public void setComponentBus(ComponentBus pComponentBus) {
    mComponentBus = pComponentBus;
  }
  
  public PublicationManager getPublicationManager() {
    // An injected manager wins; without one the static instance is used on every call rather than
    // being stored here.
    return (mPublicationManager == null ? PublicationManager.getPublicationManager() : mPublicationManager);
  }
  public void setPublicationManager(PublicationManager pPublicationManager) {
    mPublicationManager = pPublicationManager;
  }
  public ContentManager getContentManager() {
    return (mContentManager == null ? ContentManager.getContentManager() : mContentManager);
  }
  public void setContentManager(ContentManager pContentManager) {
    mContentManager = pContentManager;
  }
  
  /**
   * Used in payload type names, in the terminal name, and as the prefix stripped from resource
   * names in notifyChange.
   */
  private String mNamespace;
  public String getNamespace() {
    return mNamespace;
  }
  public void setNamespace(String pNamespace) {
    mNamespace = pNamespace;
  }
  
  protected void startService() throws Exception {
    // Both setters must be called before start; Validate.notNull throws IllegalArgumentException
    // naming the missing dependency.
    Validate.notNull(getValidator(), "Validator may not be null");
    Validate.notNull(getComponentBus(), "ComponentBus may not be null");

    // Create and register the terminal with the bus
    getComponentBus().registerTerminal(mTerminal = new Terminal());
  }
  
  protected void stopService() throws Exception {
    getComponentBus().unregisterTerminal(mTerminal);
  }
  
  public abstract List getResourceNames(Publication pPublication) throws PersistentStoreException;
  
  public abstract byte[] getResource(Publication pPublication, String pResourceName) throws PersistentStoreException;
  
  /**
   * Resolves the publication by ID and delegates to the abstract Publication overload; any
   * SQLException from the lookup is rethrown wrapped in PersistentStoreException.
   */
  public byte[] getResource(int pPublicationID, String pResourceName) throws PersistentStoreException {
    try {
      Publication p = getPublicationManager().getPublication(pPublicationID);
      return getResource(p, pResourceName);
    } catch (SQLException e) {
      throw new PersistentStoreException(e);
    }
  }
  
  public abstract void setResource(Transaction pTransaction, Publication pPublication, String pResourceName, byte[] pData) throws PersistentStoreException;
  public abstract void setResource(Publication pPublication, String pResourceName, byte[] pData) throws PersistentStoreException;
  public void setResource(int pPublicationID, String pResourceName, byte[] pData) throws PersistentStoreException {
    try {
      Publication p = getPublicationManager().getPublication(pPublicationID);
      setResource(p, pResourceName, pData);
    } catch (SQLException e) {
      throw new PersistentStoreException(e);
    }
  }
  
  public abstract void deleteResource(Publication pPublication, String pResourceName) throws PersistentStoreException;
  public void deleteResource(int pPublicationID, String pResourceName) throws PersistentStoreException {
    try {
      Publication p = getPublicationManager().getPublication(pPublicationID);
      deleteResource(p, pResourceName);
    } catch (SQLException e) {
      throw new PersistentStoreException(e);
    }
  }
  
  
  public abstract byte[] getResource(URI pResourceIdentifier) throws PersistentStoreException;
  public abstract void setResource(URI pResourceIdentifier, byte[] pData) throws PersistentStoreException;
  public abstract void deleteResource(URI pResourceIdentifier) throws PersistentStoreException;
  
  /**
   * Shorthand that reports a modification; callers that create a resource use the three-argument
   * form with pCreate true.
   */
  protected void notifyChange(String pResourceName, Publication pPublication) {
    notifyChange(pResourceName, pPublication, false);
  }
  
  protected void notifyChange(String pResourceName, final Publication pPublication, boolean pCreate) {
    // The "namespace:" prefix is removed, so with namespace css a name such as css:main is
    // reported as main.
    pResourceName = StringUtil.removeFirst(pResourceName, getNamespace()+":");
    Properties p = new Properties();
    p.setProperty("resource", pResourceName);
    final String changed = (pCreate ? "created" : "modified");
    // The payload is only built and sent in the fragment's commit callback, and rollback sends
    // nothing, so listeners hear only about committed changes.
    TransactionFactory.execute(new Fragment() {
      public void commit(List<Policy> pPolicies) {
        getComponentBus().distributePayload(mTerminal,
            new Payload("com.drasatia."+getNamespace()+".resource-"+changed, pPublication.getPublicationID(), p));
      }
      public void rollback(List<Policy> pPolicies) {}
    });
  }

  /**
   * Unlike the Publication form, this sends at once with no transaction fragment, keeps the full
   * URI string as the resource, and carries no publication ID.
   */
  protected void notifyChange(URI pResourceIdentifier, boolean pCreate) {
    Properties p = new Properties();
    p.setProperty("resource", pResourceIdentifier.toString());
    String changed = (pCreate ? "created" : "modified");
        getComponentBus().distributePayload(mTerminal,
            new Payload("com.drasatia."+getNamespace()+".resource-"+changed, p));
  }


  /**
   * Bus endpoint for this manager, named ResourceManager: followed by the namespace; the ID given
   * through setTerminalId is stored as is.
   */
  class Terminal implements neo.util.bus.Terminal {
    private String id;
    public void acceptPayload(Payload pPayload) {
      if (("com.drasatia."+getNamespace()+".resource-modified").equals(pPayload.getType()) && pPayload.getPublicationId() != 0) {
        // TODO: break caches
      }
    }
    public String getName() {
      return "ResourceManager:"+getNamespace();
    }
    public void setTerminalId(String tid) {
      id = tid;
    }
    public String getTerminalId() {
      return id;
    }
  }
}
