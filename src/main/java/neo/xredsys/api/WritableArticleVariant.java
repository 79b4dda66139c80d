/*
 * Wraps an article variant so that lock and transaction calls reach the article returned by
 * getArticle(). IdentifiableObject calls still go to the variant. Locking, breaking a lock or
 * creating a transaction on this wrapper therefore acts on the same object, whichever variant was
 * used to reach it.
 */
package neo.xredsys.api;

public class WritableArticleVariant extends ArticleVariant
{
    /**
     * Create a new WritableArticleVariant, around pArticle
     * and forwarding IdentifiableObject related methods to pVariant.
     *
     * @param pArticle
     * @param pVariant
     */
    public WritableArticleVariant(Article pArticle, Article pVariant)
    {
        super(pArticle, pVariant);
    }

    public IOLockKeeper getLockKeeper()
    {
        return getArticle().getLockKeeper();
    }

    public IOTransaction lock(IOLockKeeper pLockKeeper) throws
               IllegalArgumentException, IllegalOperationException
    {
        return getArticle().lock(pLockKeeper);
    }

    public IOTransaction lock() throws IllegalArgumentException, IllegalOperationException
    {
        return getArticle().lock();
    }

    public boolean isLocked()
    {
        return getArticle().isLocked();
    }

    public IOTransaction breakAndLock(IOLockKeeper pLockKeeper) throws
            IllegalArgumentException, IllegalOperationException
    {
        return getArticle().breakAndLock(pLockKeeper);
    }

    public IOTransaction lock(boolean pReloadIfNeeded) throws
            IllegalArgumentException, IllegalOperationException
    {
        return getArticle().lock(pReloadIfNeeded);
    }

    /**
     * Passes both the reload flag and the keeper through unchanged. This class adds no checks of
     * its own, so any exception comes from getArticle().lock.
     */
    public IOTransaction lock(boolean pReloadIfNeeded, IOLockKeeper pLockKeeper)
            throws IllegalArgumentException,
            IllegalOperationException, IllegalStateException
    {
        return getArticle().lock(pReloadIfNeeded, pLockKeeper);
    }

    /**
     * The transaction is built by getArticle(), not by the variant passed as pVariant.
     */
    public IOTransaction createTransaction()
    {
        return getArticle().createTransaction();
    }

}
