package neo.xredsys.api.transformer;

import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.domain.ContentSummary;

import java.util.ArrayList;
import java.util.List;

import nu.xom.Element;

/**
 * Converts between an element whose children are content summaries and a list of ContentSummary
 * objects, handing each item to the summary transformer.
 */
public class ElementContentSummaryListTransformer {

    private ElementContentSummaryTransformer mSummaryTransformer;

    /**
     * Create a list of ContentSummary objects from an Element.
     *
     * @param pObject The PublicationObject containing the data. The PublicationObject's data member
     *                must be a nu.xom.Element.
     *
     * @return List of Content Summary objects.
     */
    public List<ContentSummary> fromElement(final PublicationObject pObject) {
        final Element root = (Element) pObject.getData();
        final List<ContentSummary> list = new ArrayList<>();
        // One PublicationObject is reused for every child and only its data is swapped, so the
        // summary transformer must not hold on to it.
        final PublicationObject param = new PublicationObject(pObject.getPublicationID(), pObject.getLocales());
        // A null root, or one with no children, yields an empty list rather than null.
        if (root != null && root.getChildCount() > 0) {
            // Every child element is passed on whatever its name; fromAtoB rejects any that is not
            // named content-summary.
            for (Element element : XOMUtilities.iterable(root.getChildElements())) {
                param.setData(element);
                list.add(mSummaryTransformer.fromAtoB(param));
            }
        }
        return list;
    }

    /**
     * Add a list of ContentSummary objects to a parent Element.
     *
     * @param pRoot The parent Element to add to.
     * @param pObject The PublicationObject which contains the summary list. PublicationObject's data
     *                member must be a List of Content Summary objects.
     */
    public void toElement(final Element pRoot, final PublicationObject pObject) {
        final List<ContentSummary> summaries = (List<ContentSummary>) pObject.getData();
        final PublicationObject param = new PublicationObject(pObject.getPublicationID(), pObject.getLocales());
        // A null list appends nothing to pRoot.
        if (summaries != null) {
            for (ContentSummary contentSummary : summaries) {
                param.setData(contentSummary);
                pRoot.appendChild(mSummaryTransformer.fromBtoA(param));
            }
        }
    }

    public void setSummaryTransformer(ElementContentSummaryTransformer pSummaryTransformer) {
        mSummaryTransformer = pSummaryTransformer;
    }
}
