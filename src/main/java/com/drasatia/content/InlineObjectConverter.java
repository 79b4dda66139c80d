package com.drasatia.content;

import com.drasatia.common.util.xom.XOMUtilities;

import java.io.StringReader;
import java.util.Set;
import java.util.Stack;

import neo.xredsys.content.XMLConverter;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Node;
import nu.xom.NodeFactory;
import nu.xom.Nodes;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.EntityResolver;
import org.xml.sax.XMLReader;

/**
 * This provides functionality for looking through a piece of XML, and converting the inline objects found in the XML
 * to something else. Inline, in context of this class, is any hyperlink or image found in the body XML in a field.
 * The XML is wrapped in a document declaring a DOCTYPE for the HTML entities, which is resolved through the
 * resolver returned by {@link #getEntityResolver()}.
 */
public abstract class InlineObjectConverter {

	/**
	 * Element local names are matched case-sensitively against this set.
	 */
	private final Set<String> mTranslateElementNames;
	private final ElementChangerNodeFactory mElementChangerNodeFactory;

	protected InlineObjectConverter( Set<String> pTranslateElementNames) {
		mTranslateElementNames = pTranslateElementNames;
		mElementChangerNodeFactory = new ElementChangerNodeFactory();
	}

	protected final NodeFactory getNodeFactory() {
		return mElementChangerNodeFactory;
	}

	/**
	 * Subclasses may rewrite an attribute before creation of the new XML document. The method should return either:
	 * <ul>
	 *     <li>a new {@link Attribute} for rewrite (may return {@code pAttribute} if no change was performed).</li>
	 *     <li><code>null</code>, if the attribute should be skipped <em>in the new XML document</em>.</li>
	 * </ul>
	 *
	 * This method is invoked for the attributes accepted by the
	 * {@link #isInterestingAttributeForElement(Element, Attribute)} method.
	 *
	 * @param pAttribute an attribute to rewrite, should never be {@code null}.
	 *
	 * @return an attribute to rewrite, or null
	 */
	protected Attribute rewriteAttribute(Attribute pAttribute) {
		return pAttribute;
	}

	/**
	 * The purpose of this method is to return {@code true} if an attribute is qualified for processing within the
	 * {@link #rewriteAttribute(Attribute)} method.
	 *
	 * @param pElement      an element, never {@code null}.
	 * @param pAttribute    an attribute to an element, never {@code null}.
	 * @return  {@code true} if this is an attribute that can be rewritten, {@code false} otherwise.
	 */
	protected boolean isInterestingAttributeForElement(Element pElement, Attribute pAttribute) {
		return false;
	}

	/**
	 * This method is invoked from the {@link ElementChangerNodeFactory#finishMakingElement(Element)} method, after
	 * the element and its attributes are closed.
	 *
	 * @param pElement  an element.
	 */
	protected void attributesChanged(Element pElement) {
	}

	/**
	 * This method is invoked from {@link ElementChangerNodeFactory#finishMakingElement(Element)} method, and is used
	 * to qualify if an element should be added or not to the outgoing XML/string.
	 *
	 * @param pElement  an element, which is about to be appended to the outgoing document.
	 * @return  {@code true} if this element should be appended, {@code false} otherwise.
	 */
	protected boolean includeElement(Element pElement) {
		return true;
	}

	/**
	 * Return a resolver which is used to resolve the DTD. Defaults to the value in the
	 * {@link XMLConverter#getInstance()}.
	 *
	 * @return  an entity resolver.
	 */
	protected EntityResolver getEntityResolver() {
		return XMLConverter.getInstance().getEntityResolver();
	}

	/**
	 * Will translate the inline objects in the XML using the given converter.
	 *
	 * @param pXML the XML fragment to translate
	 * @param pConverter the converter performing the translation
	 */
	public static String translate(String pXML, InlineObjectConverter pConverter) {
		String content = "<content>" + pXML + "</content>";
		content = "<!DOCTYPE content PUBLIC \"-//Drasatia//Global HTML entities 1.0//EN\" \"file:///entities.dtd\">" + content;
		XMLReader parser = new SAXParser();
		parser.setEntityResolver(pConverter.getEntityResolver()); // Resolves the DOCTYPE
		try {
			Document document = XOMUtilities.build(parser, pConverter.getNodeFactory(), new StringReader(content));
			return createValue(document);
		} catch (Exception e) {
			// Any parse or conversion failure, including a malformed fragment, is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the wrapper's children serialized without the wrapper itself. For example, "a<b/>"
	 * gives "a<b/>". A root with no children gives its string value. Children that serialize to
	 * nothing give null.
	 */
	static String createValue(Document pDocument) {
		Element root = pDocument.getRootElement();
		if (root.getChildCount() == 0) {
			return root.getValue();
		} else {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < root.getChildCount(); i++) {
				Node child = root.getChild(i);
				sb.append(child.toXML());
			}
			if (sb.length() > 0) {
				return sb.toString();
			} else {
				return null;
			}
		}
	}

	/**
	 * Hooks into document building so that attributes are rewritten or dropped, and elements
	 * discarded, as they are made.
	 */
	private class ElementChangerNodeFactory extends NodeFactory {
		/**
		 * Holds the open tracked elements, innermost on top. An untracked element nested inside a
		 * tracked one has its attributes checked against the enclosing tracked element.
		 */
		private final Stack<Element> mInterestingElements = new Stack<Element>();

		@Override
		public Nodes makeAttribute(String name, String URI, String value, Attribute.Type type) {
			// Create the attribute, and see if we want to act on this attribute or not.
			Attribute attribute = new Attribute(name, URI, value, type);
			if (!mInterestingElements.isEmpty()) {
				Element element = mInterestingElements.peek();
				if (element != null && isInterestingAttributeForElement(element, attribute)) {
					// This attribute have to be handled.
					Attribute attr = rewriteAttribute(attribute);
					if (attr != null) {
						return new Nodes(attr);
					} else {
						// An empty Nodes leaves the attribute out of the element.
						return new Nodes();
					}
				}
			}
			return super.makeAttribute(name, URI, value, type);
		}

		@Override
		public Element startMakingElement(String name, String namespace) {
			Element element = super.startMakingElement(name, namespace);
			if (mTranslateElementNames.contains(element.getLocalName())) {
				mInterestingElements.push(element);
			}
			return element;
		}

		@Override
		public Nodes finishMakingElement(Element element) {
			// If this is an interesting element, we have to close the element from the
			// initialize call, and then ask the subclass if we should keep the element.
			if (!mInterestingElements.isEmpty() && mInterestingElements.peek() == element) {
				// First, remove the element from the list;
				Element interesting = mInterestingElements.pop();
				attributesChanged(interesting);
				if (!includeElement(element)) {
					// Returning no nodes discards the element together with its already attached
					// children.
					return new Nodes();
				}
			}
			return super.finishMakingElement(element);
		}

		@Override
		public void finishMakingDocument(Document document) {
			super.finishMakingDocument(document);
			// A non-empty stack means a tracked element was started but never finished.
			if (!mInterestingElements.isEmpty()) {
				throw new IllegalStateException("A problem is occured while parsing xml.");
			}
		}
	}
}
