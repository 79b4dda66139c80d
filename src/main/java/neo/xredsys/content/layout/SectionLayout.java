/*
 * Section-level layout component for a publication, created empty, from a persisted Layout handed
 * to the base class, or from a name alone.
 */
package neo.xredsys.content.layout;

import java.io.Serializable;

import neo.xredsys.Layout;

public class SectionLayout extends AbstractLayoutComponent implements Serializable {

  public SectionLayout() {
    super();
  }

  public SectionLayout(int pPublicationID, Layout pLayout) {
    super(pLayout);
    setPublicationID(pPublicationID);
  }

  public SectionLayout(int pPublicationID, String pName) {
    setName(pName);
    setPublicationID(pPublicationID);
  }
}
