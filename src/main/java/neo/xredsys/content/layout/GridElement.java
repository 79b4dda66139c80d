package neo.xredsys.content.layout;

/**
 * 
 * <p>
 * Descriptor of the basic information for an element definition in the elements grid for this grid layout.
 * <p>
 * The elements can refer to one special layout, to a layout group or to a layout definiton which allowes further layouts to be used.
 * 
 * 
 */

public class GridElement extends neo.xredsys.content.layout.AbstractLayoutComponent implements java.io.Serializable {
	
	/**
	 * The name or id of the layout 'title' for this element
	 */
	private String mDefaultTemplates;

	/**
	 * The allowed Layouts for this Element
	 */
	private neo.xredsys.content.layout.ElementLayout[] mAllowedTemplates;

	/**
	 * Name of the LayoutGroup searched when no allowed layouts are set. If it names no group, only
	 * the default layout is allowed.
	 */
	private String mAllowedTemplateGroup;
	

	/**
	 * Assigned from 1 upwards by GridLayout.calculateElementPositions. GridElementGroup sorts its
	 * elements by this value.
	 */
	private int mPosition;
	
	
    /**
     * Creates a new <code>GridElement</code> instance without any constructor parameter
	 *
     */
	public GridElement() {
	}
	
	

    /**
     * Creates a new <code>GridElement</code> instance with a name and the publication ID
	 *
	 * @param pPublicationID the publication ID this grid element belongs to
	 * @param pName the name or id of this grid element
     */
	public GridElement(int pPublicationID, String pName) {
		setName(pName);
		setPublicationID(pPublicationID);
	}
	
	
	
	/**
	 * Sets the name or id of the layout 'title' for this element
	 *
	 * @param newDefaultTemplate the name or id of the layout 'title' for this element
	 */
	public void setDefaultTemplate(String newDefaultTemplate) {
		this.mDefaultTemplates = newDefaultTemplate;
	}
	

	/**
	 * Returns the name or id of the layout 'title' for this element
	 *
	 * @return the name or id of the layout 'title' for this element
	 */
	public String getDefaultTemplate() {
		return mDefaultTemplates;
	}
	

	/**
	 * Sets the allowed Layouts for this element
	 *
	 * @param newAllowedTemplates allowed Layouts for this element
	 */
	public void setAllowedTemplates(neo.xredsys.content.layout.ElementLayout[] newAllowedTemplates) {
		this.mAllowedTemplates = newAllowedTemplates;
	}
	

	/**
	 * Returns the allowed Layouts for this element
	 *
	 * For this, a lookup in a LayoutGroup is performed with the Layout group name as searchkey.
	 * If no such group is found, the resulting layout array will contain only the default element layout.
	 *
	 * @return the allowed Layouts for this element
	 */
	public neo.xredsys.content.layout.ElementLayout[] getAllowedTemplates() {


		// Builds the list only when it is null or empty, then caches it. Later changes to the
		// group or the default layout are not picked up unless an empty array is set again.
		if ((mAllowedTemplates == null) || (mAllowedTemplates.length == 0)) {
			
			neo.xredsys.content.layout.TemplateManager templateManager = neo.xredsys.content.layout.TemplateManager.getTemplateManager();
			
			neo.xredsys.content.layout.LayoutGroup lg = templateManager.getLayoutGroup(getPublicationID(), getAllowedTemplateGroup());

			neo.xredsys.content.layout.AbstractLayoutComponent allowedTemplates[];
			
			if(lg != null) {
				
				// if the selected layout group doesn't contain the default template, we need to add
				// the default-template as the first always
				if(lg.getLayoutsHash().get(getDefaultTemplate()) != null) {
					// The default is already in the group, so the group's own order is kept and
					// the default is not moved to the front.
					allowedTemplates = lg.getLayouts();
				} else {
					// Don't forget to add the default template as first!!!
					allowedTemplates = new neo.xredsys.content.layout.AbstractLayoutComponent[lg.getLayouts().length + 1];
					// The array is one longer than the group, with the default first. For example,
					// a group of 3 layouts gives 4 entries.
					allowedTemplates[0] = templateManager.getElementLayout(getPublicationID(), getDefaultTemplate());
					for (int i=0; i<lg.getLayouts().length; i++) {
						// Every layout in the group must be an ElementLayout, or this cast throws
						// ClassCastException.
						allowedTemplates[i+1] = (neo.xredsys.content.layout.ElementLayout) lg.getLayouts()[i];
					}
				}
			} else {
				// No Allowed Template Group found, use default template
				allowedTemplates = new neo.xredsys.content.layout.AbstractLayoutComponent[1];
				allowedTemplates[0] = templateManager.getElementLayout(getPublicationID(), getDefaultTemplate());
			}

			// The group hands out AbstractLayoutComponent[], so the entries are copied into an
			// ElementLayout[]. The same cast rule applies.
			mAllowedTemplates = new neo.xredsys.content.layout.ElementLayout[allowedTemplates.length];

			for (int i=0; i<allowedTemplates.length; i++) {
				mAllowedTemplates[i] = (neo.xredsys.content.layout.ElementLayout) allowedTemplates[i];
			}
			
		}
		
		return mAllowedTemplates;
	}
    
	
	/**
	 * Sets the name of the Layouts Group which contains all allowed Layouts for this Element
	 *
	 * @param newAllowedTemplateGroup the name of the Layouts Group which contains all allowed Layouts for this Element
	 */
	public void setAllowedTemplateGroup(String newAllowedTemplateGroup) {
		this.mAllowedTemplateGroup = newAllowedTemplateGroup;
	}
	

	/**
	 * Returns the name of the Layouts Group which contains all allowed Layouts for this Element
	 *
	 * @return the name of the Layouts Group which contains all allowed Layouts for this Element
	 */
	public String getAllowedTemplateGroup() {
		return mAllowedTemplateGroup;
	}
	

	/**
	 * Sets the internal position of this element in the element grid, or: the 
	 * index of the element in the array of all elements of this grid
	 *
	 * @param pPosition Internal position of this element in the element grid
	 */
	public void setPosition(int pPosition) {
		this.mPosition = pPosition;
	}
	

	/**
	 * Returns the internal position of this element in the element grid, or: the 
	 * index of the element in the array of all elements of this grid
	 *
	 * @return Internal position of this element in the element grid
	 */
	public int getPosition() {
		return mPosition;
	}
	

	/**
	 * Checks if the supplied ID of a layout is an allowed layout / template for this <code>GridElement</code>
	 *
	 * @param pTemplateID the ID of the template to be checked
	 * @return true if the supplied ID might be used to reference this grid element, else false
	 */
	public boolean isAllowedTemplate(int pTemplateID) {
		if(getAllowedTemplates() == null) {
			return false;
		}
		
		// Matches by layout ID, not by name. The first call may build and cache the allowed list
		// as a side effect.
		for (int i=0; i<getAllowedTemplates().length; i++) {
			if(getAllowedTemplates()[i].getLayoutID() == pTemplateID) {
				return true;
			}
		}
		
		return false;
	}
	
}
