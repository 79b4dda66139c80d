/*
 * Holds the criteria of an article search: text match, ordering, date range, type, state and head
 * filters, searched fields and section lists. Section IDs are kept both as arrays and as hash
 * tables; each section setter refills its table from the array it is given. buildSectionList then
 * adds subsections read through the section manager, drops excluded IDs and rewrites the sections
 * array from what remains. getAttributesAsString dumps the state as text, and convertToHash groups
 * the searched field names by prefix.
 */
package neo.xredsys.content.article;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import neo.xredsys.Section;
import neo.xredsys.content.SectionManager;

public class ArticleSearchMeta {
	/**
	 * Obtained when the object is created and used only to look up sections while collecting
	 * subsections.
	 */
	SectionManager sectionManager = SectionManager.getSectionManager();

	String searchOperator;
	String match;
	int matchId;
	String orderBy;
	boolean descendingSort;
	boolean truncated;
	boolean live;
	boolean searchSubSections;
	boolean excludeSubSections;
	boolean searchFromDate;
	boolean searchToDate;
	/**
	 * Cleared by both section setters, set by buildSectionList and otherwise only printed.
	 */
	boolean sectionsIsBuilt;
	boolean needsDistinct = true;
	int priority;

	/*
	 * If you edit these, use the setters so the section hash tables are updated.
	 */
	int[] sections;
	int[] excludedSections;
	/**
	 * Kept exactly as given; it has no hash table and buildSectionList does not touch it.
	 */
	int[] excludeArticlesInSections;

	/**
	 * Keys and values are both the boxed section ID, so these tables act as sets and duplicate IDs
	 * collapse into one entry.
	 */
	Hashtable sectionsHash = new Hashtable();
	Hashtable excludedSectionsHash = new Hashtable();

	/*
	 * If you edit these as strings, use the string setters with a value in the format:
	 * "yyyy-mm-dd hh:mm:ss"
	 */
	Timestamp fromDate;
	Timestamp toDate;


	String articleTypes[];
	String articleStates[];
	String headTypes[];
	String searchIn[];
	
	int publicationID;
	int maxSearchRows;

	public void setMaxSearchRows(int maxSearchRows) {
	this.maxSearchRows = maxSearchRows;
	}

	public int getMaxSearchRows() {
	return maxSearchRows;
	}

	public void setPublicationID (int publicationID) {
		this.publicationID = publicationID;
	}
	
	public int getPublicationID() {
		return publicationID;
	}
	
	public void ArticleSearchMeta() {
	}
	
	
	public void setSearchOperator(String searchOperator) {
		this.searchOperator = searchOperator;		
	}
	
	public String getSearchOperator() {
		return searchOperator;		
	}
	
	
	public void setMatch(String match) {
		this.match = match;
	}
	
	public String getMatch() {
		return this.match;
	}
	
	
	public void setMatchId(int matchId) {
		this.matchId = matchId;
	}
	
