package neo.xredsys.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Category;

/**
 * Utility class which implements a really simple configurable data mapping.  The design target
 * is that it must be able to be configured from a simple xml file.
 * 
 * The basic stucture consists of a two key data mapping.  The intended use case is that the 
 * PublicationFactory will configure an instance of this class for each generated Publication, 
 * using the abilty to specify any multi-key mapping.  Thus the primary key can be a file extension
 * such as "htm" and the secondary key can be a mime-type whose value can reference another primary
 * key.
 * 
 * This instance is intended to be readonly after template configuration has occured.  To ensure 
 * this policy consider using the {@link #setAllowUpdates}, which makes this instance read-only
 * 
 */
public class StringPairMapping
{
    /** Logging engine. */
    protected static final Category LOGGER = Category .getInstance( StringPairMapping.class );

    /**
     * Empty set intended to be used as in iterator factory for situations where no other 
     * result meets the actual criteria.
     */
    private final Set EMPTY_SET = Collections.unmodifiableSet( new HashSet());

    /** Map of maps for data imaging. */
    private final Map mMapping = new HashMap();

    /** Controls whether the instance can be modified. */
    private boolean mAllowUpdates = true;

    /**
     * Add a key mapping to the mapping for a specific primary key.
     *
     * @param pPrimaryKey   A primary key.
     * @param pMapping      A secondary key map.  Keys define secondary keys and values define the associated values.
     */
    public void addPrimaryMapping( String pPrimaryKey, Map pMapping )
    {
        // This replaces any earlier secondary map for the key as a whole. The caller's map is
        // stored by reference, so later changes to it show through.
        if ( mAllowUpdates)
        {
            mMapping.put( pPrimaryKey, pMapping );
        }
        else
        {
            throw new IllegalStateException("Attempting to update a StringPairMapping instance that is immutable: " + pPrimaryKey );
        }
    } // addPrimaryMapping

    /**
     * Adds a two key mapping.
     *
     * @param pPrimaryKey   A primary key
     * @param pSecondaryKey A secondary key to be valid for the primary key.
     * @param pValue        A value present for the union of the primary and secondary keys.
     */
    public void addMapping( String pPrimaryKey, String pSecondaryKey, String pValue )
    {
        if ( mAllowUpdates)
        {
            // Unlike addPrimaryMapping, this merges into an existing secondary map. If that map
            // came from addPrimaryMapping, the caller's map is modified.
            Map map = (Map) mMapping.get( pPrimaryKey );
            // If there is no secondary map, create it and add the initial value.
            if ( map == null )
            {
                map = new HashMap();
                mMapping.put( pPrimaryKey, map );
            } // if: no previous values for the key.
            map.put( pSecondaryKey, pValue );
        } // if: updates accepted.
        else
        {
            throw new IllegalStateException("Attempt to update a StringPairMapping instance that is immutable: " + pPrimaryKey + ", " + pSecondaryKey );
        } // else: updates not valid.
    } // addMapping

    /**
     * Returns true if the instance is writable.  Default value is true.
     *
     * @return  true if the instance is writable.
     */
    public final boolean getAllowUpdates()
    {
        return mAllowUpdates;
    } // getAllowUpdates

    /**
     * Sets the allow update flag.  Should be set to false before objects use the instance except while
     * configuring the instance.
     *
     * @param pAllowUpdates True if the instance should allow updates.
     */
    public final void setAllowUpdates( boolean pAllowUpdates )
    {
        if ( LOGGER.isDebugEnabled() )
        {
            LOGGER.debug( "Setting allowable updates from " + mAllowUpdates + " to " + pAllowUpdates );
        } // if: debugging.
        mAllowUpdates = pAllowUpdates;
    } // setAllowUpdates

    /**
     * Returns the secondary key mapping for the given primary key.
     *
     * @param pPrimaryKey   A primary key
     * @return  The secondary key map.  Map values returned by this map should be treated as immutable.  Returns
     * null if no such map exists.
     *
     * @throw IllegalStateException if updates are not allowed.
     */
    protected Map getSecondaryKeyMap( String pPrimaryKey )
    {
        // Internals are exposed only while configuring. Once the mapping is locked, this throws
        // instead.
        if ( mAllowUpdates )
        {
            return (Map) mMapping.get( pPrimaryKey );
        } // if: updates are allowed.
        throw new IllegalStateException( "Attempting to retrieve the internals of a Mapping instance that is immutable." );
    } // getSecondaryKeyMap

    /**
     * Returns the value associated with the given keys or null if it doesn't exist or it updates are allowed.
     *
     * If updates are allowed, null is always returned.
     *
     * @param pPrimaryKey   A primary key
     * @param pSecondaryKey A secondary key for the given primary key.
     * @return      The requested mapping value.
     */
    public String getValue( String pPrimaryKey, String pSecondaryKey )
    {
        // Reads work only after setAllowUpdates(false). While the mapping is still writable, every
        // lookup returns null, even for keys that exist.
        if ( mAllowUpdates ) return null;
        Map secondaryMap = (Map) mMapping.get( pPrimaryKey );
        return ( secondaryMap == null )
                    ? null
                    : (String) secondaryMap.get( pSecondaryKey );
    } // getValue

    /**
     * Returns an iterator of the secondary keys for the indicated primary key.
     *
     * @param pPrimaryKey   A primary key associated with the map to retrieve.  Must not be null.
     *
     * @return The iterator.  Return an iterator over an empty Set if updates are allowed or if no
     * such primary key is defined.
     */
    public Iterator getSecondaryKeyIterator( String pPrimaryKey )
    {
        // Like getValue, this yields nothing until the mapping has been locked.
        if ( mAllowUpdates )
        {
            return EMPTY_SET.iterator();
        }
        Map secondaryMap = (Map) mMapping.get( pPrimaryKey );
        return ( secondaryMap == null )
                    ? EMPTY_SET.iterator()
                    : secondaryMap.keySet().iterator();
    } // getSecondaryKeyIterator

    /**
     * Returns an iterator of the primary keys.
     *
     * @return  An iterator of the primary keys.  Empty if updates are allowed.
     */
    public Iterator getPrimaryKeyIterator()
    {
        if ( mAllowUpdates )
        {
            return EMPTY_SET.iterator();
        }
        // The keys are copied into a TreeSet, so iteration is a sorted snapshot in natural String
        // order. A null primary key makes this copy throw a NullPointerException.
        Set s = new TreeSet();
        s.addAll( mMapping.keySet() );
        return s.iterator();
    } // getPrimaryKeyIterator
} // StringPairMapping
