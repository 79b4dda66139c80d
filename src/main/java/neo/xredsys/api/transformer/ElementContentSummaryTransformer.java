/*
 * Converts between content-summary XML elements and ContentSummary objects in both directions.
 * fromAtoB reads the content-type, synthetic-id and link children and builds a summary against a
 * summary descriptor from the ContentDescriptorFactory. It then fills properties from the fields
 * child, recursing into fromAtoB for fields whose descriptor marks them as content-summary lists.
 * fromBtoA copies a prototype skeleton, fills in the type, id and link, and writes each property
 * the descriptor defines; nested summaries are written without their own summary-list fields, so
 * output nests at most one level. Both factory setters must be called before either direction is
 * used, because the factories are dereferenced without null checks.
 */
package neo.xredsys.api.transformer;

import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import neo.util.XMLUtil;
import neo.xredsys.content.type.ContentDescriptorFactory;
import neo.xredsys.content.type.Type;
import neo.xredsys.content.type.TypeManager;

import nu.xom.Document;
import nu.xom.Element;

import org.apache.commons.collections.FunctorException;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Transformer for ContentSummary objects.
 */
public class ElementContentSummaryTransformer {

    private static final String CONTENT_SUMMARY = "content-summary";
    private static final String CONTENT_TYPE = "content-type";
    private static final String SYNTHETIC_ID = "synthetic-id";
    private static final String LINK = "link";
    private static final String FIELDS = "fields";

    private final Logger mLogger = Logger.getLogger(getClass());
    /**
     * Empty skeleton holding content-type, synthetic-id and fields children. Each fromBtoA
     * deep-copies it, so the prototype itself is never filled in. The link child is not part of it
     * and ends up after fields, which is harmless because fromAtoB looks children up by name
     * rather than by position.
     */
    private final Element mPrototype = new Element(CONTENT_SUMMARY);

    private TransformerFactory mTransformerFactory;
    private ContentDescriptorFactory mContentDescriptorFactory;

    public ElementContentSummaryTransformer() {
        mPrototype.appendChild(new Element(CONTENT_TYPE));
        mPrototype.appendChild(new Element(SYNTHETIC_ID));
        mPrototype.appendChild(new Element(FIELDS));
    }

    public void setTransformerFactory(final TransformerFactory pFactory) {
        mTransformerFactory = pFactory;
    }

    /**
     * Create a ContentSummary Object from an Element
     *
     * @param pParam A PublicationObject containing the Element to transform. PublicationObject's data
     *               value must be an Element.
     *
     * @return The corresponding ContentSummary object.
     */
    public ContentSummary fromAtoB(final PublicationObject pParam) {
        // The checks throw IllegalArgumentException for a null parameter, null data or an element
        // whose local name is not content-summary.
        Validate.notNull(pParam, "Parameter may not be null");
        final Element pElement = (Element) pParam.getData();
        Validate.notNull(pElement, "Summary element may not be null");
        Validate.isTrue(CONTENT_SUMMARY.equals(pElement.getLocalName()), "element must be a content summary");

        final int publicationID = pParam.getPublicationID();
        // The content-type and synthetic-id children are required. If either is missing,
        // getFirstChildElement returns null and getValue throws NullPointerException outside the
        // try block below.
        final String contentType = pElement.getFirstChildElement(CONTENT_TYPE).getValue();
        final String syntheticID = pElement.getFirstChildElement(SYNTHETIC_ID).getValue();
        final Element link = pElement.getFirstChildElement(LINK);
        final ContentSummary summary;
        // Link parsing, descriptor lookup and UUID parsing share one try block. A missing link
        // child, a malformed synthetic-id or a failing lookup therefore all surface as
        // FunctorException carrying the cause.
        try {
            // field type 11 is the link field type
            Link contentLink = (Link) mTransformerFactory.getTransformer(TypeManager.getFieldTypeName(Type.LINK))
                    .transform(link.toXML());
            summary = new ContentSummary(getSummaryDescriptor(publicationID, pParam.getLocales(), contentType),
                    contentLink, UUID.fromString(syntheticID));
        } catch (Exception e) {
            throw new FunctorException("Unable to create Content Summary from link", e);
        }

        final Element fieldsElement = pElement.getFirstChildElement(FIELDS);
        final ContentDescriptor contentDescriptor = summary.getDescriptor();
        // The fields child is required. Each field is matched by local name against the summary
        // descriptor, and names the descriptor does not define are skipped silently.
        for (Element fieldElement : XOMUtilities.iterable(fieldsElement.getChildElements())) {
            PropertyDescriptor propertyDescriptor = contentDescriptor.getPropertyDescriptor(
                    fieldElement.getLocalName());
            if (propertyDescriptor == null) {
                continue;
            }

            boolean isSummaryList = ContentDescriptor.isContentSummaryList(propertyDescriptor);
            Object propertyValue = getPropertyValue(fieldElement, propertyDescriptor, publicationID,
                    pParam.getLocales(), isSummaryList);
            // Null values are not set, so a field whose transformer yields null leaves the
            // property unset rather than explicitly null.
            if (propertyValue != null) {
                summary.setProperty(propertyDescriptor.getName(), propertyValue);
            }
        }

        summary.setStatus(ContentSummary.Status.Ok);
        return summary;
    }

