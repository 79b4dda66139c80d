/*
 * Asynchronously listens for section creation events and rebuilds the affected virtual section
 * trees. accept lets through only non-relation events whose key is a section and whose type is a
 * creation. handle then acts only on a new regular section whose parent is also regular. It loads
 * the parent's virtual sections and asks the object updater to update each tree, logging and
 * skipping any that fail with IllegalOperationException.
 */
package neo.xredsys.api.services;

import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOEvent;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IOObject;
import neo.xredsys.api.IllegalOperationException;
import neo.xredsys.api.Section;
import neo.xredsys.api.VirtualSection;

import org.apache.commons.lang.Validate;

/**
 *  Update trees of virtualsections when
 *  a regular section is created.
 */
public class VirtualSectionTreeUpdater extends AsyncEventListenerService {

    public VirtualSectionTreeUpdater() {
        super(false);
	if (mLogger.isDebugEnabled()) {
	    mLogger.debug("Creates virtualsectiontreeupdater");
	}
    }

    @Override
    protected void startEventListener() {
        // Start-up fails with an IllegalArgumentException from Validate when no collector is set.
        Validate.notNull(
                         getCollector(),
                         "Collector is null, will not start the '" + getClass().getName() + "' service");
    }


    @Override
    protected void handle(IOEvent event) throws Exception {
        IOObject o = event.getObject();
        // Virtual sections are skipped here even though accept lets them through, because accept
        // checks only the object type on the key.
        if (o instanceof Section && !(o instanceof VirtualSection)) {
            Section sec = (Section) o;
            Section parent = sec.getParent();
            // A section with no parent, or one placed under a virtual section, triggers no update.
            if (parent != null	&& !(parent instanceof VirtualSection)) {
                // update the virtual sections of the parent of this regular section.
                Section[] virt = IOAPI.getAPI().getObjectLoader().getVirtualSections(parent.getId());
                for (int i=0; i<virt.length; i++) {
		    // A failure on one virtual section is logged and the loop moves on, so one failing
		    // tree does not block updates to the rest.
		    try {
			if (mLogger.isDebugEnabled()) {
			    mLogger.debug("Updates "
					  + "virtualsections from "
					  + "section with id "
					  + virt[i].getId());
			}
			IOAPI.getAPI().getObjectUpdater().
			    updateVirtualSectionTree((VirtualSection)virt[i]);
		    }
		    catch (IllegalOperationException ioe) {
			mLogger.info("Error updating virtualsectiontree with" +
				     " sectionid=" + virt[i].getId() + " " + ioe);
			mLogger.debug("details: ", ioe);
		    }
                }
            }

        }
    }

    /**
     *
     * Accept only section created events
     */
    @Override
    protected boolean accept(IOEvent event) throws Exception {
        // Relation events are rejected before the object key is read.
        if (event.isRelationEvent()) {
            return false;
        }

        IOHashKey key = event.getObjectKey();
        // object type 2 is a section, event type 1 is a creation
        if ( key.getObjectType() == IOAtom.OBJECTTYPE_SECTION
             && event.getType()== IOEvent.OBJECT_CREATED ) {
	    if (mLogger.isDebugEnabled()) {
		mLogger.debug("Received section created event");
	    }
            return true;
        }

        return false;
    }
}
