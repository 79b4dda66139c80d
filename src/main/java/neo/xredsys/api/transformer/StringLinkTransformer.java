/*
 * Converts between a Link and an XML link element with title, href, relation and content-type
 * children.
 */
package neo.xredsys.api.transformer;

import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.domain.Link;

import java.net.URI;

import neo.util.collection.TwoWayTransformer;

import nu.xom.Document;
import nu.xom.Element;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A transformer which transforms to/from XML for single Links. 
 *
 */
public class StringLinkTransformer extends TwoWayTransformer<String, Link> {

	private static final String ROOT_ELEMENT = "link";
	private static final String HREF_ELEMENT = "href";
	private static final String RELATION_ELEMENT = "relation";
	private static final String CONTENT_TYPE_ELEMENT = "content-type";
	private static final String TITLE_ELEMENT = "title";
	
	/**
	 * Template with four empty children in title, href, relation, content-type order. fromBtoA
	 * fills a copy made with XOM's copy constructor, so the template stays empty across calls.
	 */
	private final Element mPrototypeElement;

	private Logger LOGGER = Logger.getLogger(getClass());

	public StringLinkTransformer() {
		super(String.class, Link.class);
		mPrototypeElement = new Element(ROOT_ELEMENT);
		mPrototypeElement.appendChild(new Element(TITLE_ELEMENT));
		mPrototypeElement.appendChild(new Element(HREF_ELEMENT));
		mPrototypeElement.appendChild(new Element(RELATION_ELEMENT));
		mPrototypeElement.appendChild(new Element(CONTENT_TYPE_ELEMENT));
	}

	@Override
	protected Link fromAtoB(String pString) {
		Link link = null;
		
		try {
			Document doc = XOMUtilities.build(pString);
			Element root = doc.getRootElement();
			
			// A missing href element passes null to URI.create, which throws. That failure, and
			// any parse error, is caught and logged as a warning, with the stack trace only at
			// debug level, and the method returns null.
			URI href = URI.create(getElementValue(root, HREF_ELEMENT));
			String relation = getElementValue(root, RELATION_ELEMENT);
			String contentType = getElementValue(root, CONTENT_TYPE_ELEMENT);
			String title = getElementValue(root, TITLE_ELEMENT);
			
			link = new Link(href, relation, contentType, title);
		} catch (Exception e) {
			LOGGER.warn("Failed to convert from String to Link");
			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Stacktrace", e);
			}
		}
		
		return link;
	}

	@Override
	protected String fromBtoA(Link pLink) {
		if (pLink != null) {
			Element linkXMLElement = new Element(mPrototypeElement);
			
			linkXMLElement.getFirstChildElement(TITLE_ELEMENT).appendChild(pLink.getTitle());
			linkXMLElement.getFirstChildElement(HREF_ELEMENT).appendChild(pLink.getHref().toString());
			// Relations are joined with single spaces into one text value, and reading back passes
			// that whole string as the relation.
			linkXMLElement.getFirstChildElement(RELATION_ELEMENT).appendChild(StringUtils.join(pLink.getRelation(), ' '));
			linkXMLElement.getFirstChildElement(CONTENT_TYPE_ELEMENT).appendChild(pLink.getMimeType());
			
			return linkXMLElement.toXML();
		}

		return null;
	}
	
	private String getElementValue(Element pRoot, String pName) {
		Element element = pRoot.getFirstChildElement(pName);
		
		return element != null ? element.getValue() : null;
	}

}
