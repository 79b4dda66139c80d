/*
 * Declares the property contract for a section: paired getters and setters for identifiers, names,
 * state, dates, caching flags, service names, agreement, priority and membership codes, pool
 * limits, URL, source, access inheritance, virtual source and UUID. Section implements it, so code
 * typed to this interface reaches only the int forms of the numeric properties, never the
 * BigDecimal forms that Section also keeps. No method here declares a checked exception, and no
 * call order is required; each setter replaces the value its getter returns, with whatever
 * adjustment the implementation applies.
 */
package neo.xredsys;

import java.sql.Timestamp;

public interface SectionInterface {
   int getSectionID();

   void setSectionID(int sectionID);

   int getLayoutID();

   void setLayoutID(int layoutID);

   int getPublicationID();

   void setPublicationID(int publicationID);

   void setSectionType(int sectionType);

   int getSectionType();

   void setSectionCategory(int sectionCategory);

   int getSectionCategory();

   void setEdition(int edition);

   int getEdition();

   void setSectionName(String name);

   String getSectionName();

   void setUniqueName(String name);

   String getUniqueName();

   void setDirectoryName(String dir);

   String getDirectoryName();

   void setKeyword(String keyword);

   String getKeyword();

   /**
    * In Section this returns -1 until a state has been set.
    */
   int getState();

   void setState(int state);

   Timestamp getCreationDate();

   void setCreationDate(Timestamp date);

   Timestamp getPublishDate();

   void setPublishDate(Timestamp date);

   Timestamp getFirstPublished();

   void setFirstPublished(Timestamp date);

   Timestamp getLastModified();

   void setLastModified(Timestamp date);

   void setHtmlCache(boolean cache);

   boolean getHtmlCache();

   void setAddService(String service);

   String getAddService();

   void setRemoveService(String service);

   String getRemoveService();

	boolean getAgreementRequired();

	int getAgreementID();

	void setAgreementRequired(boolean required);

	void setAgreementID(int id);

   void setPriority(int priority);

   int getPriority();

   void setAproveMessages(int code);

   int getAproveMessages();

   void setAskToJoin(int code);

   int getAskToJoin();

   void setMaxArticlesInPools(int max);

   int getMaxArticlesInPools();

   void setSectionUrl(String url);

   String getSectionUrl();

   void setSource(String source);

   String getSource();

   void setSourceID(String sourceID);

   String getSourceID();

   void setInheritAccess(boolean pInheritPermissions);

   boolean getInheritAccess();

   boolean getIsVirtualSource();

   void setIsVirtualSource(boolean pIsVirtualSource);

   /**
    * In Section, -1 is returned when no virtual source has been set.
    */
   int getVirtualSource();

   void setVirtualSource(int pVirtualSourceId);

	String getUUID();
	void setUUID(String uuid);
}
