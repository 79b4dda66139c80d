package neo.xredsys.api;

/**
 * This interface can be used to check whether certain objects are in a
 * particular IOObject. You can get the object instance by
 * calling <code>IOAPI.getAPI().getPresenceChecker()</code>;
 *
 * @see IOAPI
 */
public interface PresenceChecker
{
  /**
   * Check whether a section is present in a publication.
   *
   * @param publicationId   Publication ID
   * @param sectionUniqueId Section uniqueId
   * @return boolean - True if there is a section with given unique Id in the
   *         current publication.
   */
  boolean isSectionPresent(int publicationId, String sectionUniqueId);

  /**
   * Check whether a section is present in a publication.
   *
   * @param publicationId Publication ID
   * @param pSource       Source
   * @param pSourceId     Source Id
   * @return boolean - True if there is a section with the specified source and source id.
   */
  boolean isSectionPresent(int publicationId, String pSource, String pSourceId);

  /**
   * Check whether a section is present in a publication.
   *
   * @param publicationId Publication ID
   * @param sectionId     Section ID
   * @return boolean - True if there is a section with given id in the current publication.
   */
  boolean isSectionPresent(int publicationId, int sectionId);

  /**
   * Check whether a section is a decendant/sub-section of another section.
   *
   * @param section - The Section to check.
   * @param subSection the section that should be in sub-section of the section object.
   * @return boolean - True if section is an decendant/sub-section.
   */
  boolean isSubSectionPresent(Section section, Section subSection);
}
