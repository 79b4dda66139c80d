/*
 * A typed link of a Category from a left IOHashKey to a right one, carrying an optional map of
 * named attributes. validate checks that the two ends have the object types a category needs and
 * that its required attributes are present. equals and hashCode compare the ends through
 * IOHashKeyWrapper, the category by identity and the attribute maps by content. The relation id
 * takes no part in either.
 */
package neo.xredsys.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class IORelation implements IOAtom, Serializable {

    /**
     * Category defines no equals, so categories compare by identity and only these constants
     * match. A deserialised Category resolves to the constant with the same id.
     */
    public static final Category ArticleInSection       = new Category(1);
    public static final Category ArticleInPool          = new Category(2);
    public static final Category ArticleInTopic         = new Category(11);

    public static final Category ArticleRefersToEntity  = new Category(3);
    public static final Category ArticleHasRoleKeeper   = new Category(5);
    public static final Category ArticleHasRelatedArticle = new Category(6);

    public static final Category PersonSectionRole      = new Category(7);
    public static final Category UserGroupSectionRole   = new Category(8);
    public static final Category ActivePoolInSection    = new Category(9);
    public static final Category PoolInSection          = new Category(10);

    public static final Category PersonCatalogRole = new Category(12);

    Category category;

    IOHashKey left, right;

    Map<String, Object> mAttributes;

    public static class Category implements Serializable {

        int id;

        Category( int id ) { this.id = id; }

        /**
         * Replaces a deserialised copy with the constant that has the same id, so identity checks
         * such as those in validate keep working. An unknown id keeps the new instance, which
         * matches no constant.
         */
        private Object readResolve() {
            Category[] known = { ArticleInSection, ArticleInPool, ArticleInTopic, ArticleRefersToEntity,
                    ArticleHasRoleKeeper, ArticleHasRelatedArticle, PersonSectionRole, UserGroupSectionRole,
                    ActivePoolInSection, PoolInSection, PersonCatalogRole };
            for ( Category c : known ) {
                if ( c.id == id ) {
                    return c;
                }
            }
            return this;
        }

    }

    /**
     * -1 marks a relation with no stored id. The constructors without an id pass -1.
     */
    int id = -1;

    /**
     * Leaves category and both ends null, so validate returns false until they are set.
     */
    IORelation() {}

    public IORelation( Category category, IOHashKey left, IOHashKey right ) {
        this( category, left, right, null );
    }

    public IORelation( Category category, IOHashKey left, IOHashKey right, Map<String, Object> attributes ) {
        this( category, -1, left, right, attributes );
}

    public IORelation( Category category, int id, IOHashKey left, IOHashKey right, Map<String, Object> attributes ) {
        setCategory( category );
        setId( id );
        setLeft( left );
        setRight( right );
        setAttributes( attributes );
    }

    public void setCategory( Category category ) {
        this.category = category;
    }

    public Category getCategory() {
        return category;
    }

    public void setId( int id ) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setLeft( IOHashKey left ) {
        this.left = left;
    }

    public IOHashKey getLeft() {
        return left;
    }

    public void setRight( IOHashKey right ) {
        this.right = right;
    }

    public IOHashKey getRight() {
        return right;
    }

    /**
     * Keeps the caller's map itself, so later addAttribute calls write into that same map.
     */
    public void setAttributes( Map<String, Object> attr ) {
        mAttributes = attr;
    }

    /**
     * Package-private overload that returns null without creating the map. Callers outside the
     * package reach only the Object overload, which creates an empty map first.
     */
    Object getAttribute( String key ) {  
        if ( mAttributes == null ) {
            return null;
        }
        return mAttributes.get( key );
    }

    public void setAttribute( String key, Object value ) {
        addAttribute( key, value );
    }

    /**
     * Creates the map on first use. A second value for the same key replaces the first.
     */
    public void addAttribute( String key, Object value ) {
        if ( mAttributes == null ) {
            mAttributes = new HashMap<String, Object>();
        }

        mAttributes.put( key, value );
    }

    /**
     * Never returns null. A relation with no attributes gets an empty map here, so null and empty
     * attributes compare equal.
     */
    public Map getAttributes() {
        if ( mAttributes == null ) {
            mAttributes = new HashMap<String, Object>();
        }

        return mAttributes;
    }

    public Object getAttribute( Object key ) {
        return getAttributes().get( key );
    }

    public boolean attributeExists( String key ) {
        return ( mAttributes != null && mAttributes.containsKey( key ) );
    }

    /**
     * True only for a String value that parses as an int. For example, "12" gives true, while
     * "1.5" and an Integer 12 both give false.
     */
    public boolean attributeIsNumber( String key ) {
        if ( !attributeIsString( key ) ) { return false; }

        try {
            Integer.parseInt( ( String ) mAttributes.get( key ) );
            return true;
        }
        catch ( Exception e ) {
            return false;
        }
    }

    public boolean attributeIsInteger( String key ) {
        return ( attributeExists( key ) && getAttribute( key ) instanceof Integer );
    }

    public boolean attributeIsString( String key ) {
        return ( attributeExists( key ) && getAttribute( key ) instanceof String );
    }

    public boolean attributeIsType( String key ) {
        return ( attributeExists( key ) && getAttribute( key ) instanceof Type );
    }

    /**
     *  validates an article relation to a set of known relation types
     *  someone's bound to add to these some day ;)
     *  Object types checked: 1 article, 2 section, 3 pool, 5 reference entity.
     *  @see IORelation ArticleInPool, ArticleInSection etc
     */
    public boolean validate() {
        if ( category == null ) {
            return false;
        }

        if ( left == null || right == null ) {
            return false;
        }

        // Each branch requires the left key's type, the right key's type and, for most categories,
        // a typed attribute. Any mismatch returns false.
        if ( category == ArticleInSection ) {
            if (
                !( left.getObjectType()  == IOAtom.OBJECTTYPE_ARTICLE ) ||
                !( right.getObjectType() == IOAtom.OBJECTTYPE_SECTION )
            ) {
                return false;
            }
             
        }
        else if ( category == ArticleInPool ) {
            if (
                !( left.getObjectType()  == IOAtom.OBJECTTYPE_ARTICLE ) ||
                !( right.getObjectType() == IOAtom.OBJECTTYPE_POOL )
            ) {
                return false;
            }

            // Priority may be an Integer or a numeric string, and "state" must be a Type. Both are
            // required.
            if (
                ! (
                    attributeIsInteger( "priority" )
                    ||
                    attributeIsNumber( "priority" )
                ) ||
                ! (
                    attributeIsType( "state" )
                )
            )
            {
                return false;
            }
        }
        else if ( category == ArticleRefersToEntity ) {
            if (
                !( left.getObjectType()  == IOAtom.OBJECTTYPE_ARTICLE ) ||
                !( right.getObjectType() == IOAtom.OBJECTTYPE_ENTITY )
            ) {
                return false;
            }

            if ( ! ( attributeIsType( "type" ) ) ) {
                return false;
            }
        }
        else if ( category == ArticleHasRoleKeeper ) {
            if (
                !( left.getObjectType()  == IOAtom.OBJECTTYPE_ARTICLE ) ||
                !( right.getObjectType() == IOAtom.OBJECTTYPE_ENTITY )
            ) {
                return false;
            }

            if ( ! ( attributeIsType( "role" ) ) ) {
                return false;
            }
        }
        else if ( category == ArticleHasRelatedArticle ) {
            if (
                ! ( left.getObjectType()  == IOAtom.OBJECTTYPE_ARTICLE ) ||
                ! ( right.getObjectType() == IOAtom.OBJECTTYPE_ARTICLE )
            ) {
                return false;
            }

            if ( ! ( attributeIsType( "type" ) ) ) {
                return false;
            }
        }

        else {
            // Every other category fails validation, including the known ones such as
            // PoolInSection, PersonSectionRole and ArticleInTopic.
            return false;
        }

        return true;

    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Calling getAttributes here creates an empty attribute map as a side effect when none
        // exists.
        buffer.append( "\nIORelation(" ).append( getCategory().id ).append( ", " ).append( id ).append("). left" ).append(
                getLeft() ).append( ". right" ).append( getRight() ).append( ". attr" ).append( getAttributes() );
        return buffer.toString();
    }

    /**
     * Category defines no hashCode, so it adds its identity hash. Equal relations share the same
     * constant, so their hashes still agree.
     */
    public int hashCode() {
        return new HashCodeBuilder()
        .append( new IOHashKeyWrapper( getLeft() ) )
        .append( new IOHashKeyWrapper( getRight() ) )
        .append( getCategory() )
        .append( getAttributes() )
        .toHashCode();
		}

    /**
     * Because the ends go through IOHashKeyWrapper, a relation to person 12 equals one to
     * reference entity 12 when category and attributes match. Two relations with different ids can
     * also be equal.
     */
    public boolean equals( Object obj ) {
        if ( obj instanceof IORelation ) {
            IORelation rel = ( IORelation ) obj;

            return new EqualsBuilder()
               .append( new IOHashKeyWrapper( getLeft() ),  new IOHashKeyWrapper( rel.getLeft() ) )
               .append( new IOHashKeyWrapper( getRight() ), new IOHashKeyWrapper( rel.getRight() ) )
               .append( getCategory(),     rel.getCategory() )
               .append( getAttributes(),   rel.getAttributes() )
               .isEquals();
        }

        return false;
    }    
}
