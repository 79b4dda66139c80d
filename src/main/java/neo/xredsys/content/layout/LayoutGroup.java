package neo.xredsys.content.layout;

import java.util.HashMap;

/**
 * 
 * <p>
 * Contains pointers to set of 'animals of one class', e.g elements, sections, grids
 * 
 *
 */

public class LayoutGroup extends neo.xredsys.content.layout.AbstractLayoutComponent implements java.io.Serializable {
	public LayoutGroup() {	}

	public LayoutGroup(int pPublicationID, String pName, String pType) {
		setName(pName);
		setPublicationID(pPublicationID);
		// The type is set only here; there is no setter.
		this.mType = pType;
	}
	
	/**
	 * Keyed by layout name or id. GridElement looks up its default template name here.
	 */
	private HashMap layoutsHash = new HashMap();
	private neo.xredsys.content.layout.AbstractLayoutComponent[] layouts;
	
	private String mType;
	
	
	/**
	 * Get type of this group
	 * 
	 * @return String, type
	 */
	public String getType() {
		return this.mType;
	}
	
	/**
	 * Get list of all layout object this group has
	 * 
	 * @return HashMap, containing all layout objects in this group
	 */
	public HashMap getLayoutsHash() {
		return this.layoutsHash;
	}

	/**
	 * Set list of all layout object this group has
	 * 
	 * @param newLayoutsHash containing all layout objects in this group
	 */
	void setLayoutsHash(HashMap newLayoutsHash) {
		this.layoutsHash = newLayoutsHash;
	}

    
    
	/**
	 * Set all layout objects contained in this group
	 * 
	 * @param newLayouts array of layouts
	 */
	void setLayouts(neo.xredsys.content.layout.AbstractLayoutComponent[] newLayouts) {
		this.layouts = newLayouts;
	}
	
	/**
	 * Get all layout objects contained in this group
	 * 
	 * @return array of layouts in this group
	 */
	public neo.xredsys.content.layout.AbstractLayoutComponent[] getLayouts() {
		// Built once from the hash values, so the order is HashMap iteration order. Later changes
		// to the hash are not reflected unless setLayouts is called.
		if (layouts == null) {
			layouts = (neo.xredsys.content.layout.AbstractLayoutComponent[]) layoutsHash.values().toArray(
				new neo.xredsys.content.layout.AbstractLayoutComponent[layoutsHash.size()]);
		} 
		return layouts;
	}

}
