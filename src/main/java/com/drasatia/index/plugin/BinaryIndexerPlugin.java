/*
 * Adds a text field extracted from an article's binary to its indexed fields, using the services
 * and limits of the BinaryIndexerPluginSpi. getAdditionalIndexedFields checks in turn that the
 * article type has a binary field, that the article holds a link in it, that the MIME type is
 * accepted, that storage has the resource and that its size is within the limit, and returns an
 * empty map at the first failed check. The text is then extracted with Tika on the provider's
 * executor under the configured time limit. Once the data stream is open, each outcome records its
 * duration and success in the hit collector under the MIME type.
 */
package com.drasatia.index.plugin;

import com.drasatia.domain.Link;
import com.drasatia.domain.MIMEType;
import com.drasatia.search.index.IndexerPlugin;
import com.drasatia.search.index.Value;
import com.drasatia.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import neo.util.stats.CompositeHitCollector;
import neo.util.stats.HitCollector;
import neo.xredsys.api.Article;
import neo.xredsys.content.type.Field;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.vfs2.util.MonitorInputStream;
import org.apache.log4j.Logger;
import org.apache.tika.Tika;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.jdom.Document;
import org.jdom.Text;
import org.jdom.filter.Filter;
import org.jdom.input.SAXHandler;

/**
 * This plugin is responsible for indexing binary content. This will extract the textual content from
 * binaries as configured through the {@link BinaryIndexerPluginSpi}.
 */
public class BinaryIndexerPlugin extends IndexerPlugin {

	public static final String CLASS_VERSION = "$Change: 146390 $ $DateTime: 2013/12/04 12:04:41 $ $Author: builder $";
	protected final Logger mLogger = Logger.getLogger(getClass());

	/**
	 * Limits are read from the provider on each call, so changed settings apply to the next
	 * article.
	 */
	private final BinaryIndexerPluginSpi mProvider;

	public BinaryIndexerPlugin(BinaryIndexerPluginSpi pProvider) {
		super(pProvider);
		Validate.notNull(pProvider, "Provider may not be null");
		mProvider = pProvider;
	}

	@Override
	public Map<String, Value> getAdditionalIndexedFields(Article pArticle) {
		Validate.notNull(pArticle, "Article cannot be null");

		// check if this ArticleType have a binary file, if not, just simply return.
		Field binaryField = pArticle.getArticleType().getBinaryField();
		if (binaryField == null) {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Article with id '" + pArticle.getId() + "' doesn't have a binary field, skipping");
			}
			return Collections.emptyMap();
		}

		// Check if this article have a binary value.
		try {
			Link binaryLink = (Link) pArticle.getFieldValue(binaryField.getName());
			if (binaryLink == null) {
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("Article with id '" + pArticle.getId() + "' doesn't have a binary value, skipping");
				}
				return Collections.emptyMap();
			}

