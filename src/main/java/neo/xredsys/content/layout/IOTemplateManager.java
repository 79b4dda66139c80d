/*
 * Remote interface for fetching layout definitions: element layouts and their groups, section
 * layouts and grid layouts, looked up by name, by numeric layout ID or by publication. Every
 * method may throw RemoteException, so callers must handle transport failures. Returned objects
 * cross the wire by serialization, which GridLayout, LayoutGroup and the grid element classes
 * support by implementing Serializable.
 */
package neo.xredsys.content.layout;

/**
 * 
 * <p>
 * The interface which is provided by remote template managers.
 * 
 */

public interface IOTemplateManager extends java.rmi.Remote {

    neo.xredsys.content.layout.LayoutGroup[] getElementLayoutGroups() throws java.rmi.RemoteException;

    neo.xredsys.content.layout.SectionLayout[] getSectionLayouts() throws java.rmi.RemoteException;

    neo.xredsys.content.layout.GridLayout[] getGridLayouts() throws java.rmi.RemoteException;
    
    neo.xredsys.content.layout.GridLayout[] getGridLayouts(int publicationID, int mode) throws java.rmi.RemoteException;
    
    neo.xredsys.content.layout.ElementLayout[] getElementLayouts() throws java.rmi.RemoteException;

    neo.xredsys.content.layout.LayoutGroup getElementLayoutGroup(String name) throws java.rmi.RemoteException;

    neo.xredsys.content.layout.GridLayout getGridLayout(String name) throws java.rmi.RemoteException;

    neo.xredsys.content.layout.ElementLayout getElementLayout(String name) throws java.rmi.RemoteException;

	/**
	 * Returns the common base type, so callers must cast to the concrete layout kind they expect.
	 */
	neo.xredsys.content.layout.AbstractLayoutComponent getLayout(int layoutID) throws java.rmi.RemoteException;
	
	String getFileName(int layoutID) throws java.rmi.RemoteException;
	
	neo.xredsys.content.layout.GridLayout[] getGridLayouts(int publicationID) throws java.rmi.RemoteException;
	
}
