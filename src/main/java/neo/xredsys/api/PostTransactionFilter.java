package neo.xredsys.api;

/**
 * The PostTransactionFilter gives the posibility to
 * listen to callbacks when IOObjects does
 * changes on the database. Filters needs to
 * be enabled to get notified.
 */
public interface PostTransactionFilter
{
  /**
   * This method is called after an object is created
   * @param pObject the created IOObject
   */
  void doPostCreate(IOObject pObject) throws FilterException;

  /**
   * This method is called after an object is deleted
   * @param pObject the deleted IOObject
   */
  void doPostDelete(IOObject pObject) throws FilterException;

  /**
   * This method is called after an object is updated
   * @param pObject the updated IOObject
   */
  void doPostUpdate(IOObject pObject) throws FilterException;

  /**
   * This method is called after an object is staged-deleted
   * @param pObject the staged-deleted IOObject
   */
  void doPostStagedDelete(IOObject pObject) throws FilterException;

  /**
   * This method is called after an object is staged-updated
   * @param pObject the staged-updated IOObject
   */
  void doPostStagedUpdate(IOObject pObject) throws FilterException;

  /**
   * Enabling the filter if this object is listen to or not
   * @return true if enabled
   */
  boolean isEnabled();
}
