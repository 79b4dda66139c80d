package neo.xredsys.content.layout;

import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import neo.xredsys.Publication;
import neo.xredsys.Section;
import neo.xredsys.content.SectionManager;
import neo.xredsys.content.SectionUniqueMap;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * This class implements the <code>ContentHandler</code>. It is used by the SAX
 * parser to build up the template file.
 */
public class VersionOneContentHandler implements ContentHandler {

	private Locator locator;

	// the stack is used to store nested elements in the xml file
	// when a endElement is reached an item is removed from the stack
	private Stack stack;

	// this keeps track of the pubID of the current pub
	private int pubID;

	// stores the current pub
	private Publication pub;
	private TemplateManager tempMgr;

	private String mPcData = "";

	private static final Category XMLLOGGER = Category.getInstance(VersionOneContentHandler.class);

	/**
	 * The publication ID is read once here and used as the key for every lookup in the template
	 * manager.
	 */
	public VersionOneContentHandler(Publication pPub, TemplateManager templateManager) {
		pub = pPub;
		pubID = pub.getPublicationID();
		tempMgr = templateManager;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument() throws SAXException {
		// A fresh stack is created for each document. The stored layouts are loaded before any
		// element is handled, because the get* lookups in startElement read them.
		stack = new Stack();
		tempMgr.retrieveLayoutsFromDB(pub);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	public void endDocument() throws SAXException
	{
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
	 */
	public void processingInstruction(String target, String data) throws SAXException {}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
	 */
	public void startPrefixMapping(String prefix, String uri) {
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
	 */
	public void endPrefixMapping(String prefix) {
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startElement(
	 * 		java.lang.String, 
	 * 		java.lang.String, 
	 * 		java.lang.String, 
	 * 		org.xml.sax.Attributes)
	 */
	public void startElement(String namespaceURI, String localName, String rawName, Attributes atts) throws SAXException {
		if (localName.equals("elementLayout")){
			// A name the manager does not know still gets a new ElementLayout, which is registered
			// and pushed like a known one.
			ElementLayout el = tempMgr.getElementLayout(pubID,atts.getValue("name"));
			if (el == null){
				el = new ElementLayout(pubID, atts.getValue("name"));
				XMLLOGGER.warn("Element layout ignored templatemanager did not have it...: '"+atts.getValue("name")+"'");
			}
			el.setDeclared(true);
			el.setLabel(atts.getValue("label"));
			tempMgr.addElementLayout(pubID, el.getName(), el);
			stack.push(el);
		} else if (localName.equals("icon")) {
			// pick the current layout element
			((AbstractLayoutComponent) stack.peek()).setIcon(atts.getValue("name"));
			// only a placeholder goes onto the stack
			stack.push(null);
		} else if (localName.equals("desc")) {
				mPcData = "";
				stack.push("desc");
		} else if (localName.equals("layoutGroup")) {
			LayoutGroup lg = new LayoutGroup(pubID, atts.getValue("name"), atts.getValue("type"));
			if (XMLLOGGER.isInfoEnabled()) {
				XMLLOGGER.info("New layout group: '" + atts.getValue("name") + "'");
			}
			tempMgr.addLayoutGroup(pubID, lg.getName(), lg);
			stack.push(lg);
		} else if (localName.equals("layout")) {
			AbstractLayoutComponent layout;
			// The enclosing group's type picks which registry is searched. Only "element" means
			// element layouts; any other type means grid layouts.
			if(((LayoutGroup) stack.peek()).getType().equals("element")) {
				layout = tempMgr.getElementLayout(pubID, atts.getValue("name"));
				if (layout == null) {
					XMLLOGGER.warn("layout specified but no element layout of that name was found!!!: '" + atts.getValue("name") + "'");
				}
			} else {
				layout = tempMgr.getGridLayout(pubID, atts.getValue("name"));
				if (layout == null) {
					XMLLOGGER.warn("layout specified but no grid layout of that name was found!!!: '" + atts.getValue("name") + "'");
				}
			}
			((LayoutGroup) stack.peek()).getLayoutsHash().put(atts.getValue("name"), layout);
			// A name that was not found is still stored in the group's hash, with a null value.
			stack.push(null);
		} else if (localName.equals("gridLayout")) {
			// A gridLayout that already exists is reused, and only its element count and other
			// settings are overwritten. elementCount is required, because a missing or non-numeric
			// value makes parseInt throw.
			GridLayout gl = tempMgr.getGridLayout(pubID, atts.getValue("name"));
			if (gl == null) {
				gl = new GridLayout(pubID, atts.getValue("name"), Integer.parseInt(atts.getValue("elementCount")));
			} else {
				gl.setElementCount(Integer.parseInt(atts.getValue("elementCount")));
			}
			gl.setLabel(atts.getValue("label"));
			String placementMode = atts.getValue("placementMode");
			if ("dynamic".equals(placementMode)) {
				gl.setPlacementMode(GridLayout.PLACEMENT_MODE_DYNAMIC);
			} else {
				gl.setPlacementMode(GridLayout.PLACEMENT_MODE_FIXED);
			}
			String interval = atts.getValue("interval");
			if ("spec".equalsIgnoreCase(interval)) {
				gl.setInterval(GridLayout.INTERVAL_SPEC);
				// With "spec" the interval size is -1, and each elementGroup must supply its own
				// minPrio and maxPrio.
				gl.setIntervalSize(-1);
			} else if ("auto".equalsIgnoreCase(interval)) {
				gl.setInterval(GridLayout.INTERVAL_AUTO);
				gl.setIntervalSize(getOptionalIntAttribute(atts, "intervalSize", 50));
			} else {
				// Incorrect or missing parameter
				gl.setInterval(GridLayout.INTERVAL_AUTO);
				// An unknown or missing interval falls back to automatic mode with size 50.
				gl.setIntervalSize(50);
			}
			gl.setDeclared(true);
			tempMgr.addGridLayout(pubID, gl.getName(), gl);
			stack.push(gl);
			// the gridElement represents a position in the grid layout
		} else if (localName.equals("gridElement")) {
			GridElement ge = new GridElement(pubID, atts.getValue("name"));
			// the gridElement may have a label
			ge.setLabel(atts.getValue("label"));
			// pick the current gridLayout
			GridLayout gl = (GridLayout) stack.peek();
			// add the GridElement to the GridLayout
			gl.getGridElementsList().add(ge);
			// in addition to the gridElement a place in the hash has to be found
			// for it
			gl.getGridElementsHash().put(atts.getValue("name"), ge);
			stack.push(ge);
		} else if (localName.equals("defaultTemplate")) {
			// pick the current GridElement from the stack
			((GridElement) stack.peek()).setDefaultTemplate(atts.getValue("name"));
			stack.push(null);
		} else if(localName.equals("allowedGroup")) {
			((GridElement) stack.peek()).setAllowedTemplateGroup(atts.getValue("name"));
			stack.push(null);
		} else if (localName.equals("elementGroup")) {
			GridElementGroup geg = new GridElementGroup(pubID, atts.getValue("name"));
			geg.setLabel(atts.getValue("label"));
			geg.setFlow(atts.getValue("flow"));
			// pick the current gridLayout
			GridLayout gl = (GridLayout) stack.peek();
			if(gl.getInterval() == GridLayout.INTERVAL_AUTO) {
				int numberOfGroups = gl.getElementGroupsList().size();
				// Automatic intervals give each group the next block of priorities in declaration
				// order. With intervalSize 50 and two groups already added, the third gets minPrio
				// 2*50+1 = 101 and maxPrio 101+50-1 = 150.
				geg.setMinPrio(numberOfGroups*gl.getIntervalSize()+1);
				geg.setMaxPrio(geg.getMinPrio() + gl.getIntervalSize() -1);
			} else {
				// With INTERVAL_SPEC the priorities must come from the tag. A missing one stays -1
				// and is only logged, not rejected.
				geg.setMinPrio(getOptionalIntAttribute(atts, "minPrio", -1));
				geg.setMaxPrio(getOptionalIntAttribute(atts, "maxPrio", -1));
				if(geg.getMinPrio() == -1 || geg.getMaxPrio() == -1) {
					XMLLOGGER.log(Priority.ERROR, "maxPrio or minPrio was not correctly set");
				}
			}
			// add the GridElementGroup to the GridLayout
			gl.getElementGroupsList().add(geg);
			stack.push(geg);
		} else if (localName.equals("element")) {
			// the element is an item that belongs to an elementGroup
			GridElementGroup geg = (GridElementGroup) stack.pop();
			// the element has to be fetched from the gridLayouts hash
			Object element = ((GridLayout) stack.peek()).getGridElementsHash().get(atts.getValue("name"));
			// add an element to the GridElementGroup
			geg.getElementsList().add(element);
			stack.push(geg);
			// only a placeholder goes onto the stack since it will be popped
			// immediately
			stack.push(null);
		} else if (localName.equals("gridLayoutUsage")) {
			// Collects the sections that the following use and dontUse tags in this usage apply
			// to.
			stack.push(new Vector());
		} else if (localName.equals("section")) {
			// The id takes precedence over the name. An id that does not parse leaves sectionID at
			// 0.
			int sectionID = 0;
			Section section = null;
			// get the id
			if ((atts.getValue("id")!= null) && (atts.getValue("id").length() > 0)) {
				try {
					sectionID = Integer.parseInt(atts.getValue("id"));
				} catch (Exception ex) {
				}
			} else if ((atts.getValue("name")!= null) && (atts.getValue("name").length() > 0)) {
				sectionID = SectionUniqueMap.getInstance().getSectionID(pubID, atts.getValue("name"), false);
			}
			// look up the section
			try {
				section = SectionManager.getSectionManager().getSection(sectionID);
			} catch (Exception ex) {
				section = null;
			}
			// A section that cannot be resolved adds nothing to the usage Vector.
			if (section != null) {
				if ("true".equals(atts.getValue("subsections"))) {
					try {
						section.addAllSections((Vector) stack.peek());
					} catch (Exception ex) {
						XMLLOGGER.warn("Unable to collect the subsections of section " + sectionID, ex);
					}
				} else {
					((Vector) stack.peek()).addElement(section);
				}
			}
			// only a placeholder goes onto the stack
			stack.push(null);
		} else if (localName.equalsIgnoreCase("use")) {
			// A named layout is applied only if the manager knows it. An unknown name is silently
			// skipped.
			AbstractLayoutComponent[] layouts = new GridLayout[1];
			if (atts.getValue("layout")!= null) {
				if (tempMgr.getGridLayout(pubID, atts.getValue("layout")) != null) {
					layouts[0]= tempMgr.getGridLayout(pubID, atts.getValue("layout"));
					use(layouts,(Vector)stack.peek());
				}
			} else if (atts.getValue("layoutGroup")!= null) {
				// This group name stands for every grid layout of the publication rather than a
				// declared LayoutGroup.
				if(atts.getValue("layoutGroup").equals("eceAllTemplates")) {
					layouts = tempMgr.getGridLayouts(pubID);
					use(layouts,(Vector)stack.peek());
				} else {
					LayoutGroup group = tempMgr.getLayoutGroup(pubID,atts.getValue("layoutGroup"));
					layouts = group.getLayouts();
					use(layouts,(Vector)stack.peek());
				}
			}
			stack.push(null);
		} else if (localName.equalsIgnoreCase("dontUse")) {
			AbstractLayoutComponent[] layouts = new GridLayout[1];
			if (atts.getValue("layout")!= null) {
				if (tempMgr.getGridLayout(pubID, atts.getValue("layout")) != null) {
					layouts[0]= tempMgr.getGridLayout(pubID, atts.getValue("layout"));
					dontUse(layouts,(Vector)stack.peek());
				}
			} else if (atts.getValue("layoutGroup")!= null) {
				if(atts.getValue("layoutGroup").equals("eceAllTemplates")) {
					layouts = tempMgr.getGridLayouts(pubID);
					dontUse(layouts,(Vector)stack.peek());
				} else {
					LayoutGroup group = tempMgr.getLayoutGroup(pubID,atts.getValue("layoutGroup"));
					layouts = group.getLayouts();
					dontUse(layouts,(Vector)stack.peek());
				}
			}
			stack.push(null);
		} else if (localName.equalsIgnoreCase("templateDef")) {
			if (XMLLOGGER.isDebugEnabled()) {
				XMLLOGGER.debug("Handeling the root element");
			}
			stack.push(null);
		} else if(localName.equalsIgnoreCase("decorator")){
			DecoratorImpl decorator = null;
			// The decorator should be added to the layout component on the stack
			if(stack.peek() instanceof AbstractLayoutComponent) {
				decorator = new DecoratorImpl();
				decorator.setName(atts.getValue("name"));
				decorator.setClassName(atts.getValue("class"));
				((AbstractLayoutComponent) stack.peek()).addDecorator(decorator);
				if(XMLLOGGER.isInfoEnabled()) {
					XMLLOGGER.info("Adding decorator " + decorator + " to " + stack.peek());
				}
			} else {
				XMLLOGGER.warn("Unable to add decorator " + decorator + " to " + stack.peek());
			}		
			// The decorator is pushed even when null so that the matching pop stays balanced.
			stack.push(decorator);
		} else if(localName.equalsIgnoreCase("parameter")){
			// Parameters attach only when the enclosing element produced a decorator.
			if (stack.peek() instanceof DecoratorImpl) {
				((DecoratorImpl)stack.peek()).setParameter(atts.getValue("name"), atts.getValue("value"));
			} else {
				XMLLOGGER.info("Unable to parse parameter '" + atts.getValue("name") + "' = '" + atts.getValue("value") + "' in " + stack.peek());
			}
			stack.push(null);
		} else if (localName.equalsIgnoreCase("articleLayout")) {
			stack.push(null);
		} else if (localName.equalsIgnoreCase("sectionLayout")) {
			stack.push(null);
		} else {
			XMLLOGGER.warn("layouts.xml contains an invalid tag: " + localName + ".  Ignoring the tag...");
			stack.push(null);
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endElement(
	 * java.lang.String, 
	 * java.lang.String, 
	 * java.lang.String)
	 */
	public void endElement(String namespaceURI, String localName, String rawName) throws SAXException {
		// Check for broken flow
		if (localName.equalsIgnoreCase("gridLayout")){
			// The flow check runs before the pop because it needs the GridLayout still on top of
			// the stack.
			GridLayout gl = (GridLayout)stack.peek();
			for (int i=0;i<gl.getElementGroups().length;i++){
				if (gl.getElementGroups()[i].isFlowing()){
					String next = gl.getElementGroups()[i].getFlow();
					if(!next.equals("outbox")) {
						// if the next groups flow has been broken or is not a flow
						if(gl.getElementGroup(next) == null || !gl.getElementGroup(next).isFlowing()) {
							// restore the outbox flow
							gl.getElementGroups()[i].setFlow("outbox");
							XMLLOGGER.warn("The flow was broken by elementgroup: '"+gl.getElementGroups()[i].getName()+"'");
						}
					}
				}
			}
		}
		// Every startElement branch pushes exactly one item, either an object or a null
		// placeholder. So this single pop keeps the stack in step with the XML nesting. A new tag
		// must push something too.
		Object o = stack.pop();
		// The "desc" marker is popped first so that peek then reaches the layout component that
		// encloses the description.
		if(o instanceof String && ((String)o).equals("desc")){
			((AbstractLayoutComponent) stack.peek()).setDescription(mPcData);
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int end) throws SAXException {
		// Collects the text since the latest desc element opened and is read when a desc element
		// closes.
		mPcData = mPcData + new String(ch, start, end);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
	 */
	public void ignorableWhitespace(char[] ch, int start, int end) throws SAXException {
		new String(ch, start, end);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
	 */
	public void skippedEntity(String name) throws SAXException {}

	/**
	 * This method adds the <code>GridLayout</code> array to the
	 * <code>gridLayoutsBySection</code> hash. The resulting hash is a enumeration
	 * of GridLayouts accessible from the section ID. This is quite a complex
	 * operation because the usage tags are the heart of it all. They do not
	 * explicitly access the different layouts within a section but determine
	 * wether the affected section should be reachable via a specific layout or
	 * not.
	 * @param pLayouts
	 *                   the grid layouts to add
	 * @param pSections
	 *                   the sections that should have these layouts
	 */
	private void use(AbstractLayoutComponent[] pLayouts, Vector pSections) {

		Vector templates;
		// iterate through all sections
		for (int i = 0; i < pSections.size(); i++) {
			// get the Vector that holds all GridLayouts for the current section
			templates = (Vector) tempMgr.mGridLayoutsBySection.get(((Section) pSections.elementAt(i)).getSectionID());
			// if no vector could be found
			if (templates == null) {
				// make a new Vector and fill it initially with all layouts
				templates = new Vector(((HashMap) tempMgr.mGridLayouts.get(Integer.valueOf(pubID))).values());
				// store the Vector with the key corresponding to the current
				// section
				tempMgr.mGridLayoutsBySection.put(((Section) pSections.elementAt(i)).getSectionID(), templates);
			}
			// Layouts already present are skipped, so the per-section Vector never holds
			// duplicates.
			for(int j=0; j<pLayouts.length; j++) {
				// store the layout if it is not already added
				if (!templates.contains(pLayouts[j])) {
					templates.addElement(pLayouts[j]);
				}
			}
		}
	}

	/**
	 * Removes each given layout from every listed section's set of reachable grid layouts,
	 * creating that set first if the section has none.
	 */
	private void dontUse(AbstractLayoutComponent[] pLayouts, Vector pSections) {

		Vector templates;
		// iterate through all sections
		for (int i = 0; i < pSections.size(); i++) {
			// get the Vector that holds all GridLayouts for the current section
			templates = (Vector) tempMgr.mGridLayoutsBySection.get(((Section) pSections.elementAt(i)).getSectionID());
			// if no vector could be found
			if (templates == null) {
				// make a new Vector and fill it initially with all layouts
				templates = new Vector(((HashMap) tempMgr.mGridLayouts.get(Integer.valueOf(pubID))).values());
				// store the Vector with the key corresponding to the current
				// section
				tempMgr.mGridLayoutsBySection.put(((Section) pSections.elementAt(i)).getSectionID(), templates);
			}
			// Removing a layout the section does not hold has no effect.
			for(int j=0; j<pLayouts.length; j++) {
				if (templates.contains(pLayouts[j])) {
					templates.removeElement(pLayouts[j]);
				}
			}
		}
	}
	
	/**
	 * Retrieve an int from an attribute value, or (if the attribute is
	 * not present) the supplied default value.
	 * 
	 * @param pAttrs SAX attributes
	 * @param pName name of attribute to retrieve
	 * @param pDefault default value (if attribute is not present)
	 * @return int value of attribute
	 * @throws NumberFormatException if the value is present, but not a valid int
	 */
	private int getOptionalIntAttribute(Attributes pAttrs, String pName, int pDefault) {
		// Only an absent attribute yields the default. A present but non-numeric value throws
		// NumberFormatException.
		int result;
		String s = pAttrs.getValue(pName);
		if (s == null) {
			result = pDefault;
		} else {
			result = Integer.parseInt(s);
		}
		return result;
	}
}
