/*
 * Presents the given article and variant pair through ArticleVariant but refuses all locking:
 * every lock and breakAndLock overload, createTransaction and getLockKeeper throw
 * UnsupportedOperationException, and isLocked always reports false.
 */
package neo.xredsys.api;

class ReadOnlyArticleVariant extends ArticleVariant
{
  public ReadOnlyArticleVariant(Article pArticle, Article pVariant)
  {
    // Both arguments go unchanged to the ArticleVariant constructor; this class adds no state.
    super(pArticle, pVariant);
  }

  public IOLockKeeper getLockKeeper()
  {
    throw new UnsupportedOperationException("Method not supported");
  }

  public IOTransaction lock(final IOLockKeeper pKeeper) throws
                                    IllegalArgumentException,
                                    IllegalOperationException
  {
    throw new UnsupportedOperationException("Method not supported");
  }

  public IOTransaction lock() throws IllegalArgumentException,
                                     IllegalOperationException
  {
    throw new UnsupportedOperationException("Method not supported");
  }

  public boolean isLocked()
  {
    // Returns false unconditionally because no lock can be taken here; no lock on the underlying
    // article is checked.
    return false;
  }

  public IOTransaction breakAndLock(IOLockKeeper keeper) throws
                                             IllegalArgumentException,
                                             IllegalOperationException
  {
    throw new UnsupportedOperationException("Method not supported");
  }

  public IOTransaction createTransaction()
  {
    // With no transaction object, this view offers no path to update or delete.
    throw new UnsupportedOperationException("Method not supported");
  }

  public IOTransaction lock(boolean pReloadIfNeeded) throws
                                    IllegalArgumentException,
                                    IllegalOperationException
  {
    throw new UnsupportedOperationException("Method not supported");
  }

  public IOTransaction lock(boolean pReloadIfNeeded, IOLockKeeper keeper) throws
                                    IllegalArgumentException,
                                    IllegalOperationException, IllegalStateException
  {
    throw new UnsupportedOperationException("Method not supported");
  }
}
