package neo.xredsys.content.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * <p>Simple container for a ElementGroup definition in a GridLayout</p>
 *
 */

public class GridElementGroup extends neo.xredsys.content.layout.AbstractLayoutComponent implements java.io.Serializable {
	
	
	/**
	 * Cached from elementsList on the first getElements call. Later additions to the list are not
	 * reflected unless setElements is called.
	 */
	private neo.xredsys.content.layout.GridElement[] elements;
	/**
	 * Keyed by element name and filled lazily by getGridElement. With duplicate names, the later
	 * element in the list wins.
	 */
	private Map elementsHash = Collections.synchronizedMap(new HashMap());
	private List elementsList = Collections.synchronizedList(new ArrayList());

	/**
	 * Together with mMinPrio this forms an inclusive range. GridLayout.getElementGroup(int)
	 * matches a priority against it.
	 */
	private int mMaxPrio;
	private int mMinPrio;
	
	private String flow;    
	
	/**
	 * Creates a new <code>ElementGroup</code> instance without any
	 * constructor parameter
	 */
	public GridElementGroup() {
	}
	
	public GridElementGroup(int pPublicationID, String pName) {
		setName(pName);
		setPublicationID(pPublicationID);
	}

	/**
	 * Sets all the GridElement instances that are in this Group as array of GridElement objects
	 * 
	 * @param newElements GridElement instance
	 */
	public void setElements(neo.xredsys.content.layout.GridElement[] newElements) {
		this.elements = newElements;
	}
	
	/**
	 * Returns all the GridElement instances that are in this Group as array of GridElement objects
	 * 
	 * @return GridElement instance
	 */
	public neo.xredsys.content.layout.GridElement[] getElements() {
		if (elements == null) {
			elements = (neo.xredsys.content.layout.GridElement[]) elementsList.toArray(new neo.xredsys.content.layout.GridElement[elementsList.size()]);
		} 
		return elements;
	}
	
	/**
	 * Sets all the GridElement instances that are in this Group in a hashmap with the name as key.
	 * The value is the GridElement object.
	 * 
	 * @param newElementsHash GridElement instances
	 */
	public void setElementsHash(Map newElementsHash) {
		this.elementsHash = newElementsHash;
	}
	
	/**
	 * Returns all the GridElement instances that are in this Group in a HashMap object filled with GridElement objects
	 * The key of the HashMap is the name of the GridElement
	 * 
	 * 
	 * @return GridElement instances
	 */
	public Map getElementsHash() {
		return elementsHash;
	}
	
	/**
	 * Set the list of grid elements belonging to this group
	 * @param newElementsList list of grid elements this group contains
	 */
	public void setElementsList(List newElementsList) {
		this.elementsList = newElementsList;
	}
	
	/**
	 * Get the list of grid elements belonging to this group
	 * @return list of grid elements this group contains
	 */
	public List getElementsList() {
		return elementsList;
	}
	
	/**
	 * Get the minimum priority to set for elements
	 * @return minimum priority
	 */
	public int getMinPrio() {
		return this.mMinPrio;
	}
	
	/**
	 * Set the minimum priority to set for elements
	 * @param pMinPrio minimum priority
	 */
	public void setMinPrio(int pMinPrio) {
		this.mMinPrio = pMinPrio;
	}
	
	/**
	 * Get the maximum priority to set for elements
	 * @return maximum priority
	 */
	public int getMaxPrio() {
		return this.mMaxPrio;
	}
	
	/**
	 * Set the maximum priority to set for elements
	 * @param pMaxPrio maximum priority
	 */
	public void setMaxPrio(int pMaxPrio) {
		this.mMaxPrio = pMaxPrio;
	}
	
	public String getFlow() {
		return this.flow;
	}
	
	public void setFlow(String flow) {
		this.flow = flow;
	}
	
	/**
	 * Checks if this group contains multiple columns of data variable flowing 
	 * elements. 
	 * Use the getFlow method to determine which direction the flow will be towards.
	 * 
	 * @return true if column flow, 
	 * 		false if no column flow
	 */
	public boolean isFlowing() {
		// Any non-empty flow value counts as flowing; the value itself is not checked here.
		return (flow != null && !flow.equals("") );
	}
	
	/**
	 * Retrieve an indexed (by name) GridElement instance from the current ElementLayout instance 
	 * @param pGridElementName Element Name to retrieve
	 * @return GridElement if found, else null
	 */
	public neo.xredsys.content.layout.GridElement getGridElement(String pGridElementName) {
	
		// Fills only while the map is empty. Elements added to the list after the first lookup are
		// not found, and an empty group rescans on every call.
		if (elementsHash.size() == 0) {
			// the map is empty, fill it
			Iterator i = elementsList.iterator();
			while(i.hasNext()) {
				neo.xredsys.content.layout.GridElement gridElement = (neo.xredsys.content.layout.GridElement) i.next();
				if(gridElement != null)
					elementsHash.put(gridElement.getName(), gridElement);
			}		
		}
				
		return ( (neo.xredsys.content.layout.GridElement) elementsHash.get(pGridElementName) );
	}


	/**
	 * Held as a field and Serializable so that the group itself can still be serialised.
	 */
	private PriorityComparator priComp = new PriorityComparator();

	/**
	 * Returns the priority for the GridElement with the given <code>pGridElementName</code>, or -1 if no
	 * element with the given name was found.
	 * @param pGridElementName the name of the requested element to check the priority
	 * @return the (absolute) priority of this element in the grid, e.g. to be used as Element Group Number
	 */
	public int getElementPriority(String pGridElementName) {
		// sort by position so that the list index reflects the element order
		Collections.sort(elementsList, priComp);

		// The sort above reorders elementsList in place. Priority is mMinPrio plus the sorted
		// index, so with min 10 the third element gets 12.
		for (int i = 0; i < elementsList.size(); i++) {
			neo.xredsys.content.layout.GridElement o = (neo.xredsys.content.layout.GridElement) elementsList.get(i);
			if (o.getName().equals(pGridElementName)) {
				return getMinPrio() + i;
			}
		}
		return -1;
	}
	

	/**
	 * Orders elements by ascending position. Collections.sort is stable, so equal positions keep
	 * their list order.
	 */
	private class PriorityComparator implements Comparator, java.io.Serializable {
		public int compare(Object o1, Object o2) {
			return new Integer(String.valueOf(((neo.xredsys.content.layout.GridElement)o1).getPosition()))
					.compareTo(
					   new Integer(String.valueOf(((neo.xredsys.content.layout.GridElement)o2).getPosition())));
		}
	}            
}
