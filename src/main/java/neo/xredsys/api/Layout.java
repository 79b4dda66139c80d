package neo.xredsys.api;

/**
 * A layout whose getters may load from the data store, which is why each declares the store
 * exceptions.
 */
public interface Layout extends IOObject
{

    /**
     * returns the type of the layout
     */
    public Type getType() throws PersistentStoreException, NoSuchObjectException;

    /**
     * Get the filename of the layout.
     * @return The filename.
     * @throws NoSuchObjectException If the layout could not be found in the data
     * store.
     * @throws PersistentStoreException If an error occurs when accessing the
     * data store.
     */
    public String getFileName()
        throws PersistentStoreException, NoSuchObjectException;

    /**
     * Get the name of the layout.
     * @return The name.
     * @throws NoSuchObjectException If the layout could not be found in the data
     * store.
     * @throws PersistentStoreException If an error occurs when accessing the
     * data store.
     */
    public String getName()
        throws PersistentStoreException, NoSuchObjectException;

    /**
     * Get the symbol of the layout.
     * @return The symbol.
     * @throws NoSuchObjectException If the layout could not be found in the data
     * store.
     * @throws PersistentStoreException If an error occurs when accessing the
     * data store.
     */
    public String getSymbol()
        throws PersistentStoreException, NoSuchObjectException;
}
