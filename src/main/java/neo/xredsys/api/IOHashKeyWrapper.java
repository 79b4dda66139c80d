/*
 * Wraps an IOHashKey so that keys compare equal and hash alike when their object id and folded
 * object type match, whatever else the key holds. IORelation uses it to compare the left and right
 * ends of relations.
 */
package neo.xredsys.api;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

class IOHashKeyWrapper {

    IOHashKey mKey = null;

    IOHashKeyWrapper( IOHashKey pKey ) { 
        mKey = pKey;
    }

	// person keys (type 9) compare as reference entities (type 5)
	int getObjectType( IOHashKey pKey ) {
		if ( pKey.getObjectType() == IOAtom.OBJECTTYPE_PERSON ) {
			return IOAtom.OBJECTTYPE_ENTITY;
		}
		return pKey.getObjectType();
	}

    public boolean equals( Object obj ) { 
        IOHashKeyWrapper wrapper = (IOHashKeyWrapper) obj;

        return 
            new EqualsBuilder()
                .append( wrapper.mKey.getObjectId(), mKey.getObjectId() )
                .append( getObjectType( wrapper.mKey ), getObjectType( mKey ) )
                .isEquals();
    }

    /**
     * Hashes the same two values that equals compares, in the same folded form, so wrappers that
     * are equal always hash alike.
     */
    public int hashCode() { 
        return new HashCodeBuilder()
           .append( mKey.getObjectId() )
		   .append( getObjectType( mKey ) )
           .toHashCode();
    }
}
