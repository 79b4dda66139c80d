package neo.xredsys.api;

import neo.util.basket.BasketFilter;

/**
 * Basket filter for persons. The filter will return <code>true</code>
 * for Person objects and for key objects which reference a person.
 * 
 */
public class PersonBasketFilter
    implements BasketFilter {

    /**
     * Creates a new <code>PersonBasketFilter</code>.
     */
    public PersonBasketFilter() {
        super();
    }

    /**
     * Will return <code>true</code> if the argument is 
     * an instance of <code>neo.xredsys.api.Person</code>
     * or a <code>IOHashKey</code> which reference is a 
     * <code>neo.xredsys.api.Person</code>.
     *
     * @return <code>true</code> if allowed by the filter.
     * 
     * @see neo.util.basket.BasketFilter#acceptObject(Object).
     */
    public boolean acceptObject(Object object) {
        // A Person is accepted directly; a key is judged only by its object type.
        if(object instanceof Person)
            return true;
        if(object instanceof IOHashKey) {
            IOHashKey key = (IOHashKey)object;
            // object type 9 denotes a person
            if(key.getObjectType() == IOAtom.OBJECTTYPE_PERSON)
                return true;
        }            
        // Everything else is rejected, including null, since instanceof is false for null.
        return false;
    }    
}
