/*
 * Keeps cached article lists in step with deletions: when a transaction deletes an article,
 * doDelete hands that article to the configured ListManager, whose removeFromCache walks each of
 * the article's sections and drops it from cached lists. startFilter must find a ListManager
 * before the filter enables itself.
 */
package neo.xredsys.content.article;

import neo.xredsys.api.FilterException;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOTransaction;
import neo.xredsys.api.services.TransactionFilterService;

import org.apache.commons.lang.Validate;

public class ListRemovalFilter extends TransactionFilterService {
    
    private ListManager mListManager;
    
    /**
     * Method doDelete.
     * 
     * @param pTransaction 
     * 
     * @throws FilterException 
     * @see neo.xredsys.api.services.TransactionFilterService#doDelete(IOTransaction)
     */
    public final void doDelete(IOTransaction pTransaction) throws FilterException {
        // Only article transactions are acted on, and the transaction object itself is cast to the
        // article.
        if (pTransaction.getObjectType() == IOAtom.OBJECTTYPE_ARTICLE) {
            try {
                mListManager.removeFromCache((neo.xredsys.api.Article)pTransaction);
            } catch (Exception e) {
                // Failures are logged and swallowed, so no FilterException leaves doDelete.
                mLogger.error("Could not remove article " + pTransaction + " from ListManager cache: " + e, e);
            }     
        }
    }

    /**
     * Method getListManager.
     * 
     * @return ListManager
     */
    public final ListManager getListManager() {
        return mListManager;
    }    
    
    /**
     * Method setListManager.
     * 
     * @param pListManager 
     */
    public final void setListManager(ListManager pListManager) {
        mListManager = pListManager;
    }

    /**
     * Method startFilter.
     * 
     * @see neo.xredsys.api.services.TransactionFilterService#startFilter()
     */
    protected void startFilter() {
        Validate.notNull(getListManager(), "List Manager is not set will not start the '" + getClass().getName() + "' service");
        // Reached only if the check above passed.
        setServiceEnabled(true);
    }
}
