package neo.util;

import java.util.Date;

/**
 * An object that can be put in date order.
 */
public interface DateComparatorInterface
{
    /**
     * @return the date by which the object is sorted, may be null
     */
    Date getSortDate();
}
