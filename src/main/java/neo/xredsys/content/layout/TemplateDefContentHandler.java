/*
 * Fills the given TemplateManager with a publication's element layouts, layout groups, grid
 * layouts with their elements and element groups, and per-section grid layout lists while a SAX
 * parser walks a template definition. startElement makes exactly one net push per tag: the created
 * object, a Vector of sections, the marker string desc, or null. endElement pops one entry, so the
 * top of the stack is always the entry of the enclosing tag, and nested tags cast it to the type
 * they expect. Name lookups only find components declared earlier in the document or already held
 * by the manager, so definitions must come before references. startDocument must run first because
 * it creates the stack.
 */
package neo.xredsys.content.layout;

import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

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
 * SAX <code>ContentHandler</code> that reads a template definition and builds the layout
 * objects of a publication in the <code>TemplateManager</code>.
 * <p/>
 * For each tag of interest an action is performed on the current top-of-stack object.
 * Objects are pushed on the stack according to the tag hierarchy, so the hierarchy between
 * the created objects is built up from the nesting of the tags.
 * <p/>
 * E. g. a grid layout is looked up or created from its name and element count attributes and
 * pushed on the stack; a nested element tag then adds the grid element with the corresponding
 * name to that grid layout.
 */
public class TemplateDefContentHandler implements ContentHandler {
  private Locator locator;
  private Stack stack;

  private int pubID;
  private TemplateManager tempMgr;

  public TemplateDefContentHandler(int publicationID, TemplateManager templateManager) {
    pubID = publicationID;
    tempMgr = templateManager;
  }

  /**
   * Accumulates all character data and is cleared only when a desc tag opens, so a description
   * holds every text chunk up to its closing tag.
   */
  private StringBuffer mPcData = new StringBuffer();

  private static final Category XMLLOGGER = Category.getInstance(TemplateDefContentHandler.class.getName());

  /** Receive an object for locating the origin of SAX document events. */
  @Override
  public void setDocumentLocator(Locator locator) {
    this.locator = locator;
  }

  /** Receive notification of the beginning of a document. */
  @Override
  public void startDocument() throws SAXException {
    // Creating the stack here gives each parse an empty stack, even when the handler instance is
    // used for another document.
    stack = new Stack();
  }

  /** Receive notification of the end of a document. */
  @Override
  public void endDocument() throws SAXException {
  }

  /** Receive notification of a processing instruction. */
  @Override
  public void processingInstruction(String target, String data)
      throws SAXException {
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) {
  }

  @Override
  public void endPrefixMapping(String prefix) {
  }

