package neo.xredsys.api;

import java.util.Comparator;

/**
 * Compares an IOObject or a hash key by the value of
 * their object types. Other objects count as type -1.
 *
 */
public class ObjectTypeComparator
        implements Comparator {

    /**
     * Compares its two arguments for order.  Returns a negative integer,
     * zero, or a positive integer as the first argument is less than, equal
     * to, or greater than the second.<p>
     * <p/>
     * @param o1 the first object to be compared.
     * @param o2 the second object to be compared.
     * @return a negative integer, zero, or a positive integer as the
     * first argument is less than, equal to, or greater than the
     * second.
     */
    public int compare(
        Object o1,
        Object o2) {
        // Uses explicit comparisons instead of one - two, which could overflow for extreme type
        // values.
        int one = this.findObjectType(o1);
        int two = this.findObjectType(o2);

        if (one < two) {
            return -1;
        } else if (one > two) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Objects that are neither IOObject nor IOHashKey count as -1 and sort before any nonnegative
     * type. Null also gives -1 because instanceof is false.
     */
    protected int findObjectType(Object ob) {
        if (ob instanceof IOObject) {
            return ((IOObject) ob).getObjectType();
        } else if (ob instanceof IOHashKey) {
            return ((IOHashKey) ob).getObjectType();
        } else {
            return -1;
        }
    }

    /**
     * Checks whether another object is equal to this one
     * @param obj
     * @return true if the other object is an ObjectTypeComparator, otherwise false
     */
    public boolean equals(Object obj) {
        // The comparator has no fields, so every instance, including subclass instances, counts as
        // equal.
        if (obj instanceof ObjectTypeComparator) {
            return true;
        } else {
            return false;
        }
    }

}
