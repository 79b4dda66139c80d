/*
 * Reads a Reader fully into a String and then closes it.
 */
package neo.xredsys.dao;

import java.io.IOException;
import java.io.Reader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public class MapperUtils {

    private static Logger mLogger = Logger.getLogger( MapperUtils.class );

    public static String streamToString( Reader pStream ) throws IOException {

        Validate.notNull( pStream );

        try {
            return IOUtils.toString( pStream );
        }
        finally {
            // Runs on success and failure alike, so the reader is always closed.
            IOUtils.closeQuietly( pStream );
        }
    }

    public static String safeStreamToString( Reader pStream, String pDefault ) {

        try {

            return streamToString( pStream );
        }
        catch ( IOException e ) {

            mLogger.debug( String.format( "Ignoring error %s and returning %s as default", e, pDefault ), e );
            // Only an IOException falls back to pDefault; a null reader still throws from
            // Validate.
            return pDefault;
        }
    }
}
