package neo.xredsys.content.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * 
 * <P>
 * Simple container for GridLayout definition.
 * <p>
 * 
 * <code>calculateElementPositions</code> should be called after deserialisation.
 * 
 * 
 * 
 */

public class GridLayout extends neo.xredsys.content.layout.AbstractLayoutComponent implements java.io.Serializable {
	
	/**
	 * Transient, so the logger is not written out with the layout.
	 */
	transient Category LOGGER = Category.getInstance(neo.xredsys.content.layout.GridLayout.class);
	
	/**
	 * Set from the constructor argument and kept separately from the size of the element lists.
	 */
	private int elementCount;
	/**
	 * The array fields are caches built once from the matching list by their getters. Later list
	 * changes are not reflected unless the setter is called.
	 */
	private neo.xredsys.content.layout.GridElement[] gridElements;
	private neo.xredsys.content.layout.GridElementGroup[] elementGroups;
	private List elementGroupsList = Collections.synchronizedList(new ArrayList());
	private List gridElementsList = Collections.synchronizedList(new ArrayList());
	private Map gridElementsHash = Collections.synchronizedMap(new HashMap());
	/**
	 * Built on the first lookup by name in getElementGroup and never rebuilt afterwards.
	 */
	private Map elementGroupsMap;
	
	private int mInterval;	
	static int INTERVAL_AUTO = 1;
	static int INTERVAL_SPEC = 2;
	
	private int mIntervalSize;
	
	public static int PLACEMENT_MODE_FIXED = 1;
	public static int PLACEMENT_MODE_DYNAMIC = 2;
	public static int PLACEMENT_MODE_OLD_STYLE = 3;
	private int mPlacementMode;
	
	
	/**
	 * Creates a new <code>GridLayout</code> instance without any constructor parameter
	 */
	public GridLayout() {
	}
	
	/**
	 * Creates a new <code>GridLayout</code> instance with a name and the publication ID and element count.
	 *
	 * @param pPublicationID the publication ID for this grid layout
	 * @param pName the name (id) for this grid layout
	 * @param pCount the number of all elements in this grid layout
	 */
	public GridLayout(int pPublicationID, String pName, int pCount) {
		setName(pName);
		setElementCount(pCount);
		setPublicationID(pPublicationID);
	}
	
	
	/**
	 * Creates a new <code>GridLayout</code> instance and reuses an existing Layout to be usable as this subclass of AbstractLayoutComponent
	 *
	 * @param pPublicationID the publication ID for this grid layout
	 * @param pLayout the layout object to be reused as GridLayout object
	 */
	public GridLayout(int pPublicationID, neo.xredsys.Layout pLayout) {
		// Takes over the state of the given Layout through the superclass constructor. Only the
		// publication ID is set here.
		super(pLayout);
		setPublicationID(pPublicationID);
	}
	
	
	
	/**
	 * Sets the number of all elements in this grid layout
	 * 
	 * @param newElementCount all elements in this layout
	 */
	void setElementCount(int newElementCount) {
		this.elementCount = newElementCount;
	}

	/**
	 * Returns the number of all elements in this grid layout
	 * 
	 * @return all elements in this layout
	 */
	public int getElementCount() {
		return elementCount;
	}

	/**
	 * Sets the list of all elements in this grid layout
	 * 
	 * @param newGridElements all elements in this layout
	 */
	void setGridElements(neo.xredsys.content.layout.GridElement[] newGridElements) {
		this.gridElements = newGridElements;
	}

	/**
	 * Returns the list of all elements in this grid layout
	 * 
	 * @return all elements in this layout
	 */
	public neo.xredsys.content.layout.GridElement[] getGridElements() {
		if (gridElements == null) {			
			gridElements = (neo.xredsys.content.layout.GridElement[]) gridElementsList.toArray(new neo.xredsys.content.layout.GridElement[gridElementsList.size()]);
		} 
		return gridElements;
	}
	
	/**
	 * Sets the list of all elements in this grid layout
	 *
	 * @param newGridElementsList all elements in this layout
	 */
	void setGridElementsList(List newGridElementsList) {
		this.gridElementsList = newGridElementsList;
	}

	/**
	 * Returns the list of all elements in this grid layout
	 * 
	 * @return List of GridElement objects in this layout
	 */
	public List getGridElementsList() {
		return gridElementsList;
	}

	/**
	 * Sets the list of all group container in this grid layout
	 * 
	 * @param newElementGroups all groups in this layout
	 */
	void setElementGroups(neo.xredsys.content.layout.GridElementGroup[] newElementGroups) {
		this.elementGroups = newElementGroups;
	}

	/**
	 * Returns the list of all group container in this grid layout
	 * 
	 * @return all groups in this layout
	 */
	public neo.xredsys.content.layout.GridElementGroup[] getElementGroups() {
		if (elementGroups == null) {			
			elementGroups = (neo.xredsys.content.layout.GridElementGroup[]) elementGroupsList.toArray(new neo.xredsys.content.layout.GridElementGroup[elementGroupsList.size()]);
		} 
		return elementGroups;
	}
	
	
	/**
	 * Sets the list of all group container in this grid layout
	 *
	 * @param newElementGroupsList all groups in this layout
	 */
	void setElementGroupsList(List newElementGroupsList) {
		this.elementGroupsList = newElementGroupsList;
	}

