/*
 * Keeps per-publication caches of grid, element and section layouts and layout groups, and serves
 * lookups by publication and name, by section, or by layout id. The caches are built from each
 * publication's layout definition resource, or from the database through retrieveLayoutsFromDB.
 * Parsing builds a DOM and replays it through an identity transform into a proxy SAX handler that
 * picks a version one or two handler. The name-keyed m-prefixed maps are then turned into
 * name-sorted arrays per publication, and grid, element and section layouts are indexed by id in
 * mAllTemplates. startService registers a bus terminal and then parses every publication, while
 * reload broadcasts a file-updated payload that the terminal answers by re-parsing that one
 * publication.
 */
package neo.xredsys.content.layout;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import neo.nursery.GlobalBus;
import neo.util.StreamUtil;
import neo.util.bus.ComponentBus;
import neo.util.bus.Payload;
import neo.util.sax.ProxyContentHandler;
import neo.xredsys.Layout;
import neo.xredsys.Publication;
import neo.xredsys.Section;
import neo.xredsys.content.AbstractManager;
import neo.xredsys.content.PublicationManager;
import neo.xredsys.content.SectionManager;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class responsible for handling of template definition files (layouts.xml).
 * This includes parsing of template (layout) definition XMLs and serving of
 * information about templates to requesting classes.
 * 
 */
public class TemplateManager extends AbstractManager {
    /**
     * Bus endpoint created in startService; it turns file-updated payloads for layouts.xml into
     * reloadInternal calls.
     */
    private Terminal terminal;
    /**
     * Set through setComponentBus; it must be set before startService, which calls
     * registerTerminal on it and would otherwise throw NullPointerException.
     */
    private ComponentBus mComponentBus;
    /**
     * Sentinel section id: getGridLayouts(int,int) replaces it with the id of the publication's
     * section named "topicRoot".
     */
    public static final int TOPIC_ROOT = -100;
    protected final Logger mLogger = Logger.getLogger(getClass());
    /**
     * Source of the Layout records that deleteLayout loads to read the file name, name, type and
     * usage flags.
     */
    private LayoutManager mLayoutManager = LayoutManager.getLayoutManager();


    /**
    * Hashmap holding section layout referenced by publication
    */
    private HashMap sectionLayouts = new HashMap();
    /**
     * Publication id to a map of layout name to SectionLayout; setSectionLayouts turns its values
     * into the sorted array kept in sectionLayouts.
     */
    private HashMap mSectionLayouts = new HashMap();

    /**
    * Hashmap holding grid layout referenced by publication
    */
    private HashMap gridLayouts = new HashMap();
    /**
     * Publication id to a map of grid name to GridLayout. addGridLayout merges into it, while
     * retrieveLayoutsFromDB replaces a publication's whole entry.
     */
    HashMap mGridLayouts = new HashMap();

    /**
    * Hashmap holding element layout referenced by publication
    */
    private HashMap elementLayouts = new HashMap();
    /**
     * Publication id to a map of element name to ElementLayout, filled by addElementLayout or
     * replaced per publication by retrieveLayoutsFromDB.
     */
    private HashMap mElementLayouts = new HashMap();

    /**
    * Hashmap holding layout groups referenced by publication
    */
    private HashMap layoutGroups = new HashMap();
    /**
     * Publication id to a map of group name to LayoutGroup, filled only by addLayoutGroup;
     * getLayoutGroup needs an entry for the publication.
     */
    private HashMap mLayoutGroups = new HashMap();


    /**
    * Hashmap holding all types of layouts referenced by id
    */
    private HashMap mAllTemplates = new HashMap();

    /**
    * Hashmap holding grids valid for a particular section
    */
    HashMap mGridLayoutsBySection = new HashMap();

    /**
     * Shared comparator that orders components by getName through the collator col, so the order
     * follows the default locale's collation rather than raw character codes.
     */
    SortByName sortByName = new SortByName(); 

    /**
     * Cached instance; it stays null until getTemplateManager gets a non-null result from the bus
     * lookup.
     */
    static TemplateManager templateManager;

