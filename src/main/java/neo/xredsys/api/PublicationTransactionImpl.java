/*
 * Buffers edits to a publication's named resources in memory and writes them through the resource
 * manager when update() runs. getResourceOutputStream and deleteResource check that the name
 * starts with a slash and only record pending work. update() then stores each buffered stream's
 * bytes and runs each queued deletion under the key "publication:" plus the name. Creating or
 * deleting the publication itself is refused.
 */
package neo.xredsys.api;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import neo.util.StreamUtil;
import neo.xredsys.content.PublicationManager;

class PublicationTransactionImpl
        extends PublicationImpl
        implements PublicationTransaction
{

  PublicationTransactionImpl(Publication pPublication)
  {
    super(pPublication);
    this.setObject(pPublication);

    // An id of zero or below skips this load, so no backing publication is fetched here.
    if (pPublication.getId() > 0)
    {
      try
      {
        this.setIOPublication(
              PublicationManager.getPublicationManager().getPublication(pPublication.getId()));
      }
      catch (SQLException e)
      {
        // Thrown from a constructor with no throws clause, so PersistentStoreException must be
        // unchecked.
        throw new PersistentStoreException(e);
      }
    }
  }

  private Publication mPublication;
  /**
   * Pending writes keyed by resource name, and pending deletions; update() empties both as it
   * runs.
   */
  Map updatedResources = new HashMap();
  Set deletedResources = new HashSet();

  public OutputStream getResourceOutputStream(String pResourceName)
          throws PersistentStoreException
  {
    isValidResourceName(pResourceName);
    ByteArrayOutputStream outputStream = StreamUtil.makeByteOutputStream();
    // A second call with the same name replaces the earlier stream, whose bytes are then never
    // written; update() copies bytes at that moment, so writing must finish first.
    updatedResources.put(pResourceName, outputStream);
    return outputStream;
  }

  private void isValidResourceName(String pResourceName)
  {
    if (!pResourceName.startsWith("/"))
    {
      throw new IllegalArgumentException(
              "resource name '" + pResourceName
              + "' does not start with a slash");
    }
  }

  public void deleteResource(String pResourceName)
          throws PersistentStoreException
  {
    isValidResourceName(pResourceName);
    deletedResources.add(pResourceName);
  }

  public IOObject getObject()
  {
    return mPublication;
  }

  public void setObject(IOObject o)
  {
    // A non-Publication argument fails here with ClassCastException; null is accepted.
    this.mPublication = (Publication) o;
  }

  public boolean update()
          throws PersistentStoreException, NoSuchObjectException,
                 IllegalOperationException
  {
    Iterator i = updatedResources.keySet().iterator();
    while (i.hasNext())
    {
      String key = (String) i.next();
      ByteArrayOutputStream output = (ByteArrayOutputStream) updatedResources.
              get(key);
      // Removing through the iterator lets the map shrink during the loop without
      // ConcurrentModificationException.
      i.remove();
      PublicationManager.getPublicationManager().
              getResourceManager().setResource(this.getIOPublication(), "publication:"
              + key, output.toByteArray());
    }
    // Deletions run after writes, so a resource both written and deleted in one transaction ends
    // up deleted. Each deletion is removed once run, so the next update() does not repeat it.
    Iterator i1 = deletedResources.iterator();
    while (i1.hasNext())
    {
      String key = (String) i1.next();
      i1.remove();
      PublicationManager.getPublicationManager().
              getResourceManager().deleteResource(this.getIOPublication(), "publication:"
              + key);
    }
    return true;
  }

  public boolean create()
          throws PersistentStoreException, NoSuchObjectException,
                 IllegalOperationException
  {
    // Both create and delete always throw, whatever the publication's state.
    throw new IllegalOperationException("Creation of publications is not" +
                                        " allowed through the API");
  }

  public boolean release() throws IllegalArgumentException, IllegalOperationException
  {
    return IOAPI.getAPI().getLockManager().release(this);
  }

  public boolean delete()
    throws PersistentStoreException, NoSuchObjectException,
           IllegalOperationException
  {
    throw new IllegalOperationException("Deletion of publications is not" +
                                        " allowed through the API");
  }

  @Override
  public void setId(int pId)
  {
    super.setId(pId);
    // The wrapped object may be null; when present it must be an IOObjectImpl or the cast fails.
    if (this.getObject() != null)
    {
      ((IOObjectImpl) this.getObject()).setId(pId);
    }
  }

  @Override
  public void setOwnerPublicationId(int pPublicationId)
  {
    super.setOwnerPublicationId(pPublicationId);
  }

}
