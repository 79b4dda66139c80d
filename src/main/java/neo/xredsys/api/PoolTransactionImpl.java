package neo.xredsys.api;

import com.drasatia.domain.index.Group;

import java.sql.Timestamp;

import neo.nursery.GlobalBus;
import neo.xredsys.api.transformer.ElementGroupTransformer;
import neo.xredsys.api.transformer.PublicationObject;
import neo.xredsys.content.pool.PoolManager;

import nu.xom.Element;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Transaction view of a pool. For a pool whose id is not -1 it works on the IOPool returned by
 * copyPool, not the one taken from super(pool). Changes are saved only by update(), create() or
 * delete(), and the lock is given up by release().
 */
public class PoolTransactionImpl extends PoolImpl implements PoolTransaction,
                                                             IndexPageTransaction
{
  private Logger mLogger = Logger.getLogger(PoolTransactionImpl.class);
  private Pool pool;

  PoolTransactionImpl(Pool pool)
  {
    super(pool);
    setObject(pool);
    // An id of -1 skips the copy and keeps the IOPool set up by super(pool).
    if (pool.getId() != IOAtom.ID_INVALID)
    {
      setIOPool(PoolManager.getPoolManager().copyPool(getIOPool()));
    }
    // A failure while loading does not propagate. It leaves the transaction with no IOPool and an
    // id of -1, so callers must check validity after construction. setId(-1) goes through the
    // override below.
    try
    {
      if (isValid())
      {
        checkLoaded();
      }
    }
    catch (Exception e)
    {
      setIOPool(null);
      setId(IOAtom.ID_INVALID);
    }
  }

  public IOObject getObject()
  {
    return pool;
  }

  public void setObject(IOObject p)
  {
    if (p instanceof Pool)
    {
      this.pool = (Pool) p;
    }
  }

  public boolean update() throws PersistentStoreException,
                                 IllegalOperationException,
                                 NoSuchObjectException
  {
    return IOAPI.getAPI().getObjectUpdater().updatePool(this);
  }

  public boolean create() throws PersistentStoreException,
                                 IllegalOperationException,
                                 NoSuchObjectException
  {
    return IOAPI.getAPI().getObjectUpdater().createPool(this);
  }

  public boolean delete() throws PersistentStoreException,
                                 NoSuchObjectException,
                                 IllegalOperationException
  {
    return IOAPI.getAPI().getObjectUpdater().deletePool(this);
  }

  /**
   * Releases this transaction object and its lock.
   *
   * @return True if object was successfully unlocked.
   */
  public boolean release() throws IllegalArgumentException,
                                  IllegalOperationException
  {
    return IOAPI.getAPI().getLockManager().release(this);
  }

  /**
   * Sets the type of this Pool object.
   * Note: this is not persisted before update() is called
   * @param type the new type of the Pool.
   * @throws PersistentStoreException
   * @throws NoSuchObjectException if Pool does not exist or is deleted.
   */
  public void setType(Type type) throws PersistentStoreException, NoSuchObjectException
  {
    super.setType(type);
  }

  /**
   * Sets this Pool's original type.
   * Note: this is not persisted before update() is called
   * @param ruleType Original Pool Type.
   * @throws NoSuchObjectException if Pool does not exist or is deleted.
   * @throws PersistentStoreException
   */
  public void setRuleType(Type ruleType) throws PersistentStoreException, NoSuchObjectException
  {
    super.setRuleType(ruleType);
  }

  /**
   * Sets the creation date of an Pool object.
   * Note: this is not persisted before update() is called
   * @param creationDate the new creation date of the Pool.
   * @throws PersistentStoreException
   * @throws NoSuchObjectException if Pool does not exist or is deleted.
   */
  public void setCreationDate(Timestamp creationDate)
      throws PersistentStoreException, NoSuchObjectException
  {
    super.setCreationDate(creationDate);
  }

  /**
   * Sets the activation date of this Pool.
   * Note: this is not persisted before update() is called
   * @param activateDate the new activation date of this Pool.
   * @throws PersistentStoreException
   * @throws NoSuchObjectException if Pool does not exist or is deleted.
   */
  public void setActivateDate(Timestamp activateDate)
      throws PersistentStoreException, NoSuchObjectException
  {
    super.setActivateDate(activateDate);
  }

  /**
   * Sets the expiration date of an Pool.
   * Note: this is not persisted before update() is called
   * @param expireDate the new expiration date of the Pool.
   * @throws PersistentStoreException
   * @throws NoSuchObjectException if Pool does not exist or is deleted.
   */
  public void setExpireDate(Timestamp expireDate) throws PersistentStoreException, NoSuchObjectException
  {
    super.setExpireDate(expireDate);
  }

  /**
   *  Sets the section of this Pool.
   *  Note: this is not persisted before update() is called
   *  @param sectionId id of section to publish this Pool in
   * @throws PersistentStoreException
   *  @throws NoSuchObjectException If the Pool or section is deleted.
   */
  public void setSectionId(int sectionId) throws PersistentStoreException, NoSuchObjectException
  {
    super.setSectionId(sectionId);
  }

  /**
   * Sets the name of this Pool.
   * Note: this is not persisted before update() is called
   * @param pName the new name of this Pool.
   */
  public void setName(String pName)
  {
    // pName must not be null. Trimming first makes a whitespace-only name count as blank, and the
    // name is stored without surrounding spaces.
    pName = pName.trim();
    // The inbox rules apply only to pools that already have a positive id. Pools without one, and
    // pools of other types, may take any name, including blank.
    if (getId() > 0)
    {
      //restrictions on renaming an existing default 'inbox' pool
      if ("inbox".equals(getType().getName()))
      {
        //a name that is set can not be cleared
        if (!StringUtils.isBlank(getName()))
        {
          if (StringUtils.isBlank(pName))
          {
            //don't allow "" value
            throw new IllegalArgumentException("An " + getType().getName()
                    + " must have a name");
          }
        }
        else if (!StringUtils.isBlank(pName))
        {
          //a blank name must stay blank
          throw new IllegalArgumentException("Not allowed to change name on "
                  + "default " + getType().getName());
        }
      }
    }
    super.setName(pName);
  }

  public void setElements(Group pGroup)
  {
    // A null group and a failed transform both clear the stored elements rather than leave the
    // previous value in place.
    if (pGroup != null)
    {
      Element element = transform(pGroup);
      ioPool.setElements((element != null) ? element.toXML() : null);
    }
    else
    {
      ioPool.setElements(null);
    }
  }

  private Element transform(Group pGroup)
  {
    ElementGroupTransformer groupTransformer = (ElementGroupTransformer) GlobalBus.
            lookupSafe("/com/drasatia/transformers/ElementGroup");
    // The transformer is looked up on the global bus at each call. If it is missing, null is
    // returned and setElements clears the elements.
    if (groupTransformer == null)
    {
      mLogger.error("Unable to find ElementGroupTransformer");
      return null;
    }

    // The transformer receives the pool's owner publication id and the group as data, and turns
    // the group into an XML element.
    PublicationObject param = new PublicationObject(getOwnerPublicationId(),
            null);
    param.setData(pGroup);

    return groupTransformer.fromBtoA(param);
  }

  public void setId(int pId)
  {
    // Keeps the wrapped pool's id equal to the transaction's own id.
    super.setId(pId);
    if (getObject() != null)
    {
      ((IOObjectImpl) getObject()).setId(pId);
    }
  }

  public void setOwnerPublicationId(int pPublicationId)
  {
    super.setOwnerPublicationId(pPublicationId);
  }
}