    /**
     * The GlobalBus lookup runs only while the cache is null, so a null result is tried again on
     * the next call.
     */
    public static TemplateManager getTemplateManager() {
        if (templateManager==null) {
            templateManager = (TemplateManager)GlobalBus.lookupSafe("/neo/io/managers/TemplateManager");
        }
        return templateManager;
    }

    /**
     * Casts both arguments, so any element that is not an AbstractLayoutComponent throws
     * ClassCastException during sorting.
     */
    public class SortByName implements Comparator {
        public int compare(Object o1, Object o2){
            AbstractLayoutComponent a1 = (AbstractLayoutComponent)o1;
            AbstractLayoutComponent a2 = (AbstractLayoutComponent)o2;
            return col.compare(a1.getName(),a2.getName());
        }
    }

    /**
     * Sorts in place; sorting objects with Arrays.sort is stable, so components whose names
     * collate as equal keep their relative order.
     */
    public void sortByName(AbstractLayoutComponent[] a) { 
        Arrays.sort(a, sortByName);
    }

    /**
     * Assigned during construction, before any compare call can use it, even though it is declared
     * after sortByName.
     */
    Collator col = Collator.getInstance();

    public void setComponentBus(ComponentBus pComponentBus) {
        mComponentBus = pComponentBus;
    }
    
    /**
     * The terminal is registered before the first parse, so reload payloads can reach this
     * instance once its caches are being built.
     */
    protected void startService() throws Exception {
       super.startService();
       mComponentBus.registerTerminal(terminal = new Terminal());
       initialize();
    }
    
    /**
     * Initializes the <code>TemplateManager</code> by parsing the template
     * definition files of all publications.
     * 
     */
    public void initialize() {
       // Per-publication parse failures are caught and logged inside parseDef and do not stop
       // initialization.
       parseDef();
       if (mLogger.isInfoEnabled()) {
           mLogger.info("Finished initializing the template manager.");
       }
    }


    /**
     * 
     * Sends a broadcast payload to all client machines which makes them
     * reload their respective caches.
     */
    public void reload(Publication pPublication) {
        // Only the filename attribute is sent. Terminal.acceptPayload reloads only when it equals
        // "layouts.xml" and the payload carries a non-zero publication id.
        Properties p = new Properties();
        p.setProperty("filename", "layouts.xml"); 
        if (mLogger.isInfoEnabled()) {
            mLogger.info("Triggering global reload of the layouts.xml file "
                         + "of publication " + pPublication.getPublicationName());
        }
        // Uses ComponentBus.getInstance() rather than mComponentBus; this method changes no cache
        // itself, and the re-parse happens in reloadInternal when the terminal accepts the
        // payload.
        ComponentBus.getInstance()
            .distributePayload(new Payload("com.drasatia.FileUpdated",
                                           pPublication.getPublicationID(),
                                           p));

        
    }



    /**
     * Resolves the id to a Publication and re-parses its definition. A SQLException is logged at
     * info level, and every cache is left as it was.
     */
    protected void reloadInternal(int pPublicationID) {
        Publication publication;
        try {
            publication = getPublicationManager().getPublication(pPublicationID);
        } catch (SQLException ex) {
            mLogger.info("SQLException while attempting to reload layouts.xml: " + ex);
            mLogger.debug("Details: ", ex);
            return;
        }

        if (mLogger.isInfoEnabled()) {
            mLogger.info("Reloading the layouts.xml file of publication "
                         + publication.getPublicationName());
        }

        // Re-parses this one publication; the maps and arrays of other publications are untouched.
        parseDef(publication); 

        if (mLogger.isInfoEnabled()) {
            mLogger.info("Finished reloading the layouts.xml file of publication "
                         + publication.getPublicationName());
        }
    }


      
    /**
     * @return all layout groups defined in layouts.xml
     */ 
    public LayoutGroup[] getLayoutGroups(int pPublicationID) {
        // Null for a publication that was never populated; after rePopulateArrays it is at least
        // an empty array.
        return (LayoutGroup[])layoutGroups.get(pPublicationID);
    }