  /** Receive notification of the start of an element. */
  @Override
  public void startElement(
      String namespaceURI,
      String localName,
      String rawName,
      Attributes atts)
      throws SAXException {

    // get layoutcomponent with name from TemplateManager, if there is one
    // get group from TemplateManager, if there is one
    // put on stack

    if (localName.equals("elementLayout")) {
      // An element layout already registered under this name is reused, so a repeated definition
      // updates its label instead of creating a duplicate.
      ElementLayout el = tempMgr.getElementLayout(pubID, atts.getValue("name"));
      if (el == null) {
        el = new ElementLayout(pubID, atts.getValue("name"));
        tempMgr.addElementLayout(pubID, el.getName(), el);
      }
      el.setLabel(atts.getValue("label"));
      stack.push(el);
    } else if (localName.equals("icon")) {
      ((AbstractLayoutComponent) stack.peek()).setIcon(atts.getValue("name"));
      // Null entries keep the stack balanced for tags that have no object of their own; endElement
      // pops them and does nothing else.
      stack.push(null);
    } else if (localName.equals("desc")) {
      // Resets the text buffer so that only this description's text is collected; the marker
      // string tells endElement to store that text on the component below it.
      mPcData.setLength(0);
      stack.push("desc");
    } else if (localName.equals("layoutGroup")) {
      LayoutGroup lg =
          new LayoutGroup(
              pubID,
              atts.getValue("name"),
              atts.getValue("type"));
      // Every layoutGroup tag creates a new group and registers it under its name.
      tempMgr.addLayoutGroup(pubID, lg.getName(), lg);
      stack.push(lg);
    } else if (localName.equals("layout")) {
      AbstractLayoutComponent layout;
      // The enclosing group's type picks the registry: "element" groups look up element layouts
      // and any other type looks up grid layouts; a name not yet defined gives null.
      if (((LayoutGroup) stack.peek()).getType().equals("element")) {
        layout = tempMgr.getElementLayout(pubID, atts.getValue("name"));
      } else {
        layout = tempMgr.getGridLayout(pubID, atts.getValue("name"));
      }
      ((LayoutGroup) stack.peek())
          .getLayoutsHash()
          .put(
              atts.getValue("name"),
              layout);
      stack.push(null);
    } else if (localName.equals("gridLayout")) {
      GridLayout gl = tempMgr.getGridLayout(pubID, atts.getValue("name"));
      if (gl == null) {
        gl =
            new GridLayout(
                pubID,
                atts.getValue("name"),
                Integer.parseInt(atts.getValue("elementCount")));
        tempMgr.addGridLayout(pubID, gl.getName(), gl);
      } else {
        // A grid layout defined again keeps its elements and groups but takes the new element
        // count; the elementCount attribute is required, because Integer.parseInt throws on a
        // missing value.
        gl.setElementCount(Integer.parseInt(atts.getValue("elementCount")));
      }
      gl.setLabel(atts.getValue("label"));
      
      String placementMode = atts.getValue("placementMode");
      // Only the exact value "dynamic" selects dynamic placement; a missing value or one in
      // different case gives fixed.
      if ("dynamic".equals(placementMode)) {
        gl.setPlacementMode(GridLayout.PLACEMENT_MODE_DYNAMIC);
      } else {
        gl.setPlacementMode(GridLayout.PLACEMENT_MODE_FIXED);
      }

      String interval = atts.getValue("interval");
      // Spec mode stores -1 as the interval size because group priorities then come from the
      // elementGroup attributes.
      if ("spec".equalsIgnoreCase(interval)) {
        gl.setInterval(GridLayout.INTERVAL_SPEC);
        gl.setIntervalSize(-1);
      } else if ("auto".equalsIgnoreCase(interval)) {
        gl.setInterval(GridLayout.INTERVAL_AUTO);
        gl.setIntervalSize(getOptionalIntAttribute(
            atts,
            "intervalSize",
            50));
      } else {
        // default to automatic mode with an interval size of 50
        gl.setInterval(GridLayout.INTERVAL_AUTO);
        gl.setIntervalSize(50);
      }
      
      stack.push(gl);
    } else if (localName.equals("gridElement")) {
      // Each grid element is kept both in list order and by name; nested element tags inside
      // element groups use the name map.
      GridElement ge = new GridElement(pubID, atts.getValue("name"));
      ((GridLayout) stack.peek()).getGridElementsList().add(ge);
      ((GridLayout) stack.peek())
          .getGridElementsHash()
          .put(
              atts.getValue("name"),
              ge);
      stack.push(ge);
    } else if (localName.equals("defaultTemplate")) {
      ((GridElement) stack.peek()).setDefaultTemplate(atts.getValue("name"));
      stack.push(null);
    } else if (localName.equals("allowedGroup")) {
      ((GridElement) stack.peek()).setAllowedTemplateGroup(atts.getValue("name"));
      stack.push(null);
    } else if (localName.equals("elementGroup")) {
      GridElementGroup geg =
          new GridElementGroup(
              pubID,
              atts.getValue("name"));
      GridLayout gl = (GridLayout) stack.peek();
      
      // In auto mode the priority ranges are consecutive blocks of intervalSize, numbered after
      // the groups already listed: with size 50, a third group (two already listed) gets 101 to
      // 150. A redefined grid layout keeps its old groups, so the numbering continues after them.
      if (gl.getInterval() == GridLayout.INTERVAL_AUTO) {
        int numberOfGroups = gl.getElementGroupsList().size();
        // starts from 1
        geg.setMinPrio(numberOfGroups * gl.getIntervalSize() + 1);
        geg.setMaxPrio(geg.getMinPrio() + gl.getIntervalSize() - 1);
      } else {
        geg.setMinPrio(getOptionalIntAttribute(
            atts,
            "minPrio",
            -1));
        geg.setMaxPrio(getOptionalIntAttribute(
            atts,
            "maxPrio",
            -1));
        // A missing bound is logged, but the group is still added with -1.
        if (geg.getMinPrio() == -1 || geg.getMaxPrio() == -1) {
          XMLLOGGER.log(Priority.ERROR, "maxPrio or minPrio was not correctly set");
        }
      }
      
      gl.getElementGroupsList().add(geg);
      stack.push(geg);
    } else if (localName.equals("element")) {
      // The group is popped briefly to reach the grid layout beneath it, then pushed back with a
      // null for this tag, so element must sit directly in an elementGroup inside a gridLayout; an
      // element name not declared earlier adds null.
      GridElementGroup geg = (GridElementGroup) stack.pop();
      Object element = ((GridLayout) stack.peek()).getGridElementsHash().get(atts.getValue("name"));
      geg.getElementsList().add(element);
      stack.push(geg);
      stack.push(null);
    } else if (localName.equals("gridLayoutUsage")) {
    	// The vector collects the Section objects named by nested section tags; sibling use and
    	// dontUse tags then apply to every section gathered up to that point.
    	stack.push(new Vector());
    } else if (localName.equals("section")) {
			int sectionID = 0;
			Section section = null;
			// An id attribute takes precedence over name; a non-numeric id is swallowed and leaves
			// 0, which is also the value when neither attribute is given.
			if (atts.getValue("id") != null && atts.getValue("id").length() > 0) {
				try {
					sectionID = Integer.parseInt(atts.getValue("id"));
				}
				catch (Exception e) {
				}
			}
			else if (atts.getValue("name") != null && atts.getValue("name").length() > 0) {
				sectionID = SectionUniqueMap.getInstance().getSectionID(pubID, atts.getValue("name"), false);
			}
      // A lookup failure is treated like an unknown section: the tag is skipped without logging.
      try{
        section = SectionManager.getSectionManager().getSection(sectionID);
      }catch (Exception e) {
        section = null;
      }
      if(section !=null)
			{
        // subsections="true" hands the usage vector to the section's addAllSections instead of
        // adding the section alone; a failure there is logged as a warning and parsing continues.
        if("true".equals(atts.getValue("subsections"))){
          try{
            section.addAllSections((Vector)stack.peek());
          } catch (Exception e) {
            XMLLOGGER.warn("Unable to collect the subsections of section " + sectionID, e);
          }
        }
        else
        {
            ((Vector)stack.peek()).addElement(section);
        }
			}
    	stack.push(null);
    } else if (localName.equalsIgnoreCase("use")) {
    	// The layout attribute wins over layoutGroup; a single named layout that is not registered
    	// is ignored, and the group name eceAllTemplates selects every grid layout of the
    	// publication.
    	AbstractLayoutComponent[] layouts = new GridLayout[1];
    	if (atts.getValue("layout")!=null) {
    		if (tempMgr.getGridLayout(pubID, atts.getValue("layout")) != null) {
    			layouts[0] = tempMgr.getGridLayout(pubID, atts.getValue("layout"));
    			use(layouts, (Vector)stack.peek());
    		}
    	} else if (atts.getValue("layoutGroup")!=null) {
    	    if(atts.getValue("layoutGroup").equals("eceAllTemplates")){
            layouts = tempMgr.getGridLayouts(pubID);
            use(layouts, (Vector)stack.peek());
          }
          else{
            LayoutGroup group = tempMgr.getLayoutGroup(pubID, atts.getValue("layoutGroup"));
            layouts = group.getLayouts();
            use(layouts, (Vector)stack.peek());
          }
    	}
    	stack.push(null);
    } else if (localName.equalsIgnoreCase("dontUse")) {
    	// Follows the same attribute rules as use, but removes the chosen layouts from each
    	// section's list.
    	AbstractLayoutComponent[] layouts = new GridLayout[1];
    	if (atts.getValue("layout")!=null) {
    		if (tempMgr.getGridLayout(pubID, atts.getValue("layout")) != null) {
    			layouts[0] = tempMgr.getGridLayout(pubID, atts.getValue("layout"));
    			dontUse(layouts, (Vector)stack.peek());
    		}
    	} else if (atts.getValue("layoutGroup")!=null) {
    	    if(atts.getValue("layoutGroup").equals("eceAllTemplates")){
            layouts = tempMgr.getGridLayouts(pubID);
            dontUse(layouts, (Vector)stack.peek());
          }
          else{
            LayoutGroup group = tempMgr.getLayoutGroup(pubID, atts.getValue("layoutGroup"));
            layouts = group.getLayouts();
            dontUse(layouts, (Vector)stack.peek());
          }
      }
    	stack.push(null);
    } else {
      stack.push(null);
    }
 	}

