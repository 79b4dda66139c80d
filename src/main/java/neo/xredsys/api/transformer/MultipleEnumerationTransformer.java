package neo.xredsys.api.transformer;

import java.util.List;

import nu.xom.Element;

import org.apache.commons.lang.StringUtils;

/**
 * Transforms a list of enum values into another XML type. For example a list of days to an XML with
 * day values according drasatia list format.
 *
 */
public class MultipleEnumerationTransformer
        extends AbstractEnumerationTransformer {
    protected MultipleEnumerationTransformer() {
    }

    @Override
    protected String toStoredValue(Object pList) {
        // Both a non-list value and a list with only blank entries store null. For ["mo","tu"] the
        // result is two ecs_selection elements concatenated with no root element.
        if (pList != null && pList instanceof List) {
            List<String> enumList = (List) pList;
            StringBuffer sb = new StringBuffer();
            // This is an unchecked cast, so a non-String entry throws ClassCastException here.
            for (String value : enumList) {
                if (StringUtils.isBlank(value)) {
                    continue;
                }

                Element newElement = new Element("ecs_selection");
                newElement.appendChild(value);
                sb.append(newElement.toXML());
            }


            return sb.length() == 0 ? null : sb.toString();
        }


        return null;

    }

    @Override
    protected List<String> fromStoredValue(String pInput) {
        return parseToList(pInput);
    }
}
