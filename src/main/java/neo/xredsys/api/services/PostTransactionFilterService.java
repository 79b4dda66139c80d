/*
 * Registers itself with the object updater as a post-transaction filter, keyed by its filter name.
 * It supplies empty post hooks for create, delete, update, staged update and staged delete, so a
 * subclass overrides only the events it cares about.
 */
package neo.xredsys.api.services;

import neo.xredsys.api.FilterException;
import neo.xredsys.api.IOObject;
import neo.xredsys.api.PostTransactionFilter;

/**
 * Abstract base class for a Post Transaction Filter service
 */
public abstract class PostTransactionFilterService extends FilterService implements PostTransactionFilter {

    public static final String CLASS_VERSION = "$Change: 146390 $ $DateTime: 2013/12/04 12:04:41 $ $Author: builder $";

    @Override
    final void addFilter() {
        // removeFilter looks the filter up by the same getFilterName() value, so that name must
        // stay unchanged while the filter is added.
        getObjectUpdater().addPostFilter(getFilterName(), this);
    }

    @Override
    final void removeFilter() {
        getObjectUpdater().removePostFilter(getFilterName());
    }

    /**
     * Each post hook here is empty, so any event a subclass leaves alone passes through with no
     * effect.
     */
    @Override
    public void doPostCreate(IOObject pObject) throws FilterException {
        /* Override me */
    }

    @Override
    public void doPostDelete(IOObject pObject) throws FilterException {
        /* Override me */
    }

    @Override
    public void doPostUpdate(IOObject pObject) throws FilterException {
        /* Override me */
    }

    @Override
    public void doPostStagedUpdate(IOObject pObject) throws FilterException {
        /* Override me */
    }

    @Override
    public void doPostStagedDelete(IOObject pObject) throws FilterException {
        /* Override me */
    }

    private static final class MyPostTransactionFilterService extends PostTransactionFilterService {
    }
}
