package neo.xredsys.api.services;

import neo.xredsys.api.FilterException;
import neo.xredsys.api.IOTransaction;
import neo.xredsys.api.TransactionFilter;

/**
 * Abstract base class for a Transaction Filter service
 * 
 * All filters, when invoked, will do nothing. 
 */
public abstract class TransactionFilterService extends FilterService implements TransactionFilter {

    public static final String CLASS_VERSION = "$Change: 146390 $ $DateTime: 2013/12/04 12:04:41 $ $Author: builder $";

    @Override
    final void addFilter() {
        // Registered with addFilter, not addPostFilter, under the filter name. removeFilter must
        // use the same name.
        getObjectUpdater().addFilter(getFilterName(), this);
    }

    @Override
    final void removeFilter() {
        getObjectUpdater().removeFilter(getFilterName());
    }

    /**
     * Overrides {@link TransactionFilter#doCreate(IOTransaction)}.
     * Does nothing.
     */
    @Override
    public void doCreate(IOTransaction pTransaction) throws FilterException {
        /* Override me */
    }

    /**
     * Overrides {@link TransactionFilter#doDelete(IOTransaction)}.
     * Does nothing.
     */
    @Override
    public void doDelete(IOTransaction pTransaction) throws FilterException {
        /* Override me */
    }

    /**
     * Overrides {@link TransactionFilter#doUpdate(IOTransaction)}.
     * Does nothing.
     */
    @Override
    public void doUpdate(IOTransaction pTransaction) throws FilterException {
        /* Override me */
    }

    /**
     * Overrides {@link TransactionFilter#doStagedUpdate(IOTransaction)}.
     * Does nothing.
     */
    @Override
    public void doStagedUpdate(IOTransaction pTransaction) throws FilterException {
        /* Override me */
    }

    /**
     * Overrides {@link TransactionFilter#doStagedDelete(IOTransaction)}.
     * Does nothing.
     */
    @Override
    public void doStagedDelete(IOTransaction pTransaction) throws FilterException {
        /* Override me */
    }

    /**
     * Overrides {@link TransactionFilter#getErrorsAreFatal}. Always returns
     * <code>false</code>.
     */
    @Override
    public final boolean getErrorsAreFatal() {
        // Final, so no subclass can make its errors fatal. The object updater decides how a
        // non-fatal error affects the transaction.
        return false;
    }

    private static final class MyTransactionFilterService extends TransactionFilterService {
    }
}
