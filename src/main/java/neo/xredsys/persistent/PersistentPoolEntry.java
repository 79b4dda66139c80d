/*
 * Maps pool entries to the PoolEntry table for the Fossil persistence layer. The schema version
 * fixed at construction decides whether the pinned column is included.
 */
package neo.xredsys.persistent;

import neo.dbaccess.DatabaseSchema;
import neo.xredsys.PoolEntry;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

public class PersistentPoolEntry extends PoolEntry implements FossilFactory {
    /**
     * Fixed for the life of the instance, so every Fossil that this entry builds has the same
     * column set.
     */
    private final DatabaseSchema mDatabaseSchema;
    
    public PersistentPoolEntry() {
        // Public creation always uses the TWENTY_SEVEN schema. Only code in this package can
        // choose another version, through the constructor below.
        this(DatabaseSchema.TWENTY_SEVEN);
    }
    
    PersistentPoolEntry(DatabaseSchema pDatabaseSchema) {
        super();
        mDatabaseSchema = pDatabaseSchema;
    }
    
    public Fossil createFossil() {
        Fossil c = new Fossil();
        c.addColumnProperty(new ColumnProperty(getClass(), "articleIDBD", "PoolEntry", "articleID"));
        c.addColumnProperty(new ColumnProperty(getClass(), "poolIDBD", "PoolEntry", "poolID"));
        c.addColumnProperty(new ColumnProperty(getClass(), "articlePoolStateBD", "PoolEntry", "codeID"));
        c.addColumnProperty(new ColumnProperty(getClass(), "priority", "PoolEntry", "priority"));
        c.addColumnProperty(new ColumnProperty(getClass(), "layoutIDBD", "PoolEntry", "layoutID"));
        c.addColumnProperty(new ColumnProperty(getClass(), "activateDate", "PoolEntry", "activateDate"));
        c.addColumnProperty(new ColumnProperty(getClass(), "expireDate", "PoolEntry", "expireDate"));
        c.addColumnProperty(new ColumnProperty(getClass(), "poolEntryIDBD", "PoolEntry", "poolEntryID"));
        // The pinned column is mapped only for schemas after TWENTY_SIX, so an older schema never
        // reads or writes it.
        if (mDatabaseSchema.after(DatabaseSchema.TWENTY_SIX)) {
            c.addColumnProperty(new ColumnProperty(getClass(), "pinned", "PoolEntry", "pinned"));
        }
        // Entries are keyed on their own ID rather than on the article and pool pair, which the
        // join queries in PersistentLayout match on articleIDBD and poolIDBD.
        c.addKey("poolEntryIDBD");
        return c;
    }
}
