/*
 * Picks one of several registered implementations when the service starts, using the database
 * schema in the server config, and hands it to subclasses through getDelegatee. Delegatees must be
 * added before startService; until then getDelegatee returns null.
 */
package neo.xredsys.dao;

import com.drasatia.nursery.Inject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import neo.dbaccess.DatabaseSchema;
import neo.nursery.AbstractNurseryService;
import neo.xredsys.config.ServerConfig;

import org.apache.commons.lang.Validate;

public class DAODelegator<D> extends AbstractNurseryService  {

    private Map<DatabaseSchema,D> mDelegateeMap =
        new HashMap<>();

    @Inject
    private ServerConfig mServerConfig;

    private D mDAO;

    public void addDelegatee( DatabaseSchema pDatabaseScemaVersion, D pDelegatee ) {

        // A second registration for the same schema replaces the first.
        mDelegateeMap.put( pDatabaseScemaVersion, pDelegatee );
    }


    public Map<DatabaseSchema,D> getDelegateeMap() {

        return Collections.unmodifiableMap(mDelegateeMap);
    }

    protected D getDelegatee() {

        return mDAO;
    }

    public void startService() {

        Validate.notNull( mServerConfig, "serverConfig is not set." );

        // Figure out which DAO implementation to use
        DatabaseSchema schema = mServerConfig.getDatabaseSchema();
        if ( !mDelegateeMap.containsKey(schema) ) {

            // If there is no exact match, go with the closest schema older than the
            // one in the serverconfig
            schema = DatabaseSchema.TWENTY_SIX;
            // A candidate replaces the choice only when it is after it. This keeps the latest
            // schema strictly after TWENTY_SIX and strictly before the configured one. If none
            // qualifies, the TWENTY_SIX entry is used.
            for ( DatabaseSchema version : mDelegateeMap.keySet() ) {

                if ( version.after( schema ) &&
                     version.before( mServerConfig.getDatabaseSchema() ) ) {

                    schema = version;
                }
            }
        }

        mDAO = mDelegateeMap.get(schema);

        // Fails startup when neither the exact nor the fallback schema has an entry.
        Validate.notNull( mDAO, "No BinaryDAO implementation found for database version "
            + mServerConfig.getDatabaseSchema() );
    }

    public void stopService() {
    }
}