	/**
	 * Returns the list of all group container in this grid layout
	 * 
	 * @return List of GridElementGroup objects in this layout
	 */
	public List getElementGroupsList() {
		return elementGroupsList;
	}
	
	/**
	 * Sets the hash map of all grid elements in this grid layout
	 *
	 * @param newGridElementsHash all grid elements in this layout as hash map
	 */
	void setGridElementsHash(Map newGridElementsHash) {
		this.gridElementsHash = newGridElementsHash;
	}

	/**
	 * Returns the hash map of all grid elements in this grid layout
	 * The hash map indexes the grid elements by their names.
	 * 
	 * @return List of GridElement objects in this layout, indexed by element names
	 */
	public Map getGridElementsHash() {
		return gridElementsHash;
	}
	

	/**
	 * Assign consecutive element position numbers to all elements, where the first element is 
	 * assigned element position 1; the order is defined as the order of the element group list 
	 * and for each group as the order of elements in this group.
	 */
	void calculateElementPositions() {
		
		if (LOGGER == null) {
			LOGGER = Category.getInstance(neo.xredsys.content.layout.GridLayout.class);
		}
		// Any exception is logged and swallowed, so positions may be only partly assigned.
		try {
			int nextPos = 1;
			// Fills the elementGroups field from the list if it is still null. The loop below
			// reads the field directly, so this call must come first.
			getElementGroups();
			// Positions are consecutive across all groups in list order. For example, groups of 2
			// and 3 elements get 1,2 and 3,4,5.
			for(int groupIdx = 0; groupIdx < elementGroups.length; groupIdx++) {
				neo.xredsys.content.layout.GridElement elements[] = elementGroups[groupIdx].getElements();
				for(int elementIdx = 0; elementIdx < elements.length; elementIdx++) {
					// A null entry is logged and skipped without using up a position number.
					if(elements[elementIdx] != null) {
						elements[elementIdx].setPosition(nextPos++);
					} else {
						// Group and entry numbers in the message are 1-based.
						LOGGER.error("Layouts for publication ID " + getPublicationID() + ": Grid Layout '"
	                            + getName() + "', Element Group '" + elementGroups[groupIdx].getName() + "' (position " + (groupIdx + 1) + " ), has an invalid entry " + (elementIdx + 1) + ".");
					}
				}
			}
			
		} catch (Exception e) {
			LOGGER.error("Unexpected error while sorting out element positions for publication " + getPublicationID() + ": ", e);
		}
	}

	/**
	 * Define the 'interval' of this grid
	 * 
	 * @param pInterval interval to be set
	 */
	void setInterval(int pInterval) {
		this.mInterval = pInterval;
	}
	
	/**
	 * Get interval this grid is defined with
	 * 
	 * @return interval
	 */
	public int getInterval() {
		return this.mInterval;
	}

	/**
	 * Define the size of the 'interval' of this grid
	 * 
	 * @param pIntervalSize interval size to be set
	 */
	void setIntervalSize(int pIntervalSize) {
		this.mIntervalSize = pIntervalSize;
	}
	
	/**
	 * Get interval size this grid is defined with
	 * 
	 * @return interval size
	 */
	public int getIntervalSize() {
		return this.mIntervalSize;
	}

	/**
	 * Define the Placement Mode for this Grid Layout
	 * 
	 * @param pMode the mode to be set
	 */
	void setPlacementMode(int pMode) {
		this.mPlacementMode = pMode;
	}
	
	/**
	 * Get the Placement Mode for this Grid Layout
	 * 
	 * @return the Placement Mode for this Grid Layout
	 */
	public int getPlacementMode() {
		return this.mPlacementMode;
	}
	
	
	
    /**
     * Get the <code>ElementGroup</code> container for a keyword name
     *
     * @param pElementGroupName name of the Element Group
     *
     * @return the matching element group, or null if none has this name
     */
    public neo.xredsys.content.layout.GridElementGroup getElementGroup(String pElementGroupName) {
    	
		// Built once from elementGroupsList. Groups added later are not found, and with duplicate
		// names the last group wins.
		if (elementGroupsMap == null) {
			elementGroupsMap = new HashMap();
			Iterator i = elementGroupsList.iterator();
			while(i.hasNext()) {
				neo.xredsys.content.layout.GridElementGroup geg = (neo.xredsys.content.layout.GridElementGroup) i.next();
				elementGroupsMap.put(geg.getName(), geg);
			}
		}
		
		return ((neo.xredsys.content.layout.GridElementGroup) elementGroupsMap.get(pElementGroupName));

    }

	/**
	 * Get the first <code>GridElementGroup</code> whose priority range contains the given priority.
	 * 
	 * @param priority
	 * 				  The priority to look up.
	 * 
	 * @return A GridElementGroup if possible; null if not possible to find.
	 */
	public neo.xredsys.content.layout.GridElementGroup getElementGroup(int priority) {
		
		// Scans in list order and returns the first group whose inclusive [min, max] range holds
		// the priority. Where ranges overlap, the earlier group wins.
		Iterator i = elementGroupsList.iterator();
		
		while(i.hasNext()) {		     
			neo.xredsys.content.layout.GridElementGroup geg = (neo.xredsys.content.layout.GridElementGroup) i.next();
			
			if ((geg.getMinPrio() <= priority) &&
			    (geg.getMaxPrio() >= priority)) {
				return geg; // found a matching element group
			}
		}
		
		
		return null;                      
	}
	
}
