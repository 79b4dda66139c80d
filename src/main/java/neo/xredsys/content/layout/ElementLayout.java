/*
 * Layout component for a single element, adding only constructors that tie a publication ID to the
 * state shared with the base class.
 */
package neo.xredsys.content.layout;

import java.io.Serializable;

import neo.xredsys.Layout;

/**
 * ElementLayout is a class for common element layout components.
 */
public class ElementLayout extends AbstractLayoutComponent implements Serializable {

    public ElementLayout() {
        super();
    }

    public ElementLayout(int pPublicationID, Layout pLayout) {
        super(pLayout);
        this.setPublicationID(pPublicationID);
    }

    /**
     * Built without a database layout, so the layout ID and type stay 0, the file name stays null
     * and the label falls back to the given name.
     */
    public ElementLayout(int pPublicationID, String pName) {
        this.setName(pName);
        this.setPublicationID(pPublicationID);
    }

}