	public int getMatchId() {
		return matchId;
	}
	
	
	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}
	
	public String getOrderBy() {
		return orderBy;
	}
	
	
	public void setTruncated(boolean truncated) {
		this.truncated = truncated;
	}
	
	public boolean getTruncated() {
		return truncated;
	}
	
	/**
	 * The table is rebuilt from the new array alone, which discards subsections added by an
	 * earlier build. A null array is stored and then throws NullPointerException when its length
	 * is read.
	 */
	public void setSections(int[] sections) {
		this.sections = sections;
		sectionsHash.clear();
		for (int i = 0; i < sections.length; i++) {
			sectionsHash.put(sections[i],sections[i]);			
		}		
		// Marks the list as not expanded, since it now holds only the IDs passed in.
		this.sectionsIsBuilt = false;
	}
	
	public int[] getSections() throws SQLException{
		return sections;
	}

	
	/**
	 * Same rules as setSections, applied to the exclusion list and its table.
	 */
	public void setExcludedSections(int[] excludedSections) {
		this.excludedSections = excludedSections;
		excludedSectionsHash.clear();
		for (int i = 0; i < excludedSections.length; i++) {
			excludedSectionsHash.put(excludedSections[i],excludedSections[i]);			
		}		
		this.sectionsIsBuilt = false;
	}
	
	public int[] getExcludedSections() {
		return excludedSections;
	}
	
	public void setExcludeArticlesInSections(int[] excludeArticlesInSections) {
		this.excludeArticlesInSections = excludeArticlesInSections;
	}
	
	public int[] getExcludeArticlesInSections() {
		return excludeArticlesInSections;
	}
	
	public void setSearchSubSections(boolean subs) {
		this.searchSubSections = subs;
	}
	
	public boolean getSearchSubSections() {
		return searchSubSections;
	}
	
	
	public void setExcludeSubSections(boolean subs) {
		this.excludeSubSections = subs;
	}
	
	public boolean getExcludeSubSections() {
		return excludeSubSections;
	}

	public void setSearchFromDate( boolean pSearch ) {
		this.searchFromDate = pSearch;
	}

	public boolean getSearchFromDate() {
		return this.searchFromDate;
	}

	public void setSearchToDate( boolean pSearch ) {
		this.searchToDate = pSearch;
	}
	
	public boolean getSearchToDate() {
		return this.searchToDate;
	}
	
	/**
	 * A 10-character value in "yyyy-mm-dd" form gets " 00:00:00" appended and becomes midnight of
	 * that day. Lengths 11 to 29 go to Timestamp.valueOf unchanged, which throws
	 * IllegalArgumentException unless the text is in "yyyy-mm-dd hh:mm:ss[.fffffffff]" form. An
	 * empty string, or a length under 10 or over 29, leaves the old value in place, and null input
	 * throws NullPointerException.
	 */
	public void setFromDateString(String fromDate) {
		if (fromDate.length() == 0) return;
		if (fromDate.length() == 10) {
			fromDate += " 00:00:00";
		} else if (fromDate.length() < 10 || fromDate.length() > 29){
			System.out.println("ArticleSearchMeta.setFromDate(): the fromDate string has wrong size");
			return;
		}			
		this.fromDate = Timestamp.valueOf(fromDate);		
	}
	
	public void setFromDate(Timestamp fromDate) {
		this.fromDate = fromDate;
	}

	public Timestamp getFromDate() {
		return fromDate;
	}
	
	public String getFromDateString() {
		if (fromDate != null) {
			return fromDate.toString();
		} else {
			return null;
		}
	}



	/**
	 * Same rules as setFromDateString, applied to the upper bound of the range.
	 */
	public void setToDateString(String toDate) {
		if (toDate.length() == 0) return;
		
		if (toDate.length() == 10) {
			toDate += " 00:00:00";			
		} else if (toDate.length() < 10 || toDate.length() > 29){
			System.out.println("ArticleSearchMeta.setToDate(): the toDate string has wrong size");
			return;
		}			
		this.toDate = Timestamp.valueOf(toDate);
	}
	
	public void setToDate(Timestamp toDate) {
		this.toDate = toDate;
	}

	public Timestamp getToDate() {
		return toDate;
	}
	
	public String getToDateString() {
		if (toDate != null ) {
			return toDate.toString();
		} else {
			return null;
		}
	
	}
	
	
	public void setArticleTypes(String[] articleTypes) {
		this.articleTypes = articleTypes;		
	}
	
	public String[] getArticleTypes() {
		return articleTypes;
	}
	
	
	public void setArticleStates(String[] articleStates) {
		this.articleStates = articleStates;		
	}
	
	public String[] getArticleStates() {
		return articleStates;
	}
	
	
	public void setHeadTypes(String[] headTypes) {
		this.headTypes = headTypes;		
	}
	
	public String[] getHeadTypes() {
		return headTypes;
	}
	
	
	public void setSearchIn(String[] searchIn) {
		this.searchIn = searchIn;		
	}
	
	public String[] getSearchIn() {
		return searchIn;
	}
	
	
	public void setLive(boolean live) {
		this.live = live;
	}
	
	public boolean getLive() {
		return live;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPriority(){
		return priority;
	}
	
	public void setDescendingSort(boolean descendingSort) {
		this.descendingSort = descendingSort;
	}

	public boolean getDescendingSort(){
		return descendingSort;
	}
	
	/**
	 * Rewrites the sections field in place, so afterwards getSections returns the final filtered
	 * IDs instead of those passed to setSections.
	 */
	public void buildSectionList() throws SQLException {
		int i,j;
		// Subsections are added only when subsection search is on; otherwise the table keeps just
		// the IDs from setSections.
		if (getSearchSubSections() && sections != null) {
			int tmpSection = 0;
			for (i = 0; i < sections.length; i++) {	//For all search section
				tmpSection = sections[i];
				int[] subSections = getSubSectionIDs(tmpSection);	// get all sub sections
				sectionsHash.put(tmpSection,tmpSection);
				for (j = 0; j < subSections.length; j++) {	// Store all subsections also
					sectionsHash.put(subSections[j],subSections[j]);				
				}
			}
			
		}
		// Excluded subsections are added only when excludeSubSections is on; otherwise only the
		// listed IDs are excluded.
		if (getExcludeSubSections() && excludedSections != null) {
			int tmpSection = 0;
			for (i = 0; i < excludedSections.length; i++) {	//For all search section
				tmpSection = excludedSections[i];
				int[] subSections = getSubSectionIDs(tmpSection);	// get all sub sections
				excludedSectionsHash.put(tmpSection,tmpSection);
				for (j = 0; j < subSections.length; j++) {	// Store all subsections also
					excludedSectionsHash.put(subSections[j],subSections[j]);				
				}
			}
			
		}
		
		// remove sections in excludedSectionHash from sectionsHash
		Enumeration e = excludedSectionsHash.keys();
		// Exclusion wins. For example, sections {1} whose subsections are 2 and 3, with 3
		// excluded, leave 1 and 2.
		while (e.hasMoreElements()) {
			sectionsHash.remove(e.nextElement());
		}
		Vector v = new Vector();
		// Hashtable key order is unspecified, so the rebuilt array need not keep the input order.
		Enumeration e1 = sectionsHash.keys();
		while (e1.hasMoreElements()) {
			v.addElement( e1.nextElement());
		}
		sections = new int[v.size()];
		for (i=0; i < v.size(); i++) {
			sections[i] = ((Integer)v.elementAt(i)).intValue();
		}
		
		// Set only after the sections array has been replaced.
		sectionsIsBuilt = true;
	}
	
	
	/**
	 * Flattens the bit set into an ascending array. BitSet.size() is the allocated capacity, so
	 * the loop checks every allocated bit, not just those up to the highest one set.
	 */
	private int[] getSubSectionIDs(int sectionId) throws SQLException {
		Vector IDs = new Vector();
    BitSet idBitset = getSubSectionIDsAsBitSet(sectionId);
    for (int i=0; i < idBitset.size(); i++) {
    	if (idBitset.get(i)) {
    		IDs.addElement(i);
    	}
    }
		int[] IDarray = new int[IDs.size()];
		int j =0;
		for ( Enumeration e = IDs.elements() ; e.hasMoreElements() ; ) {
			IDarray[j] = ((Integer)( e.nextElement() )).intValue();
			j++;
		}
		return IDarray;
	}
	
	/**
	 * Walks the section tree depth first and sets one bit for each descendant ID at any depth by
	 * OR-ing in each child's own result. An unknown section yields an empty set, and a negative
	 * child ID makes BitSet.set throw IndexOutOfBoundsException.
	 */
	private BitSet getSubSectionIDsAsBitSet(int sectionId) throws SQLException {
		BitSet IDs = new BitSet();
		Section tmpSection = sectionManager.getSection(sectionId); 
		if ( tmpSection == null ) return IDs;
		Section[] subSections = null;
		try {
			// A failure to read children is passed on to the caller.
			subSections = tmpSection.getSections();
		} catch (SQLException dbe) {
			throw dbe;
		}
		tmpSection = null;
		if ( subSections != null ) {
			for (int i=0; i<subSections.length; i++) {
				int id = subSections[i].getSectionID();
				IDs.set(id);
				IDs.or(getSubSectionIDsAsBitSet(id));
			}
		}
		return IDs;		
	}

	
	
	
	
	/**
	 * Prints one "name: value" line per attribute, with arrays space-separated and a null array as
	 * an empty value after its label. The sections shown are expanded only if buildSectionList has
	 * already run. excludeArticlesInSections, priority and maxSearchRows are not printed.
	 */
	public String getAttributesAsString() {
		StringBuffer sb = new StringBuffer();
		sb.append("SearchOperator: " + searchOperator + "\n");
		sb.append("match: " + match + "\n");
		sb.append("matchId: " + matchId + "\n");
		sb.append("orderBy: " + orderBy + "\n");
		sb.append("descendingSort: ");sb.append(descendingSort);sb.append("\n");
		sb.append("truncated: ");sb.append(truncated);sb.append("\n");
		sb.append("live: ");sb.append(live);sb.append("\n");
		sb.append("searchSubSections: ");sb.append(searchSubSections);sb.append("\n");
		sb.append("excludeSubSections: ");sb.append(excludeSubSections);sb.append("\n");
		sb.append("searchFromDate: ");sb.append(searchFromDate);sb.append("\n");
		sb.append("searchToDate: ");sb.append(searchToDate);sb.append("\n");
		sb.append("sectionsIsBuilt: ");sb.append(sectionsIsBuilt);sb.append("\n");
		sb.append("needsDistinct: ");sb.append(needsDistinct);sb.append("\n");
		sb.append("publicationID: ");sb.append(publicationID);sb.append("\n");
		sb.append("fromDate: ");sb.append(fromDate);sb.append("\n");
		sb.append("toDate: ");sb.append(toDate);sb.append("\n");
		int[] sec = null;
		sb.append("sections: ");
		//Catching exception, possible exception in getSections should be handled
		try {
			// Any exception from getSections is swallowed so the dump still completes, and the
			// sections line is then left empty.
			sec = getSections();
		} catch(Exception e) {}
		if (sec != null) {
			for (int i = 0; i<sec.length; i++) {
				sb.append(sec[i]);sb.append(" ");
			}
		}
		sb.append("\n");
		sb.append("excludedSections: ");
		sec = getExcludedSections();
		if (sec != null) {
			for (int i = 0; i<sec.length; i++) {
				sb.append(sec[i]);sb.append(" ");
			}
		}
		sb.append("\n");
		sb.append("articleTypes: ");
		if (articleTypes != null) {
			for (int i = 0; i<articleTypes.length; i++) {
				sb.append(articleTypes[i]);sb.append(" ");
			}
		}
		sb.append("\n");
		sb.append("articleStates: ");
		if (articleStates != null) {
			for (int i = 0; i<articleStates.length; i++) {
				sb.append(articleStates[i]);sb.append(" ");
			}
		}
		sb.append("\n");
		sb.append("headTypes: ");
		if (headTypes != null) {
			for (int i = 0; i<headTypes.length; i++) {
				sb.append(headTypes[i]);sb.append(" ");
			}
		}
		sb.append("\n");
		sb.append("searchIn: ");
		if (searchIn != null) {
			for (int i = 0; i<searchIn.length; i++) {
				sb.append(searchIn[i]);sb.append(" ");
			}
		}
		sb.append("\n");
		return sb.toString();		
	}	
	
	/*
	 * Converts a searchIn array to an hashtable 
	 *
	 * ex: article.bodytext is stored as article -> vector(["bodytext", ...])
	 */

	protected Hashtable convertToHash() {
		String[] searchIn = getSearchIn();
		
		// Returns null rather than an empty table when there are no searched fields.
		if (searchIn == null || searchIn.length < 1) return null;
		Hashtable hash = new Hashtable();
		for (int i=0; i<searchIn.length; i++) {
			StringTokenizer st = new StringTokenizer(searchIn[i], ".");
			// Only entries with exactly two dot-separated parts are used; "title" and "a.b.c" are
			// skipped. StringTokenizer ignores empty tokens, so "a..b" still counts as two parts.
			// A repeated prefix appends to its existing vector, keeping input order.
			if (st.countTokens() == 2) {
				String key = (String) st.nextElement();
				String value = (String) st.nextElement();
				if(hash.containsKey(key)) {
					Vector existingValues = (Vector) hash.get(key);
					existingValues.addElement(value);
				} else {										
					Vector values = new Vector();
					values.addElement(value);
					hash.put(key, values);
				}
			}
		}
		return hash;
	}

	
}