 	/** Receive notification of the end of an element. */
  @Override
  public void endElement(
      String namespaceURI,
      String localName,
      String rawName)
      throws SAXException {
    // Pops exactly one entry per closing tag, matching the single net push in startElement; only
    // the desc marker causes any further work.
    Object o = stack.pop();
    if (o instanceof String) {
      if (((String) o).equals("desc")) {
        ((AbstractLayoutComponent) stack.peek()).setDescription(mPcData.toString());
      }
    }
  }

 	/** Process string information from the document. */
  @Override
  public void characters(char[] ch, int start, int end) throws SAXException {
    // Despite its name, the third argument is the SAX length, so this copies exactly the chunk
    // reported.
    String s = new String(ch, start, end);
    mPcData.append(s);
  }

  /** Process whitespace from the document. */
  @Override
  public void ignorableWhitespace(char[] ch, int start, int end)
      throws SAXException {
    String s = new String(ch, start, end);
  }

  /** Process ignorable entity from the document. */
  @Override
  public void skippedEntity(String name) throws SAXException {
  }

  /**
   * Add the input set of grid layouts to <code>Vector</code> of the available 
   * gridlayouts for the passed-in sections. 
   */
  private void use(AbstractLayoutComponent[] pLayouts, Vector pSections) {
    // A section's list is created on first touch as a copy of every grid layout of the
    // publication, so use on a fresh section adds nothing new and only matters after a dontUse;
    // with A, B and C, dontUse B and C gives [A], then use B gives [A, B].
    for (int i = 0; i < pSections.size(); i++) {
      Vector templates = (Vector) tempMgr.mGridLayoutsBySection.get(((Section) pSections.elementAt(i)).getSectionID());
    	if (templates == null) {
    		templates = new Vector(((HashMap) tempMgr.mGridLayouts.get(Integer.valueOf(pubID))).values());
				tempMgr.mGridLayoutsBySection.put(((Section) pSections.elementAt(i)).getSectionID(), templates);
    	}
      for (int j = 0; j < pLayouts.length; j++) {
        // The contains check prevents duplicate entries when several use tags name the same
        // layout.
        if (!templates.contains(pLayouts[j])) {
        	templates.addElement(pLayouts[j]);
        }
      }
    }
  }

