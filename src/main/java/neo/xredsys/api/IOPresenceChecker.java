/*
 * Answers whether a section exists by looking it up through IOUtil. The lookup can go by id within
 * a publication, by external source and source id, or by unique name. It can also check whether a
 * parent already holds a different child section with a clashing name or directory name.
 */
package neo.xredsys.api;

import java.sql.SQLException;

import neo.util.StringUtil;
import neo.xredsys.persistent.PersistentSection;

import org.apache.log4j.Category;

public class IOPresenceChecker implements PresenceChecker {

	Category cat = Category.getInstance( IOPresenceChecker.class.getName() );

	/**
	 * A section that exists but belongs to another publication counts as absent.
	 */
	public boolean isSectionPresent(int pubId, int sectionId) {

		PersistentSection ps = (PersistentSection) IOUtil.getIOSection (sectionId);
		if( ps != null && ps.getPublicationID() == pubId ) {
			return true;
		}
		else {
			return false;
		}

	}

	public boolean isSectionPresent(int pubId, String source, String sourceId) {
		PersistentSection ps = ( PersistentSection ) IOUtil.getIOSection( pubId, source, sourceId );
		if ( ps == null ) {
			return false;
		}
		else {
			return true;
		}
	}

	public boolean isSectionPresent(int pubId, String uniqueName) {
		PersistentSection ps = ( PersistentSection ) IOUtil.getIOSectionByUniqueName( pubId, uniqueName );
		if ( ps == null ) {
			return false;
		}
		else {
			return true;
		}
	}


	/**
	 * Tells whether pSection would clash with a sibling under pParent. A missing parent gives
	 * false.
	 */
	public boolean isSubSectionPresent(Section pParent, Section pSection)
	{
		neo.xredsys.Section parent = IOUtil.getIOSection(pParent.getId());
		if (parent == null) {
			return false;
		}

		neo.xredsys.Section[] ioSection = null;

		String sectionName = pSection.getName();
		String sectionDirectoryName = pSection.getDirectoryName();

		// With no directory name, the section name is used for the directory check as well.
		if (StringUtil.isEmpty(sectionDirectoryName)) {
			sectionDirectoryName = sectionName;
		}

		try
		{
			ioSection = parent.getSection(sectionName, sectionDirectoryName);
		}
		catch(SQLException e)
		{
			// The SQL failure is rethrown unchecked so callers need not handle SQLException.
			throw new PersistentStoreException(e.getMessage(), e);
		}

		if ((ioSection == null) || (ioSection.length == 0)) {
			return false;
		}

		for (int i = 0; i < ioSection.length; ++i)
		{
			if (
				(ioSection[i].getSectionID() == pSection.getId())
			) {
				// Skips pSection's own entry so that an existing section never clashes with
				// itself.
				continue;
			}
			// Either a name match or a directory match is enough. Example: a sibling with id 7,
			// name "News" and directory "news", checked against section id 9 with name "Sport" and
			// directory "news", returns true.
			if (
				(ioSection[i].getSectionName().equals(sectionName)) ||
				(ioSection[i].getDirectoryName().equals(sectionDirectoryName))
			)
			{
				return true;
			}
		}
		return false;
	}


}
