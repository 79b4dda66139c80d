/*
 * Converts between teaser and list-teaser XML elements and the index Element types Teaser and
 * ListTeaser. A list teaser carries only a uri child. A plain teaser carries an optional alive
 * attribute plus its content summary wrapped in a summary-element child, and that summary is
 * delegated to ElementContentSummaryTransformer in both directions. Because the index Element type
 * is imported, XOM elements are written with their full package name throughout.
 */
package neo.xredsys.api.transformer;

import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.index.Element;
import com.drasatia.domain.index.ListTeaser;
import com.drasatia.domain.index.Teaser;

import java.net.URI;

import nu.xom.Attribute;

import org.apache.commons.lang.Validate;

public class ElementTeaserTransformer {

    private static final String LIST_TEASER_ELEMENT_NAME = "list-teaser";
    private static final String SUMMARY_ELEMENT_WRAPPER_NAME = "summary-element";
    private static final String TEASER_ELEMENT_NAME = "teaser";
    private static final String TEASER_ALIVE_ATTRIBUTE_NAME = "alive";
    private ElementContentSummaryTransformer mElementContentSummaryTransformer;

    public void setElementContentSummaryTransformer(ElementContentSummaryTransformer pElementContentSummaryTransformer) {
        mElementContentSummaryTransformer = pElementContentSummaryTransformer;
    }

    /**
     * Transform a XML teaser Element to an Drasatia Teaser object.
     *
     * @param pParam A PublicationObject containing the XML teaser Element to transform.
     *               PublicationObject's data value must be an XML teaser Element.
     *
     * @return The corresponding Drasatia Teaser object.
     */
    public Element fromAtoB(final PublicationObject pParam) {
        Validate.notNull(pParam, "Parameter may not be null");
        final nu.xom.Element teaserElement = (nu.xom.Element) pParam.getData();
        Validate.notNull(teaserElement, "Teaser element may not be null");
        Validate.isTrue(teaserElement.getLocalName().equals(TEASER_ELEMENT_NAME)
                        || teaserElement.getLocalName().equals(LIST_TEASER_ELEMENT_NAME),
                String.format("Teaser element name must be either '%s' or '%s'", TEASER_ELEMENT_NAME,
                        LIST_TEASER_ELEMENT_NAME));

        Element teaser = null;
        if (teaserElement.getLocalName().equals(LIST_TEASER_ELEMENT_NAME)) {
            // The uri child is required, and URI.create throws IllegalArgumentException when its
            // text is not valid URI syntax.
            String listURI = teaserElement.getFirstChildElement("uri").getValue();
            teaser = new ListTeaser(URI.create(listURI));
        } else {
            boolean live = false;
            if (teaserElement.getAttribute(TEASER_ALIVE_ATTRIBUTE_NAME) != null) {
                // Boolean.valueOf yields true only for "true" in any case; for example, "yes" or
                // "1" read as false, as does an absent attribute.
                live = Boolean.valueOf(teaserElement.getAttributeValue(TEASER_ALIVE_ATTRIBUTE_NAME));
            }
            nu.xom.Element summaryElement = teaserElement.getFirstChildElement(SUMMARY_ELEMENT_WRAPPER_NAME);
            PublicationObject param = new PublicationObject(pParam.getPublicationID(), pParam.getLocales());
            // The summary-element wrapper must contain at least one child element; only the first
            // is read, and it must be a content-summary element.
            param.setData(summaryElement.getChildElements().get(0));
            ContentSummary summary = mElementContentSummaryTransformer.fromAtoB(param);
            teaser = new Teaser(summary);
            ((Teaser) teaser).setLive(live);
        }

        return teaser;
    }

    /**
     * Create an XML Teaser element from an Drasatia Teaser object.
     *
     * @param pParam A PublicationObject containing the Drasatia Teaser object to transform.
     *               PublicationObject's data value must be an Drasatia Teaser object.
     *
     * @return The corresponding XML Teaser element.
     */
    public nu.xom.Element fromBtoA(final PublicationObject pParam) {
        Validate.notNull(pParam, "Parameter may not be null");
        final Element teaser = (Element) pParam.getData();
        Validate.notNull(teaser, "Teaser may not be null");

        nu.xom.Element teaserElement = null;

        // An object that is neither a ListTeaser nor a Teaser passes validation but produces a
        // null result.
        if (teaser instanceof ListTeaser) {
            teaserElement = new nu.xom.Element(LIST_TEASER_ELEMENT_NAME);
            nu.xom.Element uriElement = new nu.xom.Element("uri");
            uriElement.appendChild(((ListTeaser) teaser).getListURI().toString());
            teaserElement.appendChild(uriElement);
        } else if (teaser instanceof Teaser) {
            Teaser aTeaser = (Teaser) teaser;
            teaserElement = new nu.xom.Element(TEASER_ELEMENT_NAME);
            // A null live flag omits the attribute, which fromAtoB then reads back as false.
            if (aTeaser.isLive() != null) {
                teaserElement.addAttribute(new Attribute(TEASER_ALIVE_ATTRIBUTE_NAME, aTeaser.isLive().toString()));
            }
            PublicationObject param = new PublicationObject(pParam.getPublicationID(), pParam.getLocales());
            param.setData(aTeaser.getSummary());
            nu.xom.Element summaryElement = mElementContentSummaryTransformer.fromBtoA(param);
            // The summary is wrapped in summary-element because fromAtoB expects the wrapper and
            // reads its first child.
            nu.xom.Element summaryElementWrapper = new nu.xom.Element(SUMMARY_ELEMENT_WRAPPER_NAME);
            summaryElementWrapper.appendChild(summaryElement);
            teaserElement.appendChild(summaryElementWrapper);
        }

        return teaserElement;
    }
}