  /** Remove the input set of grid layouts from the <code>Vector</code> of the available gridlayouts for the passed-in sections. */
  private void dontUse(AbstractLayoutComponent[] pLayouts, Vector pSections) {
    for (int i = 0; i < pSections.size(); i++) {
      Vector templates = (Vector) tempMgr.mGridLayoutsBySection.get(((Section) pSections.elementAt(i)).getSectionID());
      if (templates == null) {
        // Copying into a new Vector keeps removals from touching the publication's own grid layout
        // map.
        templates = new Vector(((HashMap) tempMgr.mGridLayouts.get(Integer.valueOf(pubID))).values());
	    	tempMgr.mGridLayoutsBySection.put(((Section) pSections.elementAt(i)).getSectionID(), templates);
      }
      for (int j = 0; j < pLayouts.length; j++) {
        if (templates.contains(pLayouts[j])) {
          templates.removeElement(pLayouts[j]);
        }
      }
    }
  }


  /**
   * Returns the default only when the attribute is absent; an empty or non-numeric value makes
   * Integer.parseInt throw NumberFormatException.
   */
  private int getOptionalIntAttribute(
      Attributes pAttrs,
      String pName,
      int pDefault) {
    int result;
    
    String s = pAttrs.getValue(pName);
    if (s == null) {
      return pDefault;
    }
    
    result = Integer.parseInt(s);
    return result;
  }
}
