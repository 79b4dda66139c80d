/*
 * Binds a publication ID to the TemplateManager singleton so template lookups need no ID argument:
 * every getter fetches the manager through getTemplateManager on each call and forwards the stored
 * ID, so results reflect the manager's current state, not a snapshot.
 */
package neo.xredsys.content.layout;

public class PublicationTemplates {

  private int publicationId;

  /**
   * Leaves the publication ID at 0 until setPublicationId is called.
   */
  public PublicationTemplates() {
  }

  public PublicationTemplates(int pubId) {
    publicationId = pubId;
  }

    public void setPublicationId(int pubId) {
        this.publicationId = pubId;
    }

  public LayoutGroup[] getLayoutGroups() {
    return TemplateManager.getTemplateManager().getLayoutGroups(publicationId);
  }

  public LayoutGroup[] getElementLayoutGroups() {
    return TemplateManager.getTemplateManager().getElementLayoutGroups(publicationId);
  }

  public GridLayout[] getGridLayouts() {
    return TemplateManager.getTemplateManager().getGridLayouts(publicationId);
  }
  /**
   * Gets the grid layouts that are allowed for the passed in section.
   *
   * @param pSectionID - id of the section that the list of allowed templates should be created for.
   */
  public GridLayout[] getSectionGridLayouts(int pSectionID) {
    // Passes the section as a second argument, selecting the section-specific grid layout list
    // rather than the publication-wide list that getGridLayouts returns.
    return TemplateManager.getTemplateManager().getGridLayouts(publicationId, pSectionID);
  }

  public SectionLayout[] getSectionLayouts() {
    return TemplateManager.getTemplateManager().getSectionLayouts(publicationId);
  }

  public ElementLayout[] getElementLayouts() {
    return TemplateManager.getTemplateManager().getElementLayouts(publicationId);
  }

  public LayoutGroup getLayoutGroup(String pName) {
    return TemplateManager.getTemplateManager().getLayoutGroup(publicationId, pName);
  }

  public GridLayout getGridLayout(String pName) {
    return TemplateManager.getTemplateManager().getGridLayout(publicationId, pName);
  }

  public ElementLayout getElementLayout(String pName) {
    return TemplateManager.getTemplateManager().getElementLayout(publicationId, pName);
  }
}