    /**
     * For summary-list fields, each child element is parsed by a recursive fromAtoB call, so each
     * must itself be a content-summary element. An empty field yields an empty list, which is
     * still set. Other fields pass their text value through the descriptor's transformer, and the
     * raw string is kept when no transformer exists.
     */
    private Object getPropertyValue(final Element pFieldElement,
            final PropertyDescriptor pPropertyDescriptor, final int pPublicationID, final List<Locale> pLocales,
            final boolean pIsSummaryList) {
        Object propertyValue = null;
        if (pIsSummaryList) {
            List<ContentSummary> contentSummaries = new ArrayList<>();
            // One PublicationObject is reused for every child; this works because fromAtoB reads
            // its data before the next setData call.
            final PublicationObject param = new PublicationObject(pPublicationID, pLocales);
            for (Element summaryElement : XOMUtilities.iterable(pFieldElement.getChildElements())) {
                param.setData(summaryElement);
                contentSummaries.add(fromAtoB(param));
            }
            propertyValue = contentSummaries;
        } else {
            Transformer transformer = mTransformerFactory.getTransformer(pPropertyDescriptor);
            String strValue = pFieldElement.getValue();
            if (transformer != null) {
                propertyValue = transformer.transform(strValue);
            } else {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug(String.format("Unable to find transformer for field '%s' ",
                            pPropertyDescriptor.getName()));
                }
                propertyValue = strValue;
            }
        }
        return propertyValue;
    }

    /**
     * Transform a ContentSummary object to an Element.
     *
     * @param pParam A PublicationObject containing the ContentSummary object to transform.
     *               PublicationObject's data value must be an ContentSummary object.
     *
     * @return The corresponding Element.
     */
    public Element fromBtoA(final PublicationObject pParam) {
        final ContentSummary summary = (ContentSummary) pParam.getData();
        // The public entry point always writes summary-list fields for the top-level summary; only
        // nested summaries skip them.
        return fromBtoA(summary, true);
    }

    private Element fromBtoA(final ContentSummary pSummary, final boolean pSerializeSummaryLists) {
        final Element contentSummary = new Element(mPrototype);

        final Element contentType = contentSummary.getFirstChildElement(CONTENT_TYPE);
        contentType.appendChild(pSummary.getDescriptor().getContentType());

        final Element syntheticID = contentSummary.getFirstChildElement(SYNTHETIC_ID);
        syntheticID.appendChild(pSummary.getSyntheticID().toString());

        try {
            final Transformer linkTransformer = mTransformerFactory.getTransformer(TypeManager
                    .getFieldTypeName(Type.LINK));
            Object transformedLink = linkTransformer.transform(pSummary.getContentLink());
            // The link transformer returns XML text, which is parsed into a document. Its root is
            // copied because the parsed root already has a parent document and XOM refuses to
            // append a node that has a parent.
            Document doc = XOMUtilities.build(new StringReader(transformedLink.toString()));
            contentSummary.appendChild(doc.getRootElement().copy());
        } catch (Exception e) {
            throw new FunctorException(e);
        }

        final Element fields = contentSummary.getFirstChildElement(FIELDS);
        for (PropertyDescriptor descriptor : pSummary.getDescriptor()) {
            boolean isSummaryList = ContentDescriptor.isContentSummaryList(descriptor);
            if (!pSerializeSummaryLists && isSummaryList) {
                continue;
            }

            final Element field = new Element(descriptor.getName());
            // Fields are appended only when a value was written, so properties with nothing to
            // serialize produce no empty element.
            if (appendPropertyValue(field, pSummary, descriptor, isSummaryList)) {
                fields.appendChild(field);
            }
        }

        return contentSummary;
    }

    private boolean appendPropertyValue(final Element pField, final ContentSummary pSummary,
            final PropertyDescriptor descriptor, final boolean isSummaryList) {
        Object raw = pSummary.getProperty(descriptor.getName());
        // A default is used only when the value is null, the descriptor is not nullable and it has
        // a default. For example, a missing non-nullable field with default 0 is written as 0,
        // while a nullable field stays absent.
        if (raw == null && !descriptor.isNullable() && descriptor.getDefaultValue() != null) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("client didn't provide any value for field: " + descriptor.getName()
                        + ", filling in default value: " + descriptor.getDefaultValue());
            }
            raw = descriptor.getDefaultValue();
        }

        if (raw == null) {
            return false;
        }

        // Returns true only if at least one nested summary was appended, so an empty list omits
        // the field element entirely.
        if (isSummaryList) {
            List<ContentSummary> summaries = (List<ContentSummary>) raw;
            boolean appendedChild = false;
            for (ContentSummary contentSummary : summaries) {
                Element value = fromBtoA(contentSummary, false);
                if (value != null) {
                    pField.appendChild(value);
                    appendedChild = true;
                }
            }
            return appendedChild;
        }

        Transformer transformer = mTransformerFactory.getTransformer(descriptor);
        if (transformer != null) {
            Object value = transformer.transform(raw);
            if (value != null) {
                // Characters that are illegal in XML are stripped because XOM rejects them in text
                // nodes.
                pField.appendChild(XMLUtil.stripInvalidXmlCharacters(String.valueOf(value)));
                return true;
            }
            return false;
        }

        if (mLogger.isDebugEnabled()) {
            mLogger.debug(String.format("failed to get transformer for content summary property '%s' with type '%s'",
                    descriptor.getName(), descriptor.getType()));
        }
        // Without a transformer, the value's toString form is written.
        pField.appendChild(XMLUtil.stripInvalidXmlCharacters(String.valueOf(raw)));
        return true;
    }

    /**
     * Legacy content types are resolved by name alone; any other type is looked up as an article
     * type of the given publication before its summary descriptor is taken.
     */
    ContentDescriptor getSummaryDescriptor(final int pPublicationID, final List<Locale> pLocales,
            final String pContentType) {
        final ContentDescriptorFactory.Param param = ContentDescriptorFactory.Param.of(null, null, pLocales);
        if (ContentDescriptorArchetypes.isLegacyContentType(pContentType)) {
            return mContentDescriptorFactory.createContentDescriptor(pContentType, param).getSummaryDescriptor();
        }
        return mContentDescriptorFactory.createContentDescriptorForArticle(
                TypeManager.getInstance().getArticleType(pPublicationID, pContentType), param).getSummaryDescriptor();
    }

    public void setContentDescriptorFactory(final ContentDescriptorFactory pContentDescriptorFactory) {
        mContentDescriptorFactory = pContentDescriptorFactory;
    }
}
