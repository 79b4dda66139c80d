package neo.xredsys.api.transformer;

import java.util.List;

import nu.xom.Element;

import org.apache.commons.lang.StringUtils;

/**
 * Transforms a single enum value into another XML type. For example a day to an XML with
 * the day value according drasatia list format.
 *
 */
public class SingleEnumerationTransformer extends AbstractEnumerationTransformer {

    @Override
    protected String toStoredValue(Object pInput) {
        // A non-String input throws ClassCastException. A blank string stores null.
        if (StringUtils.isBlank((String) pInput)) {
            return null;
        }

        StringBuffer sb = new StringBuffer();

        Element newElement = new Element("ecs_selection");
        newElement.appendChild((String) pInput);

        sb.append(newElement.toXML());

        return sb.toString();
    }

    @Override
    protected Object fromStoredValue(String pInput) {
        List<String> list = parseToList(pInput);

        if (list == null || list.isEmpty()) {
            return null;
        }

        // If the stored value holds several selections, only the first one is returned.
        return list.get(0);
    }
}
