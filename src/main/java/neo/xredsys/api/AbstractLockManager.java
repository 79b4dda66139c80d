/*
 * Tracks object locks for the legacy IO API by pairing a resource lock from the
 * ResourceLockManager with a lock record kept by the subclass, and remembers each lock held on
 * this node in a map from hash key to its keeper, transaction and handle. Locking runs inside a
 * ContentManager database transaction: a resource lock handle is obtained first (none for objects
 * with an invalid id), then lockImpl builds the transaction object. Checked lock errors are
 * wrapped in SQLException to leave the TransactionOperation and are unwrapped afterwards. Release
 * and break remove the record, free the resource lock, drop the map entry, notify the keeper and
 * post IOEvents, while remote lock-broken or lock-taken events drop map entries here. startService
 * checks each collaborator with validateNotNull, so all four must be set before it runs.
 */
package neo.xredsys.api;

import java.net.URI;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.nursery.AbstractNurseryService;
import neo.xredsys.content.ContentManager;

import org.apache.commons.lang.Validate;

public abstract class AbstractLockManager extends AbstractNurseryService 
      implements LockManager 
{

   /**
    * Local locks only, filled by subclasses through addActiveLock and emptied by release,
    * breakLock and remote events; isLocked never reads it, so an object can be locked with no
    * entry here.
    */
   private final Map<IOHashKey, LockElement> mActiveLocks = new ConcurrentHashMap<IOHashKey, LockElement>(); 
   protected EventManager mEventManager;
   protected ResourceLockManager mResourceLockManager;
   protected ObjectLoader mObjectLoader;
   protected ContentManager mContentManager = null;
   
   protected AbstractLockManager() {
   }

   // ======================================================= AbstractNurseryService

   protected void startService() throws Exception {
      validateNotNull( mEventManager, "eventManager" );
      validateNotNull( mResourceLockManager, "resourceLockManager" );
      validateNotNull( mObjectLoader, "objectLoader" );
      validateNotNull( mContentManager, "contentManager" );
   }

   protected void stopService() throws Exception {
   }

   /**
    * Returns the live entry-set view of the concurrent map, so it reflects later additions and
    * removals rather than a snapshot.
    */
   Set<Map.Entry<IOHashKey, LockElement>> getActiveLocks() {
      return mActiveLocks.entrySet();
   }
   
   // ======================================================= Class specific methods

   public EventManager getEventManager() {
      return mEventManager;
   }

   public void setEventManager( EventManager pEventManager ) {
      mEventManager = pEventManager;
   }
   
   public ResourceLockManager getResourceLockManager() {
      return mResourceLockManager;
   }

   public void setResourceLockManager( ResourceLockManager pResourceLockManager ) {
      mResourceLockManager = pResourceLockManager;
   }

   public ObjectLoader getObjectLoader() {
      return mObjectLoader;
   }

   public void setObjectLoader( ObjectLoader pObjectLoader ) {
      mObjectLoader = pObjectLoader;
   }
   
   // ===================================== LockManager implementation
   
   protected abstract IOTransaction lockImpl( IOObject pObject, IOLockKeeper pLockKeeper
                                                    , String pLockHandle )
               throws IllegalArgumentException, IllegalOperationException;

   /**
    * Variant used by lock(List, ...), which passes the caller's existing handles instead of a
    * handle obtained in this class.
    */
   protected abstract IOTransaction lockImpl( IOObject pObject, IOLockKeeper pLockKeeper
                                                    , List<String> pLockHandles )
               throws IllegalArgumentException, IllegalOperationException;

   protected abstract LockInfo getLockInfoImpl( IOHashKey pKey );
   
   protected abstract void refreshLockImpl( IOTransaction pTransaction, String pHandle );
   
   /**
    * release passes pLocal true and breakLock passes false; release treats a false result as the
    * lock record not being removed.
    */
   protected abstract boolean deleteLockImpl( IOHashKey pKey, boolean pLocal ) 
      throws IllegalOperationException;
   
   /**
    * Resolves the object from the URI the handles share and calls the list overload of lockImpl
    * directly, without the database transaction or resource lock acquisition used by
    * lock(IOObject, ...).
    */
   public IOTransaction lock( final List<String> pLockHandles, IOLockKeeper pLockKeeper ) 
      throws IllegalArgumentException, IllegalOperationException {
      URI uri = getURIFromLockHandles( pLockHandles );
      IOObject object = mObjectLoader.getObject( IOHashKey.valueOf( uri ) );

      return lockImpl( object, pLockKeeper, pLockHandles );
   }

   /**
    * Each handle is looked up in the resource lock manager and all must name the same URI; a null
    * or empty list, or handles for two different resources, fail Validate with
    * IllegalArgumentException.
    */
   private URI getURIFromLockHandles( final List<String> pLockHandles ) 
         throws IllegalOperationException {
      Validate.notEmpty( pLockHandles, "Lock handles may not be null or empty" );
      URI uri = null;
      for ( String handle : pLockHandles ) {
         ResourceLock lock = mResourceLockManager.get( handle );
         if ( uri == null ) {
            uri = lock.getURI();
         }
         else {
            Validate.isTrue( uri.equals( lock.getURI() ),
                             "Lock handles must originate from same resource" );
         }
      }
      return uri;
   }
   
   
   public IOTransaction lock( IOObject pObject, IOLockKeeper pLockKeeper ) 
         throws IllegalArgumentException, IllegalOperationException {
      return lock( pObject, pLockKeeper, null );
   }
   
   /**
    * The TransactionOperation may only throw SQLException, so IllegalOperationException from
    * obtaining the handle or from lockImpl is wrapped here and turned back into the API exception
    * by unwrap.
    */
   IOTransaction lock( final IOObject pObject, final IOLockKeeper pLockKeeper,
                              final List<String> pLockHandles ) 
         throws IllegalArgumentException, IllegalOperationException {
         
      Validate.notNull( pObject, "pObject may not be null" );
      // A final holder the anonymous class can write to, since it cannot assign a local variable
      // of the enclosing method.
      final AtomicReference<IOTransaction> transaction = new AtomicReference<IOTransaction>();
      try {
         mContentManager.doTransaction( new TransactionOperation() {

            public void execute(Transaction t) throws SQLException {
               try {
                  // The handle is null for objects not yet stored, and lockImpl receives that
                  // null.
                  String handle = obtainResourceLock( pObject, pLockKeeper, pLockHandles );
                  transaction.set( lockImpl( pObject, pLockKeeper, handle ) );
               } catch ( IllegalOperationException pException ) {
                    throw new SQLException( pException ); 
               }
            }
         });
      } catch ( SQLException pException ) {
         // unwrap throws on every path, so the return below is reached only when the transaction
         // succeeded.
         unwrap( pException );
      }

      return transaction.get();
   }

   protected abstract IOTransaction createTransaction( IOObject pObject ) 
   throws IllegalOperationException;

 
   /**
    * Maps the SQLException from doTransaction back to API exceptions: with no cause it becomes
    * PersistentStoreException, a nested SQLException cause is unwrapped recursively,
    * IllegalStateException, AlreadyLockedException and IllegalOperationException causes are
    * rethrown unchanged, and any other cause is wrapped in IllegalOperationException.
    */
   private void unwrap( SQLException pException ) throws AlreadyLockedException, 
      IllegalOperationException, IllegalStateException, PersistentStoreException {
      
      Throwable rootCause = pException.getCause();
      if ( rootCause == null ) {
         throw new PersistentStoreException( pException );
      }
      
      if ( rootCause instanceof SQLException ) {
         unwrap( (SQLException) rootCause );
         return;
      }
      if ( rootCause instanceof IllegalStateException ) {
         throw (IllegalStateException) rootCause;
      }
      if ( rootCause instanceof AlreadyLockedException ) {
         throw (AlreadyLockedException) rootCause;
      }
      if ( rootCause instanceof IllegalOperationException ) {
         throw (IllegalOperationException) rootCause;
      }
      throw new IllegalOperationException( rootCause );
   
   }
   
   /**
    * Objects with an invalid id get no resource lock and a null handle; others lock their hash key
    * URI, described as "Legacy API Lock" followed by " (lockKeeper=...)" with the keeper's
    * toString when a keeper is given.
    */
   private String obtainResourceLock( final IOObject pObject, IOLockKeeper pLockKeeper
                                    , List<String> pLockHandles )
            throws AlreadyLockedException 
   {
      if ( isNewObject( pObject ) )
         return null;
      
      return obtainResourceLockImpl( pObject.getHashKey().toURI(), pLockKeeper, pLockHandles, 
                                "Legacy API Lock" 
                                  + ( pLockKeeper != null ? " (lockKeeper=" + pLockKeeper.toString()
                                      + ")" : "" ) );
   }

   protected abstract String obtainResourceLockImpl( URI pUri, IOLockKeeper pLockKeeper, 
                                                       List<String> pLockHandles, 
                                                       String pDescription )
            throws AlreadyLockedException;
   

   /**
    * Obtains a resource lock for the transaction's URI with no keeper and no handles and passes
    * that handle to refreshLockImpl; AlreadyLockedException is rethrown as an unchecked
    * RuntimeException, and new objects give a null handle.
    */
   public final void refreshLock( IOTransaction pTransaction ) {
      
      Validate.notNull( pTransaction, "pTransaction may not be null" );
      String handle;
      try {
         handle = obtainResourceLock( pTransaction, null, null );
      } catch ( AlreadyLockedException e ) {
         throw new RuntimeException(e);
      }
      refreshLockImpl( pTransaction, handle );
   }

   
   /**
    * The handles are used only to find the object; breakAndLock(IOObject, ...) then breaks
    * whatever lock exists and takes a fresh one.
    */
   public IOTransaction breakAndLock( List<String> pLockHandles, IOLockKeeper pLockKeeper )
      throws IllegalArgumentException, IllegalOperationException {
      URI uri = getURIFromLockHandles( pLockHandles );
      IOObject object = mObjectLoader.getObject( IOHashKey.valueOf( uri ) );
      return breakAndLock( object, pLockKeeper );
   }
   
   public final IOTransaction breakAndLock( IOObject pObject, IOLockKeeper pLockKeeper )
         throws IllegalArgumentException, IllegalOperationException {

      Validate.notNull( pObject, "pObject may not be null" );
      
      // Only IOTransaction instances with an invalid id are rejected; any other IOObject with an
      // invalid id goes on.
      if ( pObject instanceof IOTransaction && isNewObject( pObject ) )
         throw new IllegalOperationException( "Lock can't be broken on objects that does " +
                 "not yet exist in the database" );
      
      // When the same keeper instance already holds the lock on this node, its existing
      // transaction is returned and nothing is broken.
      LockElement element = mActiveLocks.get( pObject.getHashKey() );
      if ( pLockKeeper != null && element != null && element.keeper == pLockKeeper ) {
         return element.transaction;
      }

      // Breaks without the lock-broken event and posts a lock-taken event only after lock
      // succeeds; if breaking fails this method returns null, and if lock throws no event is sent.
      if ( breakLock( pObject.getHashKey(), false ) == true ) {
         IOTransaction tran =  lock( pObject, pLockKeeper );
         triggerLockTakenEvent( pObject.getHashKey() );
         return tran;
      }

      return null;
   }

   public final boolean breakLock( IOObject pObject )
         throws IllegalArgumentException, IllegalOperationException {

      Validate.notNull( pObject, "pObject may not be null" );
      
      if ( pObject instanceof IOTransaction && isNewObject( pObject ) )
         throw new IllegalOperationException( "Lock can't be broken on objects that does " +
                 "not yet exist in the database" );
      
      return breakLock( pObject.getHashKey(), true );
   }


   public final boolean breakLock( final IOHashKey pHashKey )
         throws IllegalArgumentException, IllegalOperationException {
      return breakLock( pHashKey, true );
   }
   
   /**
    * Order: delete the lock record non-locally, force-release every resource lock on the URI, drop
    * the map entry and notify its keeper, then post lock-broken only when pEvent is true. A
    * PersistentStoreException at any step is logged and gives false, and steps already done stay
    * done.
    */
   private boolean breakLock( final IOHashKey pHashKey, boolean pEvent )
   throws IllegalArgumentException, IllegalOperationException {
      
      Validate.notNull( pHashKey, "pHashKey may not be null" );
      try {
         deleteLockImpl( pHashKey, false );
         List<ResourceLock> list = mResourceLockManager.getLocks( pHashKey.toURI() );
         for ( ResourceLock lock : list ) {
            mResourceLockManager.forceRelease( lock );
         }

         LockElement element = removeActiveLock( pHashKey );
         if ( element != null && element.keeper != null ) {
            element.keeper.notifyLockBroken( pHashKey );
         }

         if ( pEvent == true ) {
            triggerLockBrokenEvent( pHashKey );
         }

         return true;

      } catch ( PersistentStoreException e ) {
         mLogger.warn( "Could not break lock for object " + pHashKey
                       + ". " + e );
         mLogger.debug( "Details", e );
         return false;
      }
   }
   
   /**
    * Objects with an invalid id return true at once, with no lock work and no event. Otherwise,
    * within one database transaction, the object must be locked and its map entry must hold this
    * exact instance; then the record is deleted locally and the map entry dropped once the
    * resource handle is released. An IllegalOperationException raised inside, such as "not
    * locked", reaches the caller as PersistentStoreException.
    */
   public final boolean release( final IOTransaction pObject ) 
         throws IllegalOperationException 
   {
      Validate.notNull( pObject, "the transaction may not be null" );

      if ( pObject.getId() == IOAtom.ID_INVALID )
         return true;

      final AtomicBoolean returnValue = new AtomicBoolean( true );
      // Remembers the map entry removed inside the transaction so it can be restored if the
      // database transaction then fails.
      final AtomicReference<LockElement> lockElementThatMightNeedToBeReinserted = new AtomicReference<LockElement>();
      try {
         mContentManager.doTransaction( new TransactionOperation() {
            
            public void execute( Transaction t ) throws SQLException {
               try {

                  if ( !isLocked( pObject.getHashKey() ) )
                     throw new IllegalOperationException( pObject + " is not locked" );

                  LockElement element = mActiveLocks.get( pObject.getHashKey() );
                  if ( element == null || element.transaction != pObject )
                     throw new IllegalOperationException( 
                        "Trying to unlock with wrong transaction object. " 
                        + " HashKey of locked object: " +  ( element == null || element.transaction == null ? "null" : element.transaction.getHashKey() )
                        + ". " 
                        + "HashKey of object to release: " + pObject.getHashKey() );
                  
                  try {
                     if ( !deleteLockImpl( pObject.getHashKey(), true ) ) {
                        mLogger.warn( "Could mot remove lock for object " + pObject
                           + "." );
                        returnValue.set( false );
                     }
                     else {
                        LockElement lockElement = mActiveLocks.get( pObject.getHashKey() );
                        // When the entry has no handle or the resource lock manager reports the
                        // release as failed, the map entry is kept.
                        if ( lockElement.lockHandle != null                   
                           && mResourceLockManager.release( lockElement.lockHandle ) )
                        {
                           removeActiveLock( pObject.getHashKey() );
                           lockElementThatMightNeedToBeReinserted.set( lockElement );
                        }
                     }
                  } catch ( PersistentStoreException e ) {
                     mLogger.warn( "Could mot remove lock for object " + pObject + ": ", e );
                     returnValue.set( false );
                  }   
               } catch ( IllegalOperationException e ) {
                  throw new SQLException( e );
               }
            }
         });
      } catch ( SQLException pException ) {
         // OK something went wrong, but let's put it back into our activeLocks array
         if ( lockElementThatMightNeedToBeReinserted.get() != null ) {
            // Puts back the entry removed inside the failed transaction, so the lock still looks
            // held on this node.
            mActiveLocks.put( pObject.getHashKey(), lockElementThatMightNeedToBeReinserted.get() );
         }
         throw new PersistentStoreException( pException );
      }
      
      // Runs even when the record could not be deleted and the method returns false; the user name
      // is added to the event only when a current user exists.
      if ( !pObject.isPreview() ) {
         // No unlock event is sent for preview objects.
         Person user = APIUtil.getCurrentUser();      
         if (mLogger.isInfoEnabled()) {
             mLogger.info( "Sending event" );
         }
         triggerUnlockedEvent( pObject.getHashKey(), user != null ? user.getUserName() : null );
      }      
      
      return returnValue.get();
   }

   /**
    * Releases the resource handle, if any, before deleting the record; the release result is
    * ignored and the active-lock map is left as it is.
    */
   protected final boolean releaseLock( LockInfo pLock, boolean pLocal ) 
      throws IllegalOperationException 
   {
      String handle = pLock.getResourceLockHandle();
      if ( handle != null ) {
         mResourceLockManager.release( handle );
      }
      return deleteLockImpl( pLock.getKey(), pLocal );
   }
   
   public boolean isActive( IOTransaction pTransaction ) {
      // Compares by identity, so only the exact instance stored in the map counts as active; an
      // object with no map entry gives false.
      return pTransaction == getActiveTransaction( pTransaction );
   }
   
   protected final IOTransaction getActiveTransaction(IOObject pObject) {
      LockElement active = mActiveLocks.get( pObject.getHashKey() );
      if ( active != null )
         return active.transaction;
      return null;
   }

   /**
    * Called by subclasses once a lock is taken; a later call for the same hash key replaces the
    * earlier entry.
    */
   protected final void addActiveLock( IOTransaction pTransaction, IOLockKeeper pKeeper
                                    , String pHandle ) {
      LockElement element = new LockElement();
      element.keeper = pKeeper;
      element.transaction = pTransaction;
      element.lockHandle = pHandle;
      mActiveLocks.put( pTransaction.getHashKey(), element );
   }

   protected final LockElement removeActiveLock( IOHashKey pKey ) {
      return mActiveLocks.remove( pKey );
   }

   /**
    * An id of ID_INVALID marks an object that is not stored yet, which gets no resource lock and
    * cannot have its lock broken as a transaction.
    */
   protected final boolean isNewObject( IOObject pObject ) {
      return pObject.getId() == IOAtom.ID_INVALID;
   }

   public final boolean isLocked( IOObject pObject ) {
      return isLocked( pObject.getHashKey() );
   }

   /**
    * Lock state comes only from the resource lock manager, so locks held elsewhere count too.
    */
   public final boolean isLocked( IOHashKey pHashKey ) {
      return mResourceLockManager.isLocked( pHashKey.toURI() ) ;
   }

   public final IOLockKeeper getLockKeeper( IOObject pObject ) {
      return getLockKeeper( pObject.getHashKey() );
   }

   /**
    * Knows only locks held on this node; gives null for locks held elsewhere or taken without a
    * keeper.
    */
   public final IOLockKeeper getLockKeeper( IOHashKey pHashKey ) {
      LockElement element = mActiveLocks.get( pHashKey );
      if ( element != null ) {
         return element.keeper;
      }
      return null;
   }

   public final LockInfo getLockInfoFromIdentifier( IOObject pObject ) {
      return getLockInfoFromIdentifier( pObject.getHashKey() );
   }
   
   public final LockInfo getLockInfoFromIdentifier( IOHashKey pKey ) {
      return getLockInfoImpl( pKey );
   }
   
   // ===================================== Helper methods
   
   public static void checkObjectForCreate( IOTransaction pTransaction ) 
      throws IllegalOperationException 
   {
      // Creating needs a transaction that is not valid yet, i.e. has no stored counterpart.
      if ( pTransaction.isValid() ) {
         throw new IllegalOperationException( "Trying to create object that already exists" );
      }
   }

   /**
    * Checks in order that the object is locked, that this instance is the lock manager's active
    * transaction, and that it exists; checkObjectForDelete applies the same rules.
    */
   public static void checkObjectForUpdate( LockManager pLockManager
                                          , IOTransaction pTransaction )
      throws IllegalOperationException 
   {
      if ( !pTransaction.isLocked() ) {
         throw new IllegalOperationException( "Trying to update object without lock" );
      }
      if ( !pLockManager.isActive( pTransaction ) ) {
         throw new IllegalOperationException( 
            "Trying to update object which is not the active transaction object" );
      }
      if ( !pTransaction.isValid() ) {
         throw new IllegalOperationException( "Trying to update object that doesn't exist" );
      }
   }

   public static void checkObjectForDelete( LockManager pLockManager
                                          , IOTransaction pTransaction )
         throws IllegalOperationException {
      checkObjectForUpdate( pLockManager, pTransaction );
   }
   
   // ================== Event stuff
   protected void triggerLockedEvent( final IOHashKey key, final String pUsername ) {
      triggerEvent( key, IOEvent.OBJECT_LOCKED, pUsername );
   }

   protected void triggerUnlockedEvent( final IOHashKey key, final String pUsername ) { 
      triggerEvent( key, IOEvent.OBJECT_UNLOCKED, pUsername );
   }

   protected void triggerLockBrokenEvent( final IOHashKey key ) {
      triggerLockBrokenEvent( key, null );
   }
   
   protected void triggerLockBrokenEvent( final IOHashKey key, final String pUsername ) {
      triggerEvent( key, IOEvent.OBJECT_LOCK_BROKEN, pUsername );
   }
   
   protected void triggerLockTakenEvent( final IOHashKey key ) {
      triggerLockTakenEvent( key, null );
   }

   protected void triggerLockTakenEvent( final IOHashKey key, final String pUsername ) {
      triggerEvent( key, IOEvent.OBJECT_LOCK_TAKEN, pUsername );
   }
   
   /**
    * The event names this manager as its source and gets the "user" parameter only for a non-null
    * user name.
    */
   protected void triggerEvent( final IOHashKey key, int type, final String pUsername ) {
      IOEvent event = new IOEvent( this, type, key );
      if ( pUsername != null ) {
         event.setParameter( "user", pUsername );
      }
      if ( mEventManager != null ) {
         mEventManager.postEvent( event );
      }
      else {
         getEventManager().postEvent( event );
      }
   }

   /**
    * Local events are skipped because breakLock has already notified the keeper on this node; for
    * each remote key the map entry is removed and its keeper, if any, told the lock was broken,
    * for lock-taken events as well.
    */
   public void handleEvent( IOEvent event ) {
      // lock broken (203) or lock taken (204)
      if ( event.getOrigin() == IOEvent.ORIGIN_REMOTE
      && ( event.getType() == IOEvent.OBJECT_LOCK_BROKEN
      || event.getType() == IOEvent.OBJECT_LOCK_TAKEN ) ) {

         // A multiple event carries an array of keys, and each is handled like the single-key case
         // below.
         if ( event.isMultiple() ) {
            for ( int i = 0; i < event.getObjectKeys().length; i++ ) {
               LockElement element = removeActiveLock( event.getObjectKeys()[ i ] );
               if ( element != null && element.keeper != null ) {
                  element.keeper.notifyLockBroken( event.getObjectKeys()[i] );
               }
            }
         }
         else {
            LockElement element = removeActiveLock( event.getObjectKey() );
            if ( element != null && element.keeper != null ) {
               element.keeper.notifyLockBroken( event.getObjectKey() );
            }
         }
      }
   }

   // =========================================================== Subclasses

   class LockElement {

      /**
       * The keeper to notify when the lock is broken (may be null), the transaction object
       * isActive compares against, and the resource handle that release frees.
       */
      IOLockKeeper keeper;
      IOTransaction transaction;
      String lockHandle;
   }

   public void setContentManager(ContentManager pContentManager) {
      mContentManager = pContentManager;
   }

   public ContentManager getContentManager() {
      return mContentManager;
   }

}