			// Check that we support the mime type of this binary.
			String mimeType = binaryLink.getMimeType();
			// MIMEType.valueOf parses the link's type string; when no types are configured on the
			// provider, every type is accepted.
			if (!mProvider.acceptsMimeType(MIMEType.valueOf(mimeType))) {
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("Article with id '" + pArticle.getId() + "' have an un-acceptable mime-type '" +
					              mimeType + "', skipping");
				}
				return Collections.emptyMap();
			}

			// Open the storage resource to find what size this resource is.
			final Storage.Resource resource = mProvider.getStorage().get(binaryLink.getHref(), null);
			if (resource == null) {
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("Article with id '" + pArticle.getId() + "' doesn't have a binary file, skipping");
				}
				return Collections.emptyMap();
			}

			// Finding the size of the binary. If it's larger than what we can handle, skip it.
			long fileSize = getFileSize(resource);
			// A resource without a content-length header gets -1 from getFileSize, which never
			// exceeds the positive maximum the provider enforces, so such files are always
			// extracted.
			if (fileSize > mProvider.getMaxFileSize()) {
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("File size '" + fileSize + "' > max file size '" +
					              mProvider.getMaxFileSize() + "', skipping");
				}
				return Collections.emptyMap();
			}

			// Extract all the text from the binary file
			final InputStream content = resource.getData();
			long start = System.currentTimeMillis();
			try {
				if (mLogger.isInfoEnabled()) {
					mLogger.debug("Article with id '" + pArticle.getId() + "' have a binary file with mime-type '" +
					              mimeType + "', processing");
				}
				// Extraction runs on the provider's executor so that this thread can give up after
				// getMaxWaitTime milliseconds instead of blocking inside the parser.
				ExecutorService executorService = mProvider.getExecutorService();
				Future<Map<String, Value>> future =
						executorService.submit(new Callable<Map<String, Value>>() {
							@Override public Map<String, Value> call() throws Exception {
								return extractFromBinary(content);
							}
						});
				Map<String, Value> fieldMap;
				try {

					// With the default wait of Long.MAX_VALUE milliseconds, this call in effect
					// waits until extraction ends.
					fieldMap = future.get(mProvider.getMaxWaitTime(), TimeUnit.MILLISECONDS);
					addHit(mimeType, start, true);
				} catch (InterruptedException e) {
					// Restore the interrupt flag
					Thread.currentThread().interrupt();
					addErrorHit(pArticle, "Interrupted", e, mimeType, start);
					return Collections.emptyMap();
				} catch (TimeoutException e) {

					// cancel(true) interrupts the worker; extractFromBinary checks the interrupt
					// flag after parsing and then returns an empty map.
					future.cancel(true);
					addErrorHit(pArticle, "Timeout", e, mimeType, start);
					return Collections.emptyMap();
				} catch (ExecutionException e) {

					// The cause is logged rather than the wrapper, so the log shows the parser's
					// own exception.
					addErrorHit(pArticle, "Extraction error", e.getCause(), mimeType, start);
					return Collections.emptyMap();
				}
				// Only this path returns extracted fields; each catch returns an empty map after
				// recording a failed hit.
				return fieldMap;
			} catch (Exception e) {
				addErrorHit(pArticle, "Unknown error", e, mimeType, start);
			} finally {
				// Close the input stream
				IOUtils.closeQuietly(content);
			}
		} catch (IOException pCaught) {
			// Reached when storage access throws an IOException before extraction starts; no hit
			// is recorded in that case.
			mLogger.error("Could not open the binary of article with id '" + pArticle.getId() + "', skipping", pCaught);
		}

		// If we reach this point, that means we have an error, and we should return nothing.
		return Collections.emptyMap();
	}

	/**
	 * Scans the metadata headers for a content-length entry and casts its value to Long; -1 means
	 * the size is unknown.
	 */
	private long getFileSize(Storage.Resource pResource) throws IOException {
		List<Storage.Header> headers = pResource.getMeta();
		for (Storage.Header header : headers) {
			if ("content-length".equals(header.getKey())) {
				return (Long) header.getValue();
			}
		}
		return -1L;
	}

	/**
	 * Runs on an executor thread. Tika's auto-detecting parser feeds SAX events into a JDOM
	 * SAXHandler, and the text nodes of the resulting document become the single field
	 * binarycontent_text.
	 */
	private Map<String, Value> extractFromBinary(InputStream pContent) throws Exception {
		Map<String, Value> map = new HashMap<String, Value>();

		SAXHandler handler = new SAXHandler();

		Parser parser = new Tika().getParser();

		Metadata metadata = new Metadata();
		ParseContext context = new ParseContext();
		// Registers the parser in the context so that embedded documents are parsed by the same
		// parser.
		context.set(Parser.class, parser);

		InputStream content = pContent;

		// Soft solution for bug https://issues.apache.org/jira/browse/VFS-301
		if (!content.markSupported() || content instanceof MonitorInputStream) {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("https://issues.apache.org/jira/browse/VFS-301 fix");
			}
			// Reads the whole stream into memory, giving the parser a stream that supports mark
			// and reset.
			content = IOUtils.toBufferedInputStream(content);
		}

		parser.parse(content, handler, metadata, context);

		if (Thread.currentThread().isInterrupted()) {
			return Collections.emptyMap();
		}

		StringBuilder text = new StringBuilder();
		getText(handler.getDocument(), text);
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("Supported types: " + parser.getSupportedTypes(context));
			mLogger.debug("The text found in binary: '" + text + "'");
		}

		// The map always holds exactly this one entry, even when the text is empty.
		map.put("binarycontent_text", new Value(Value.Type.BASIC, text.toString()));

		return map;
	}

	/**
	 * Logs the error with its cause and records a failed hit with the time elapsed since pStart.
	 */
	private void addErrorHit(Article pArticle, String pError, Throwable pCause, String pMimeType, long pStart) {
		mLogger.error(String.format("%s while processing the binary with id '%s', skipping", pError, pArticle.getId()),
		              pCause);
		addHit(pMimeType, pStart, false);
	}

	/**
	 * Hits are grouped per MIME type string; each hit stores the elapsed milliseconds and whether
	 * extraction succeeded.
	 */
	private void addHit(String pMimeType, long pStart, boolean pSuccess) {
		CompositeHitCollector compositeCollector = mProvider.getCollector();
		HitCollector collector = compositeCollector.getHitCollector(pMimeType);
		collector.hit(System.currentTimeMillis() - pStart, pSuccess);
	}

	/**
	 * Joins the normalized text nodes below the document in document order, separated by single
	 * spaces; for example, nodes " a  b " and "c" give "a b c".
	 */
	private void getText(Document pDocument, StringBuilder pBuilder) {
		Iterator<Text> iterator = pDocument.getDescendants(new Filter() {
			public boolean matches(Object pObject) {
				if (pObject instanceof Text) {
					return true;
				}
				return false;
			}
		});

		while (iterator.hasNext()) {
			if (pBuilder.length() > 0) {
				pBuilder.append(" ");
			}
			pBuilder.append(iterator.next().getTextNormalize());
		}
	}
}
