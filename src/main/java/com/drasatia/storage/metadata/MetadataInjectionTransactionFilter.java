/*
 * Transaction filter that, on article create or update, reads the Link held in the article type's
 * binary field. When that link points at an image, it loads the linked resource from the
 * configured Storage and passes it, with the transaction, to the MetadataService, which extracts
 * metadata and injects it into the article. Both dependencies are set through setters, and
 * startFilter checks that they are present before the filter starts.
 */
package com.drasatia.storage.metadata;

import com.drasatia.domain.Link;
import com.drasatia.storage.Storage;

import neo.xredsys.api.ArticleTransaction;
import neo.xredsys.api.FilterException;
import neo.xredsys.api.IOTransaction;
import neo.xredsys.api.services.TransactionFilterService;
import neo.xredsys.content.type.Field;

import org.apache.commons.lang.Validate;

public class MetadataInjectionTransactionFilter extends TransactionFilterService {

    private Storage mStorage;
    private MetadataService mMetadataService;

    public Storage getStorage() {
        return mStorage;
    }

    public void setStorage(Storage pStorage) {
        mStorage = pStorage;
    }

    public MetadataService getMetadataService() {
        return mMetadataService;
    }


    public void setMetadataService(MetadataService pMetadataService) {
        mMetadataService = pMetadataService;
    }

    @Override
    public void doCreate(IOTransaction pTransaction) throws FilterException {
        // Creation is handled exactly like an update, so new articles go through the same metadata
        // injection.
        doUpdate(pTransaction);
    }

    @Override
    public void doUpdate(IOTransaction pTransaction) throws FilterException {
        // These early returns pass the transaction through untouched when it is not an article,
        // the type has no binary field, the link is null, or the link's mime type is missing or
        // not under image/. For example, application/pdf returns here while image/png continues.
        if (!(pTransaction instanceof ArticleTransaction)) return;
        ArticleTransaction transaction = (ArticleTransaction)pTransaction;

        Field binaryField = transaction.getArticleType().getBinaryField();
        if (binaryField == null) return;

        Link link = (Link) transaction.getFieldValue(binaryField.getName());
        if (link == null) return;
        if ((link.getMimeType() ==  null) ||
           (!link.getMimeType().startsWith("image/"))) return;

        try {
            Storage.Resource resource = mStorage.get(link.getHref(), null);

            mMetadataService.populateMetadata(transaction, mStorage, resource);

        } catch (Exception e) {
            // Any failure while loading the resource or populating metadata is rethrown as a
            // FilterException with the cause attached, rather than being swallowed.
            throw new FilterException("Unable to inject metadata to article", e);
        }
    }

    @Override
    protected void startFilter() {
        // Validate.notNull throws IllegalArgumentException when a dependency is missing, so the
        // filter refuses to start instead of failing on its first transaction.
        Validate.notNull(getStorage(),
                "Storage not set, will not start the '"
                        + getClass().getName() + "' service");
        
        Validate.notNull(getMetadataService(),
                "Metadata Service not set, will not start the '"
                        + getClass().getName() + "' service");
    }

}
