/*
 * Rewrites the href of a elements and the src of img elements while
 * InlineObjectConverter.translate parses body XML, in one of two directions fixed at construction.
 * Forward, internal URIs become external ones through the URIHashKeyTranslator, and an internal
 * URI that cannot be translated loses its attribute, which then makes includeElement drop the
 * whole element. Reverse, non-internal URIs become internal hash key URIs, and values that cannot
 * be translated are kept as they are.
 */
package com.drasatia.content;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;

import neo.xredsys.api.IOHashKey;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public class ExternalInlineObjectConverter extends InlineObjectConverter {

	public static final String ATTRIBUTE_SRC = "src";
	public static final String ELEMENT_IMAGE = "img";
	public static final String ATTRIBUTE_HREF = "href";
	public static final String ATTRIBUTE_ID = "id";
	public static final String ELEMENT_HYPERLINK = "a";

	private final Logger mLogger = Logger.getLogger(ExternalInlineObjectConverter.class);

	private final URIHashKeyTranslator mURIHashKeyTranslator;
	/**
	 * Chooses the direction: false maps internal URIs to external ones, true maps external URIs
	 * back to internal hash keys.
	 */
	private final boolean mReverse;

	public ExternalInlineObjectConverter(URIHashKeyTranslator pURIHashKeyTranslator, boolean pReverse) {
		// Element names the base class pushes onto its stack, so only attributes of a and img
		// elements are offered to isInterestingAttributeForElement and rewriteAttribute.
		super(new HashSet<String>() {{
			add(ELEMENT_HYPERLINK);
			add(ELEMENT_IMAGE);
		}});
		mReverse = pReverse;
		Validate.notNull(pURIHashKeyTranslator, "External URI translator may not be null");
		mURIHashKeyTranslator = pURIHashKeyTranslator;
	}

	@Override
	protected Attribute rewriteAttribute(Attribute pAttribute) {
		String rewrittenValue = null;

		// href is translated as a non-binary resource and src as a binary one; the boolean becomes
		// pBinary of the translator.
		if (ATTRIBUTE_HREF.equalsIgnoreCase(pAttribute.getLocalName())) {
			rewrittenValue = translateURI(pAttribute.getValue(), false);
		} else if (ATTRIBUTE_SRC.equalsIgnoreCase(pAttribute.getLocalName())) {
			rewrittenValue = translateURI(pAttribute.getValue(), true);
		}

		if (rewrittenValue != null) {
			return new Attribute(pAttribute.getLocalName(), pAttribute.getNamespaceURI(), rewrittenValue,
			                     pAttribute.getType());
		} else if (!mReverse && IOHashKey.isInternalURI(getURIFromString(pAttribute.getValue()))) {
			// The content of the attribute is an internal
			// URI, but there is no translated URI available. You do not want the internal URI in HTML.
			// Remove the attribute.
			return null;
		}

		// Values that were not translated, and are not internal in forward mode, pass through
		// unchanged; an ordinary web link in forward mode is one example.
		return super.rewriteAttribute(pAttribute);
	}

	@Override
	protected boolean includeElement(Element pElement) {
		// Runs after the element's attributes were built, so an img whose src was removed by
		// rewriteAttribute, or never had one, is left out of the output together with its
		// children.
		if (ELEMENT_IMAGE.equals(pElement.getLocalName())) {
			// Make sure an image has a src attribute
			Attribute src = pElement.getAttribute(ATTRIBUTE_SRC);
			if (src == null) {
				return false;
			}
		} else if (ELEMENT_HYPERLINK.equals(pElement.getLocalName())) {
			// make sure a hyperlink has a href attribute
			Attribute href = pElement.getAttribute(ATTRIBUTE_HREF);
			if (href == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the translated string or null when nothing applies. Forward mode catches any failure
	 * from IOHashKey.valueOf or the translator and logs a warning, so the caller sees null and
	 * removes the attribute; reverse mode has no catch, so exceptions from toInternal propagate.
	 */
	private String translateURI(String pURIValue, boolean pStreaming) {
		URI parsedURI = getURIFromString(pURIValue);

		if (!mReverse && IOHashKey.isInternalURI(parsedURI)) {
			try {
				IOHashKey hashKey = IOHashKey.valueOf(parsedURI);
				URI externalURI = mURIHashKeyTranslator.toExternal(hashKey, pStreaming);
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("External URI is: " + externalURI);
				}
				if (externalURI == null) {
					return null;
				}
				return externalURI.toString();
			} catch (Exception ex) {
				mLogger.warn("Unable to translate internal URI", ex);
			}
			return null;
		} else if (mReverse && parsedURI != null && !IOHashKey.isInternalURI(parsedURI)) {
			IOHashKey hashKey = mURIHashKeyTranslator.toInternal(parsedURI, pStreaming);
			if (hashKey != null) {
				return hashKey.toURI().toString();
			}
		}

		return null;
	}

	/**
	 * Surrounding whitespace is trimmed before parsing; null input and syntax errors both give
	 * null, and syntax errors also log a warning.
	 */
	protected URI getURIFromString(String pURIString) {
		try {
			if (pURIString == null) {
				return null;
			}
			return new URI(pURIString.trim());
		} catch (URISyntaxException e) {
			mLogger.warn("Unable to translate URI \"" + pURIString + "\". The URI is invalid: " + e.getMessage());
		}

		return null;
	}

	/**
	 * Case-insensitive match that limits rewriting to href on a and src on img; other attributes
	 * of these elements, such as id, are built unchanged.
	 */
	@Override
	protected boolean isInterestingAttributeForElement(Element pElement, Attribute pAttribute) {
		if (ELEMENT_HYPERLINK.equalsIgnoreCase(pElement.getLocalName()) &&
				ATTRIBUTE_HREF.equalsIgnoreCase(pAttribute.getLocalName())) {
			return true;
		} else if (ELEMENT_IMAGE.equalsIgnoreCase(pElement.getLocalName()) &&
				ATTRIBUTE_SRC.equalsIgnoreCase(pAttribute.getLocalName())) {
			return true;
		}
		return false;
	}
}
