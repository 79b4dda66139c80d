/*
 * Shared base for transformers that read and write an options child element, mapping each option
 * to a property descriptor and converting values with transformers from the TransformerFactory.
 * addOptions fills a map from XML, and appendOptionValue writes one option element per call.
 * setTransformerFactory must be called before either method, because the factory is used without a
 * null check.
 */
package neo.xredsys.api.transformer;

import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;

import java.util.Map;

import nu.xom.Element;

import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ElementOptionsTransformer {
    protected Logger mLogger = Logger.getLogger(ElementAreaTransformer.class);
    protected TransformerFactory mTransformerFactory;

    protected static final String OPTIONS_ELEMENT_NAME = "options";

    protected Object getOptionValue(final PropertyDescriptor pOptionDescriptor, final String pValue) {
        // Without a transformer, a blank string becomes null and is therefore dropped by
        // addOptions. With a transformer, the original string, even if blank, is passed through
        // and the transformer's result replaces it.
        Object returnValue = StringUtils.isBlank(pValue) ? null : pValue;
        Transformer transformer = mTransformerFactory.getTransformer(pOptionDescriptor);
        if (transformer != null) {
            returnValue = transformer.transform(pValue);
        }
        return returnValue;
    }

    protected void addOptions(final Element pParentElement, final MapPropertyDescriptor pOptionsDescriptor,
            final Map<String, Object> pOptions) {
        // An absent options element leaves the map unchanged. Unknown option names and null values
        // are skipped, and entries are keyed by the descriptor's own name rather than the element
        // name.
        Element optionsElement = pParentElement.getFirstChildElement(OPTIONS_ELEMENT_NAME);
        if (optionsElement != null) {
            for (Element optionElement : XOMUtilities.iterable(optionsElement.getChildElements())) {
                String optionName = optionElement.getLocalName();
                PropertyDescriptor descriptor = pOptionsDescriptor.getChildPropertyDescriptor(optionName);
                if (descriptor != null) {
                    Object optionValue = getOptionValue(descriptor, optionElement.getValue());
                    if (optionValue != null) {
                        pOptions.put(descriptor.getName(), optionValue);
                    }
                }
            }
        }
    }

    protected boolean appendOptionValue(final PropertyDescriptor pPropertyDescriptor, final Object pValue,
            final Element pOptionsElement) {
        Transformer transformer = mTransformerFactory.getTransformer(pPropertyDescriptor);
        Object transformedValue = pValue;
        if (transformer != null) {
            transformedValue = transformer.transform(pValue);
        }

        // Only String results are written. A non-String result is logged as a warning and dropped,
        // a null result is dropped silently, and the method returns true in every case.
        if (transformedValue != null && !(transformedValue instanceof String)) {
            mLogger.warn(String.format("failed to get transformer for content summary property '%s' with type '%s'",
                    pPropertyDescriptor.getName(), pPropertyDescriptor.getType()));
        } else if (transformedValue != null) {
            Element optionElement = new Element(pPropertyDescriptor.getName());
            optionElement.appendChild((String) transformedValue);
            pOptionsElement.appendChild(optionElement);
        }
        return true;
    }

    public void setTransformerFactory(final TransformerFactory pTransformerFactory) {
        this.mTransformerFactory = pTransformerFactory;
    }
}
