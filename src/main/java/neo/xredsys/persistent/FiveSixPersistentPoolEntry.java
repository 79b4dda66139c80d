/*
 * Pool entry whose parent is built for the DatabaseSchema.TWENTY_SIX schema.
 */
package neo.xredsys.persistent;

import neo.dbaccess.DatabaseSchema;

public class FiveSixPersistentPoolEntry extends PersistentPoolEntry
{
    public FiveSixPersistentPoolEntry()
    {
        super(DatabaseSchema.TWENTY_SIX);
    }
}
