package neo.xredsys.api;

import java.io.OutputStream;

/**
 * Provides a transaction for Publication objects.
 */
public interface PublicationTransaction extends Publication, IOTransaction
{
  /**
   * Returns an outputstream to the publication resource with the given name.
   *
   * @param resourceName is formatted on the same way as a "layout-template",
   *                     i.e. use a '/' between folders/categories.
   * @return an Outputstream
   * @throws PersistentStoreException
   */
  OutputStream getResourceOutputStream(String resourceName)
          throws PersistentStoreException;

  /**
   * Deletes the resource. The deletion is not committed until update is called.
   *
   * @param resourceName is formatted on the same way as a "layout-template",
   *                     i.e. use a '/' between folders/categories.
   * @throws PersistentStoreException
   */
  void deleteResource(String resourceName)
          throws PersistentStoreException;
}
