/*
 * Extracts metadata for a stored resource through pluggable extractors and writes it into an
 * article through pluggable injectors. Providers are looked up in a ServiceRegistry created in
 * startService. The extractor and injector instances they create are built lazily on first use and
 * cached in the fields below, with storage extractors cached per Storage. populateMetadata fills
 * one ordered map through the storage extractors and then hands that map to every injector. A
 * failure in a single extractor or injector is logged and skipped, so the others still run.
 */
package com.drasatia.storage.metadata;

import com.drasatia.storage.Storage;
import com.drasatia.storage.metadata.spi.ContentMetadataInjectorSpi;
import com.drasatia.storage.metadata.spi.StorageMetadataExtractorSpi;
import com.drasatia.storage.metadata.spi.StreamMetadataExtractorSpi;
import com.twelvemonkeys.util.service.ServiceRegistry;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neo.nursery.AbstractNurseryService;
import neo.xredsys.api.ArticleTransaction;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class MetadataService extends AbstractNurseryService {

    /**
     * Created in startService and cleared in stopService; the lazy getters below read from it, so
     * they rely on the service having been started.
     */
    private MetadataServiceRegistry mServiceRegistry;

    private List<StreamMetadataExtractor> mStreamMetadataExtractors =
            new ArrayList<>();
    /**
     * Per-storage cache; a storage gets an entry only when at least one provider returned an
     * extractor for it.
     */
    private Map<Storage, List<StorageMetadataExtractor>> mStorageMetadataExtractors =
            new HashMap<Storage, List<StorageMetadataExtractor>>();
    private List<ContentMetadataInjector> mContentMetadataInjectors =
            new ArrayList<ContentMetadataInjector>();
    protected final Logger mLogger = Logger.getLogger(getClass());

    protected void startService() throws Exception  {
         mServiceRegistry = new MetadataServiceRegistry();
    }

    protected void stopService() throws Exception  {
        mServiceRegistry = null;
    }

    public final void populateMetadata(ArticleTransaction pArticle,
                                       Storage pStorage,
                                       Storage.Resource pResource) {

        Map<String, List<Object>> metadata = extractMetadata(pStorage, pResource);
        // Injection runs after extraction because the injectors read the map that the extractors
        // filled.
        injectMetadata(pArticle, metadata);
    }

    public final Map<String, List<Object>> extractMetadata(Storage pStorage,
                                                           Storage.Resource pResource) {
        // LinkedHashMap keeps keys in the order extractors first added them, so injectors see them
        // in a stable order.
        Map<String, List<Object>> metadata = new LinkedHashMap<String, List<Object>>();

        // Only storage-level extractors are consulted here; stream extractors are not used by this
        // method.
        extractStorageMetadata(pStorage, pResource, metadata);

        return metadata;
    }
    
    synchronized List<StreamMetadataExtractor> getStreamMetadataExtractors() {

        // The list is filled from the registry on the first call and reused afterwards; if no
        // stream provider is registered it stays empty, and the registry is queried again on the
        // next call.
        if (mStreamMetadataExtractors.isEmpty()) {
            Iterator<StreamMetadataExtractorSpi> iterator =
                    mServiceRegistry.streamProviders();

            while (iterator.hasNext()) {
                StreamMetadataExtractorSpi provider = iterator.next();
                mStreamMetadataExtractors.add(
                        provider.createStreamMetadataExtractor());
            }

        }

        return mStreamMetadataExtractors;
    }

    synchronized List<ContentMetadataInjector> getMetadataInjectors() {
        // Uses the same lazy fill as the stream extractors: one injector per registered provider,
        // built once under this object's lock.
        if (mContentMetadataInjectors.isEmpty()) {
            Iterator<ContentMetadataInjectorSpi> iterator =
                    mServiceRegistry.injectorProviders();

            while (iterator.hasNext()) {
                ContentMetadataInjectorSpi provider = iterator.next();
                mContentMetadataInjectors.add(
                        provider.createMetadataInjector());
            }

        }

        return mContentMetadataInjectors;
    }

    synchronized List<StorageMetadataExtractor> getStorageMetadataExtractors(
            Storage pStorage) {
        // A provider returns null for a storage it does not handle, and those nulls are skipped.
        // If no provider accepts the storage, nothing is cached, so the lookup is repeated on the
        // next call and an empty list is returned.
        if (!mStorageMetadataExtractors.containsKey(pStorage)) {
            List<StorageMetadataExtractor> extractors =
                    new ArrayList<StorageMetadataExtractor>();
            Iterator<StorageMetadataExtractorSpi> iterator =
                    mServiceRegistry.storageProviders();

            while (iterator.hasNext()) {
                StorageMetadataExtractorSpi provider = iterator.next();
                StorageMetadataExtractor extractor =
                        provider.createStorageMetadataExtractor(pStorage);
                if (extractor != null) {
                    extractors.add(extractor);
                }

            }

            if (!extractors.isEmpty()) {
                mStorageMetadataExtractors.put(pStorage, extractors);
            }

        }
        List<StorageMetadataExtractor> extractors =
                mStorageMetadataExtractors.get(pStorage);
        return extractors == null ? Collections.<StorageMetadataExtractor>emptyList() : extractors;
    }

    private void logExtractionFailed(Object pResource,
                                     Object pExtractor,
                                     Exception pException) {
        // The failure is logged at info level with the exception attached and is not rethrown, so
        // the calling loop goes on to the next extractor or injector.
        mLogger.info(String.format(
                "%s could not read metadata for %s. Message: %s",
                pExtractor,
                pResource,
                pException.getMessage()), pException);
    }

    public void extractStreamMetadata(Storage.Resource pResource,
                                      Map<String, List<Object>> pMetadata) {
        List<StreamMetadataExtractor> metadataExtractors =
                getStreamMetadataExtractors();
        for (StreamMetadataExtractor extractor : metadataExtractors) {
            InputStream data = null;
            try {
                // Each extractor gets a fresh buffered stream from getData, so one extractor
                // consuming or failing on the data does not affect the next. The finally block
                // closes the stream quietly even when extraction threw.
                data = new BufferedInputStream(pResource.getData());
                extractor.extract(data, pMetadata);
            } catch (Exception e) {
                logExtractionFailed(pResource.getURI(), extractor, e);
            } finally {
                IOUtils.closeQuietly(data);
            }
        }
    }

    public void extractStorageMetadata(Storage pStorage,
                                       Storage.Resource pResource,
                                       Map<String, List<Object>> pMetadata) {
        List<StorageMetadataExtractor> extractors =
                getStorageMetadataExtractors(pStorage);
        for (StorageMetadataExtractor extractor : extractors) {
            try {
                // Storage extractors receive only the resource URI, not its data.
                extractor.extract(pResource.getURI(), pMetadata);
            } catch (Exception e) {
                logExtractionFailed(pResource.getURI(), extractor, e);
            }
        }
    }

    private void injectMetadata(ArticleTransaction pArticle,
                                Map<String, List<Object>> pMetadata) {
        List<ContentMetadataInjector> injectors = getMetadataInjectors();
        for (ContentMetadataInjector injector : injectors) {
            try {
                injector.inject(pArticle, pMetadata);
            } catch (Exception e) {
                // For injector failures, the article's hash key URI is logged in place of a
                // resource URI.
                logExtractionFailed(pArticle.getHashKey().toURI(),
                                    injector,
                                    e);
            }
        }
    }

    /**
     * This registry is limited to the three provider categories passed to the superclass.
     * registerApplicationClasspathSPIs then fills those categories from the application classpath,
     * and the three typed iterators below read them back.
     */
    private static class MetadataServiceRegistry extends ServiceRegistry {

        public MetadataServiceRegistry() {
            super(Arrays.asList(new Class<?>[] {
                    StreamMetadataExtractorSpi.class,
                    StorageMetadataExtractorSpi.class,
                    ContentMetadataInjectorSpi.class
            }).iterator());

            registerApplicationClasspathSPIs();
    
        }
        
        public Iterator<StreamMetadataExtractorSpi> streamProviders() {
            return super.providers(StreamMetadataExtractorSpi.class);
        }

        public Iterator<StorageMetadataExtractorSpi> storageProviders() {
            return super.providers(StorageMetadataExtractorSpi.class);
        }

        public Iterator<ContentMetadataInjectorSpi> injectorProviders() {
            return super.providers(ContentMetadataInjectorSpi.class);
        }
        
    }
    
}