    /**
     * @return all element layout groups defined in layouts.xml
     */ 
    public LayoutGroup[] getElementLayoutGroups(int pPublicationID) {
        // Element layout groups and layout groups share the same array.
        return getLayoutGroups(pPublicationID);
    }


    /**
     * @return all grid layouts defined in layouts.xml
     */ 
    public GridLayout[] getGridLayouts(int pPublicationID) {
        // Null if rePopulateArrays has not run for the publication; otherwise at least an empty
        // array, because setGridLayouts(int) never stores null.
        GridLayout[] result = (GridLayout[])gridLayouts.get(pPublicationID);

        if (mLogger.isDebugEnabled()) {
            if (result == null) {
                mLogger.debug("Found no grid layouts for publication "
                             + pPublicationID);
            } else {
                mLogger.debug("Found " + result.length + " grid layouts for publication "
                             + pPublicationID);
                
            }
                
        }
        
        return result;

    }

    /**
     * @return all grid layouts defined in layouts.xml and valid in a specified section
     */ 
    public GridLayout[] getGridLayouts(int pPublicationID,int pSectionID) {
        // If the topicRoot lookup throws, the exception is ignored and -100 stays the key; without
        // an entry under -100 the method falls back to all grids of the publication.
        if (pSectionID==TOPIC_ROOT) {
            try {
                Section topicRoot = SectionManager.getSectionManager().getSection(pPublicationID,"topicRoot");
                pSectionID = topicRoot.getSectionID();
            } catch (Exception e) {
                //do nothing
            }

        }

        // Keyed by section id alone, not by publication. A missing entry means there is no
        // section-specific list, and every grid of the publication is returned.
        Vector result = (Vector)mGridLayoutsBySection.get(pSectionID);
        if (result == null) {
             if (mLogger.isDebugEnabled()) {
                mLogger.debug("Found no grid layouts for section "
                             + pSectionID + ", returning all grid layouts for " + "publication "
                             + pPublicationID + ": count=" + getGridLayouts(pPublicationID).length);
            }
            return getGridLayouts(pPublicationID);

        } 
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Returning grid templates for section "
                         + pSectionID + " publication "
                         + pPublicationID + ": count=" + result.size());
        }
        // Returns a new array on each call; the GridLayout objects in it are the cached instances.
        return (GridLayout[])result.toArray(new GridLayout[result.size()]);

    }

    /**
     * Null for a publication never populated; setSectionLayouts stores an empty array instead of
     * null.
     */
    public SectionLayout[] getSectionLayouts(int pPublicationID) {
       return (SectionLayout[])sectionLayouts.get(pPublicationID);

    }


    /**
     * @return all <b>element</b> layouts defined in layouts.xml
     */ 
    public ElementLayout[] getElementLayouts(int pPublicationID) {
        // Null for a publication never populated; setElementLayouts(int) stores an empty array
        // instead of null.
        return (ElementLayout[])elementLayouts.get(pPublicationID);
    }
    
    
    /**
     * @return a particular layout group defined in layouts.xml
     */ 
    public LayoutGroup getLayoutGroup(int pPubID, String pName){
        // Precondition: the publication must already have a name map in mLayoutGroups, or this
        // throws NullPointerException. An unknown name returns null.
        return (LayoutGroup)((HashMap)mLayoutGroups.get(pPubID)).get(pName);       
    }


    /**
     * @return a particular element layout group defined in layouts.xml
     */ 
    public LayoutGroup getElementLayoutGroup(int pPubID, String pName){
        // Same lookup as getLayoutGroup; element groups share the layout group map.
        return getLayoutGroup(pPubID,pName);
    }


     /**
     * @return a particular grid layout defined in layouts.xml
     */ 
    public GridLayout getGridLayout(int pPubID, String pName){            
        // Throws NullPointerException when the publication has no grid map; an unknown name
        // returns null.
        return (GridLayout)((HashMap)mGridLayouts.get(pPubID)).get(pName);       
    }


     /**
     * @return a particular <b>element</b> layout defined in layouts.xml.
     */ 
    public ElementLayout getElementLayout(int pPubID, String pName){
        // Throws NullPointerException when the publication has no element map; an unknown name
        // returns null.
        return (ElementLayout)((HashMap)mElementLayouts.get(pPubID)).get(pName);       
    }

    /**
    * @return a particular layout if exists or null
    */
    public AbstractLayoutComponent getLayout(int pLayoutID) {
        // A missing id is logged as an error and null is returned. The index covers grid, element
        // and section layouts of all publications, but not layout groups.
        if (!mAllTemplates.containsKey(pLayoutID)) {
            mLogger.error("Could not find layout with id: "+pLayoutID); 
        } else {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Found layout with id: "+pLayoutID+" Returning: " + mAllTemplates.get(pLayoutID)); 
            }

        }
        return (AbstractLayoutComponent)mAllTemplates.get(pLayoutID);

    }

    /**
     * Stores the array as given without sorting; the private overload sorts before it calls this.
     */
    public void setElementLayoutGroups(int pPublicationID, LayoutGroup[] pElementLayoutGroups) {
        layoutGroups.put(pPublicationID,pElementLayoutGroups);
    }

    public void setGridLayouts(int pPublicationID, GridLayout[] pGridLayouts) {
        // Boxing to Integer gives the same key that autoboxed get(int) uses, so both overloads
        // write the entry that getGridLayouts reads.
        setGridLayouts(Integer.valueOf(pPublicationID),pGridLayouts);
    }

    public void setGridLayouts(Integer pPublicationID, GridLayout[] pGridLayouts) {
        gridLayouts.put(pPublicationID,pGridLayouts);
    }

    public void setElementLayouts(int pPublicationID, ElementLayout[] pElementLayouts) {
        // Stores the array as given; setElementLayouts(int) sorts it first.
        elementLayouts.put(pPublicationID,pElementLayouts);
    }

    


    /**
     * Removes a layout <b>permanently</b> from a publication, unless it is
     * in use or used in preview.
     *
     * @param pLayoutId the ID of the layout
     * @param pPublicationId the ID of the publication
     */
    public void deleteLayout(int pLayoutId, int pPublicationId) {
        try {
            Layout l = mLayoutManager.getLayout(pLayoutId);
            String fileName = l.getFileName();
            String name = l.getName();
            int type = l.getLayoutType();
            mLogger.debug("Deleting template named: " + name);
            // Keeps the last path segment with its slash: "a/b/x.xml" gives index 3 and "/x.xml".
            // With no slash, index -1 is clamped to 0 and the whole name is kept; the result is
            // only logged.
            int index = fileName.lastIndexOf("/");
            fileName = fileName.substring(Math.max(index, 0));
            mLogger.debug("Filename: "+ fileName);
            Publication publ = PublicationManager.getPublicationManager().getPublication(pPublicationId);
           
            // A layout in use or used in preview is left in place; only the debug log records
            // which case applied, and the caller gets no signal.
            if (l.isUsed() == true) {
                mLogger.debug("Layout in use");
            } 
            else if (l.isUsedInPreview() == true) {
                mLogger.debug("Layout used in preview");
            }
            else {
                if (mLayoutManager.getLayout(name,type, pPublicationId) != null) {
                    System.out.println("Template is now present in database");
                }
                // Removal goes through the Publication object; the caches are not edited here.
                publ.removeLayout(pLayoutId);
                mLogger.debug("Layout  " + pLayoutId + " has been removed from the database.");
            } 

            // Runs whether or not anything was removed and re-parses the definitions of all
            // publications.
            initialize();
           
        } 
        catch (SQLException e) {
            // Only SQLException is caught. When it is thrown while loading the layout or
            // publication, nothing is removed and initialize is skipped.
            mLogger.warn("Unable to delete layout: "+e );
            mLogger.debug("Exception details:", e);
        }
       

    }

    
    /**
    * Repopulates the HashMap mAllTemplates
    *
    */ 
    private void rePopulateAllLayouts(int pPub) {
        // Needs the grid, element and section arrays for pPub to be set, as rePopulateArrays does
        // first, or a null array throws NullPointerException. Entries are put by layout id, so a
        // component with the same id from this or another publication replaces the earlier one;
        // nothing is removed here.
        AbstractLayoutComponent[] layouts = getGridLayouts(pPub);
       
        for (int i = 0; i < layouts.length; i++ ) {
            mLogger.debug(layouts[i]);
            mAllTemplates.put(layouts[i].getLayoutID(),layouts[i]);
        }
        layouts = getElementLayouts(pPub);
        for (int i = 0; i < layouts.length; i++ ) {
            mLogger.debug(layouts[i]);
            mAllTemplates.put(layouts[i].getLayoutID(),layouts[i]);
        }
        layouts = getSectionLayouts(pPub);
        for (int i = 0; i < layouts.length; i++ ) {
            mLogger.debug(layouts[i]);
            mAllTemplates.put(layouts[i].getLayoutID(),layouts[i]);
        }
    }

    /**
     * Builds the sorted group array for the publication from its name map in mLayoutGroups.
     */
    private void setElementLayoutGroups(int pPublicationID) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Fetching element layout groups for publication "
                         + pPublicationID + "...");
        }


        LayoutGroup[] lg;
        if(mLayoutGroups.get(pPublicationID) != null){
            // The values of the name map become an array sorted by collated group name.
            lg = (LayoutGroup[]) 
                ((HashMap) mLayoutGroups.get(pPublicationID)).values().toArray(new LayoutGroup[0]);
                sortByName(lg);
                setElementLayoutGroups(pPublicationID, lg);
        } else {
            if (mLogger.isInfoEnabled()) {
                mLogger.info("No layout groups in mLayoutGroups"
                             + " for publication " + pPublicationID + ".");
            }
            //set empty list so getter doesn't return null
            setElementLayoutGroups(pPublicationID,new LayoutGroup[0]);
        }

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("... finished fetching element layout groups for publication "
                         + pPublicationID );
        }
    }
           

    private void setGridLayouts(int pPublicationID) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Fetching grid layouts for publication "
                         + pPublicationID);
        }
        
        GridLayout[] grids;

        HashMap gridMap = (HashMap)mGridLayouts.get(pPublicationID);
        // A missing or empty map yields an empty array, so getGridLayouts(int) returns a non-null
        // array after this.
        if (gridMap == null || gridMap.size() <= 0) {
             if (mLogger.isInfoEnabled()) {
                mLogger.info("No grid layouts in publication "
                             + pPublicationID + ".");
            }
            grids = new GridLayout[0];
        } else {
            grids = (GridLayout[])gridMap.values().toArray(new GridLayout[0]);
        }

        for (int i = 0; i < grids.length; i++) {
            // Element positions are computed on each grid before it is cached, so readers of the
            // array get grids with their positions worked out.
            grids[i].calculateElementPositions();
        }        

        
        // Sorting happens after the positions are calculated; the order of these two steps does
        // not depend on one another.
        sortByName(grids);
        setGridLayouts(pPublicationID, grids);
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("... finished fetching grid layouts for publication "
                         + pPublicationID);
        }
        
    }
    
    private void setElementLayouts(int pPublicationID) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Fetching element layouts for publication "
                         + pPublicationID);
        }

        //fetch element layouts from parser
        HashMap elementMap = (HashMap)mElementLayouts.get(pPublicationID);
        // A missing map gives an empty array, so getElementLayouts returns a non-null array after
        // this.
        ElementLayout[] el = elementMap == null ? new ElementLayout[0] : (ElementLayout[]) 
            elementMap.values().toArray(new ElementLayout[0]);

        sortByName(el);
        setElementLayouts(pPublicationID, el);
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("... finished fetching element layouts for publication "
                         + pPublicationID );
        }
    }

    private void setSectionLayouts(int pPublicationID) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Fetching section layouts for publication "
                         + pPublicationID);
        }

        //fetch section layouts from parser
        HashMap sectionMap = (HashMap)mSectionLayouts.get(pPublicationID);
        // A missing map gives an empty array, so getSectionLayouts returns a non-null array after
        // this.
        SectionLayout[] sl = sectionMap == null ? new SectionLayout[0] : (SectionLayout[]) 
            sectionMap.values().toArray(new SectionLayout[0]);

        sortByName(sl);
        // Written straight into sectionLayouts, because no setter for section arrays exists.
        sectionLayouts.put(pPublicationID, sl);
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("... finished fetching section layouts for publication "
                         + pPublicationID );
        }
        
    }

    /**
     * Rebuilds the arrays of every publication. A SQLException from the publication list is caught
     * with no log, and all arrays stay as they were.
     */
    private void rePopulateArrays() {
        PublicationManager pcm;
        try {
            pcm = PublicationManager.getPublicationManager();
            Vector publications = pcm.getPublications();
            
            for (int i=0; i < publications.size(); i++) {
                int pid = ((Publication)publications.elementAt(i)).getPublicationID();
                rePopulateArrays(pid);
            }
            
        } catch (SQLException ex) {}
        
       
    }
    

    private void rePopulateArrays(int pPublicationID) {

        // Order matters: the grid, element and section arrays must exist before
        // rePopulateAllLayouts reads them. Group arrays are built too but are not indexed by id.
        setElementLayoutGroups(pPublicationID);
        setGridLayouts(pPublicationID);
        setElementLayouts(pPublicationID);
        setSectionLayouts(pPublicationID);

        rePopulateAllLayouts(pPublicationID);
     
    }

    //Wrappers
    //these are called from the layout components

    void addLayoutGroup(int pPubID, String pName, LayoutGroup pLayoutGroup) {
        // Creates the publication's name map on first use; a repeated name replaces the earlier
        // group.
        HashMap publHash = (HashMap)(mLayoutGroups.get(pPubID));
        if(publHash == null){
            publHash = new HashMap();
            mLayoutGroups.put(pPubID,publHash);
        }
        publHash.put(pName,pLayoutGroup);
    }
    
    
    void addElementLayout(int pPublicationId, String pElementName, ElementLayout pElementLayout) {
        // Creates the publication's element map on first use; a repeated name replaces the earlier
        // layout.
        HashMap elementHash = (HashMap)(mElementLayouts.get(pPublicationId));
        if(elementHash == null){
            elementHash = new HashMap();
            mElementLayouts.put(pPublicationId,elementHash);
        }
        elementHash.put(pElementName,pElementLayout);
    }
    
    
    void addGridLayout(int pPublicationId, String pGridName, GridLayout pGridLayout) {
        // Creates the publication's grid map on first use; a repeated name replaces the earlier
        // grid.
        HashMap gridHash = (HashMap)(mGridLayouts.get(pPublicationId));
        if(gridHash == null){
            gridHash = new HashMap();
            mGridLayouts.put(pPublicationId,gridHash);
        }
        gridHash.put(pGridName,pGridLayout);
    }

    /**
     * Retrieves the layouts of a publication from the database.
     * Adds the layouts to mGridLayouts, mElementLayouts and mSectionLayouts to 
     * support the methods getGridLayout(), getElementLayout().
     */
    void retrieveLayoutsFromDB(Publication pPublication) {
        // get layouts for the "grid" group
        try {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Retreiving layouts for publicationID " 
                             +  pPublication.getPublicationID());
            }

            // Layout type "frontpage_content" becomes GridLayout, "frontpage_element" becomes
            // ElementLayout and "section" becomes SectionLayout.
            Vector grids_v = pPublication.getLayouts(LayoutManager.getLayoutManager()
                                                     .getLayoutType("frontpage_content"));

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Number of grid layouts " +grids_v.size());
            }

            GridLayout gl;
            HashMap grids_h = new HashMap();  
            for(int i=0; i<grids_v.size();i++) {
                gl = new GridLayout(pPublication.getPublicationID(), (Layout)grids_v.elementAt(i));
                // Grids loaded from the database always use PLACEMENT_MODE_OLD_STYLE.
                gl.setPlacementMode(GridLayout.PLACEMENT_MODE_OLD_STYLE);
                // Keyed by name, so of two database layouts with the same name only the later one
                // in the Vector is kept.
                grids_h.put(gl.getName(),gl);
            }
            // Replaces the publication's whole grid map rather than merging, so grids added
            // earlier through addGridLayout are dropped.
            mGridLayouts.put(pPublication.getPublicationID(),grids_h);

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Getting element layouts for publicationID="
                              + pPublication.getPublicationID() + " from DB...");
            }

            Vector elements_v = pPublication.getLayouts(LayoutManager.getLayoutManager()
                                                        .getLayoutType("frontpage_element"));
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("...done. Found "+elements_v.size()+" element layouts.");
            }

            ElementLayout el;
            HashMap elements_h = new HashMap();
            for(int i=0; i<elements_v.size();i++) {
                el = new ElementLayout(pPublication.getPublicationID(),(Layout)elements_v.elementAt(i));
                elements_h.put(el.getName(),el);
            }
            // Replaces the whole element map for the publication, as is done for grids.
            mElementLayouts.put(pPublication.getPublicationID(),elements_h);

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Getting section layouts for publicationID="
                              + pPublication.getPublicationID() + " from DB...");
            }

            Vector sectionLayouts_v = pPublication.getLayouts(LayoutManager.getLayoutManager()
                                                          .getLayoutType("section"));
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("...done. Found " + sectionLayouts_v.size()
                              + " section layouts.");
            }

            SectionLayout sl;
            HashMap sectionLayouts_h = new HashMap();
            for(int i=0; i<sectionLayouts_v.size();i++) {
                sl = new SectionLayout(pPublication.getPublicationID(), 
                                      (Layout)sectionLayouts_v.elementAt(i));
                sectionLayouts_h.put(sl.getName(),sl);
            }

            // Replaces the whole section map; the sorted arrays are not rebuilt here, so this
            // needs a later rePopulateArrays call.
            mSectionLayouts.put(pPublication.getPublicationID(),sectionLayouts_h);

        } catch (SQLException ex) {
            // If the exception comes partway through, maps already replaced keep their new content
            // and the later ones keep their old content.
            mLogger.warn("SQLException while retrieving layouts for publicationID "
                         + pPublication.getPublicationID() + ": " + ex);
            mLogger.debug("Details: ", ex);
        }

    }


    /*******************************
     * 
     * FILE HANDLER
     *
     *******************************/
    /**
     * Gets the filename for looking up a given layout.
     */
    public String getFileName(int pLayoutID) {
        // Looks the layout up twice. A missing id is logged as an error by getLayout and gives
        // null.
        if (getLayout(pLayoutID)!=null) {
           
            return getLayout(pLayoutID).getFileName();
        } else {
            return null;
        }
    }
 
  
	
    /**
     * Parses definitions (xml) for all publications 
     */
    public void parseDef() {
        Vector publications = null;
        try {
            publications = PublicationManager.getPublicationManager().getPublications();
        } catch (SQLException ex) {
            mLogger.warn("Exception while retrieving publications; "
                         + "No templates initialized: " +  ex);
            mLogger.debug("Stack trace: ", ex);
        }
        // When the publication list can't be loaded, publications stays null and size 0 skips the
        // loop, so no definitions are parsed.
        int size = publications == null ? 0 : publications.size();
        for (int i=0;i<size;i++)
            {
                // Each publication is parsed in its own try, so a failing definition is logged and
                // the remaining publications still load.
                try {
                    parseDef((Publication)publications.elementAt(i));
                } catch(Exception ex) {
                    mLogger.error("Exception occured when parsing layouts.xml file "
                                  + "for " + ((Publication)publications.elementAt(i)).getPublicationName()
                                  + ". The publication will not function properly. ", ex);
                }
                
            }
       
        
    }


    /**
     * Parses the layout definition resource of a single publication.
     */
    public void parseDef(Publication pPubl) {

        // The definition comes from the publication resource "publication:/drasatia/layout". If
        // there is none, this publication's caches are left unchanged.
        InputStream layoutFile = StreamUtil.makeByteInputStream(getPublicationManager()
                                                               .getResourceManager()
                                                               .getResource(pPubl,
                                               "publication:/drasatia/layout"));
       
        if (layoutFile!=null) { 
            parseDef(layoutFile,pPubl);
            if (mLogger.isInfoEnabled()) {
                mLogger.info("Finished parsing template definitions for publication "
                             + pPubl.getPublicationName());
            }
        } else {
            mLogger.error("No layouts definition was found for publication "
                          + pPubl.getPublicationName() );
        }
        
    }


     /**
     * Parse a definition (XML)
     */
    public void parseDef(InputStream pInputStream, Publication pPubl) {

        if (mLogger.isInfoEnabled()) {
            mLogger.info("Parsing XML File: " + pInputStream + "");
        }

        // For compatibility with version 1, a content handler is installed
        // on document type "1" in a proxy handler.
        
        ContentHandler contentHandlerV1 = new VersionOneContentHandler(pPubl,this);
        // Document type "1" goes to the version one handler, which gets this manager and the
        // publication; type "2" goes to the version two handler.
        ContentHandler contentHandlerV2 = new VersionTwoContentHandler();
        new TemplateDefErrorHandler();

        ProxyContentHandler proxyHandler = new ProxyContentHandler();
        proxyHandler.setContentHandler("1", contentHandlerV1, true);
        proxyHandler.setContentHandler("2", contentHandlerV2, false);
        Document document;
        try {
            // The input is first parsed into a DOM in the publication's context; the identity
            // Transformer then replays it as SAX events into the proxy handler.
            document = PublicationManager.getPublicationManager()
                .parseInPublicationContext(pPubl, new InputSource(pInputStream));
            try {
                Transformer identity = TransformerFactory.newInstance().newTransformer();
                identity.transform(new DOMSource(document),
                                    new SAXResult(proxyHandler));


            } catch (TransformerException e) {
                // Unwraps the cause so SAX and IO failures reach their own catch blocks below; any
                // other cause is wrapped in a SAXException.
                if (e.getException() instanceof SAXException) {
                    throw (SAXException)e.getException();
                } else if (e.getException() instanceof IOException) {
                    throw (IOException)e.getException();
                } else {
                    throw new SAXException(e);
                }
            }
        } catch (IOException e) {
            // Read and parse errors are logged, not thrown, so the caller cannot tell a failed
            // parse from a good one.
            mLogger.error("Error reading URI: ", e);
        } catch (SAXException e) {
            mLogger.error("Error in parsing: ", e);
        } catch (ParserConfigurationException e) {
            mLogger.error("Error in parser configuration: ", e);
        }

        // Runs even after a logged error, so the arrays and the id index show whatever the name
        // maps hold at this point; nothing here clears those maps before parsing.
        rePopulateArrays(pPubl.getPublicationID());
        
    }
        
    /**
     * Returns the live name map, not a copy; changes made through it show up in the next rebuild
     * of the arrays.
     */
    Map getSectionLayouts() {
        return mSectionLayouts;
    }



    /**
     * Returns the live element name map; writes through it affect later rebuilds.
     */
    Map getElementLayouts() {
        return mElementLayouts;
    }

    /**
     * Returns the live grid name map; writes through it affect later rebuilds.
     */
    Map getGridLayouts() {
       return mGridLayouts;
    }

    /**
     * Receives bus payloads; only file-updated payloads for layouts.xml trigger work.
     */
    class Terminal implements neo.util.bus.Terminal {
        private String id;

        public void acceptPayload(Payload pPayload) {
            // Three filters apply: the payload type, a non-zero publication id and the filename
            // "layouts.xml". Other file names are ignored with no log, while a zero id is logged
            // as a warning.
            if ("com.drasatia.FileUpdated".equals(pPayload.getType())) {
               if (pPayload.getPublicationId() != 0) {
                   if ("layouts.xml".equals(pPayload.getAttribute("filename"))) {
                       reloadInternal(pPayload.getPublicationId());
                   }
               } else {
                   mLogger.warn("Received payload " + pPayload + " with no publication ID.");
               }
            }
        }

        public String getName() {
           return "TemplateManager";
        }

        /**
         * Holds whatever id is set here so that getTerminalId can return it.
         */
        public void setTerminalId(String tid) {
            id = tid;
        }

        public String getTerminalId() {
            return id;
        }

    }

}
