/*
 * Wraps a layout being edited as a transaction. The constructor copies the source layout's
 * persistent IO layout into a new one and makes that copy the transaction's IO layout, while the
 * source layout is kept as the transaction object. create and delete hand this transaction to the
 * API's object updater, and update always throws. setId writes the id to both this transaction and
 * the wrapped layout, so the two stay in step.
 */
package neo.xredsys.api;

import neo.xredsys.content.layout.LayoutManager;
import neo.xredsys.persistent.PersistentFactory;

public class LayoutTransactionImpl
        extends LayoutImpl
        implements LayoutTransaction {

    private Layout layout;

    /**
     * Keeps the given layout as the transaction's object and copies its IO layout
     * into a new IO layout for the transaction.
     *
     * @param pLayout The layout to copy.
     */
    LayoutTransactionImpl(Layout pLayout) {
        // super(pLayout) runs first so that isValid and getIOLayout below read the source layout's
        // state.
        super(pLayout);
        // The source is stored before the try block, so the setId call in the catch block also
        // reaches it.
        setObject(pLayout);
        try {
            neo.xredsys.Layout ioLayout = PersistentFactory.createLayout();
            // A valid layout is loaded and then copied into the new IO layout; otherwise the empty
            // copy only gets a fixed file name.
            if (isValid()) {
                checkLoaded();
                LayoutManager lm = LayoutManager.getLayoutManager();
                lm.copyLayout(getIOLayout(), ioLayout);
            } else {
                ioLayout.setFileName("something");
            }
            setIOLayout(ioLayout);
        } catch (Exception e) {
            // On any failure the transaction has no IO layout and an invalid id, and through setId
            // the wrapped layout is marked invalid too.
            setIOLayout(null);
            setId(IOAtom.ID_INVALID);
        }
    }

    public IOObject getObject() {
        return layout;
    }

    public void setObject(IOObject pObject) {
        // Arguments that are not a Layout are ignored and leave the previous object in place.
        if (pObject instanceof Layout) {
            layout = (Layout) pObject;
        }
    }

    public boolean update() throws PersistentStoreException,
            IllegalOperationException,
            NoSuchObjectException {
        throw new IllegalOperationException("UpdateLayout not implemented");
    }

    public boolean create() throws PersistentStoreException, IllegalOperationException {
        return IOAPI.getAPI().getObjectUpdater().createLayout(this);
    }

    public boolean delete() throws PersistentStoreException,
            IllegalOperationException,
            NoSuchObjectException {
        return IOAPI.getAPI().getObjectUpdater().deleteLayout(this);
    }

    /**
     * Does nothing and reports false.
     */
    public boolean release() {
        return false;
    }

    /* (non-Javadoc)
     * @see neo.xredsys.api.IOTransaction#setType(neo.xredsys.api.Type)
     */
    public void setType(Type type) {
        super.setType(type);
    }

    /* (non-Javadoc)
     * @see neo.xredsys.api.Layout#setFileName(java.lang.String)
     */
    public void setFileName(String fileName) {
        super.setFileName(fileName);
    }

    /*
     * (non-Javadoc)
     *
     * @see neo.xredsys.api.IOObject#setName(java.lang.String)
     */
    public void setName(String name) {
        super.setName(name);
    }

    /*
     * (non-Javadoc)
     *
     * @see neo.xredsys.api.IOObject#setSymbol(java.lang.String)
     */
    public void setSymbol(String symbol) {
        super.setSymbol(symbol);
    }

    public void setId(int pId) {
        super.setId(pId);
        // The object can be null during construction if the source layout passed in was null.
        if (getObject() != null) {
            ((IOObjectImpl) getObject()).setId(pId);
        }
    }

    public void setOwnerPublicationId(int pPublicationId) {
        super.setOwnerPublicationId(pPublicationId);
    }

}
