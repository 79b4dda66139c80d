/*
 * Ordered, growable list of Property objects with three indexes built lazily over it. The indexes
 * hold the distinct bean classes in first-seen order, the properties grouped per class, and a map
 * from each property's position to its class's position. Each index is built once under the
 * instance lock and never rebuilt. All properties must therefore be added before the first call to
 * getBeanClasses, getClassProperties or getPropertyToClassTable.
 */
package neo.xredsys.services.fossil;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

public class PropertyList {

    public static final String CLASS_VERSION = "$Id: //depot/vendor/engine/branches/5.7/engine-core/src/main/java/neo/xredsys/services/fossil/PropertyList.java#1 $";

    Property[] mProperties;
    int mPropertyCount;

    public void addProperties(Property[] pProperties) {
        for (int i = 0; i < pProperties.length; i++)
            addProperty(pProperties[i]);
    }

    /**
     * Capacity starts at 4 and doubles when full. For example, the fifth add finds count 4 equal
     * to length 4, copies into an array of 8 and stores at index 4.
     */
    public synchronized void addProperty(Property pProperty) {
        if (mProperties == null)
            mProperties = new Property[4];
        if (mPropertyCount >= mProperties.length) {
            Property[] zProperties = new Property[mProperties.length * 2];
            System.arraycopy(mProperties, 0, zProperties, 0, mPropertyCount);
            mProperties = zProperties;
        }
        mProperties[mPropertyCount++] = pProperty;
    }

    Dictionary mClassToPropertyTable;
    Class[] mBeanClasses;

    public Class getBeanClass() {
        Class[] zClasses = getBeanClasses();
        if ((zClasses == null) || (zClasses.length < 1))
            return null;
        return zClasses[0];
    }

    /**
     * Classes keep the order of their first property, and null properties are skipped. Properties
     * of classes A, B, A give [A, B].
     */
    public Class[] getBeanClasses() {
        if (mBeanClasses == null) {
            synchronized (this) {
                if (mBeanClasses == null) {
                    int zProperties = getPropertyCount();
                    List zClasses = new ArrayList(zProperties + 1);
                    for (int i = 0; i < zProperties; i++) {
                        Property zProperty = getProperty(i);
                        if (zProperty == null)
                            continue;
                        Class zBeanClass = zProperty.getBeanClass();
                        if (zClasses.contains(zBeanClass))
                            continue;
                        zClasses.add(zBeanClass);
                    }
                    mBeanClasses = (Class[]) zClasses.toArray(new Class[zClasses.size()]);
                }
            }
        }

        return mBeanClasses;
    }

    /**
     * Each class's array grows by one copy per property and keeps list order. A class with no
     * properties returns null rather than an empty array.
     */
    public Property[] getClassProperties(Class pBeanClass) {
        if (mClassToPropertyTable == null) {
            synchronized (this) {
                if (mClassToPropertyTable == null) {
                    Hashtable zTable = new Hashtable();
                    for (int i = 0, c = getPropertyCount(); i < c; i++) {
                        Property zProperty = getProperty(i);
                        if (zProperty == null)
                            continue;
                        Property[] zProperties = (Property[]) zTable.get(zProperty.getBeanClass());
                        if (zProperties == null)
                            zProperties = new Property[1];
                        else {
                            Property[] zTempProperties = new Property[zProperties.length + 1];
                            System.arraycopy(zProperties, 0, zTempProperties, 0, zProperties.length);
                            zProperties = zTempProperties;
                        }
                        zProperties[zProperties.length - 1] = zProperty;
                        zTable.put(zProperty.getBeanClass(), zProperties);
                    }
                    mClassToPropertyTable = zTable;
                }
            }
        }

        return (Property[]) mClassToPropertyTable.get(pBeanClass);
    }

    /**
     * Trims the backing array to the count, keeps the trimmed array, and returns that internal
     * array itself. A later add then has to grow it again.
     */
    public Property[] getProperties() {
        if (mProperties == null)
            return new Property[0];
        if (mProperties.length != mPropertyCount) {
            Property[] zProperties = new Property[mPropertyCount];
            System.arraycopy(mProperties, 0, zProperties, 0, mPropertyCount);
            mProperties = zProperties;
        }
        return mProperties;
    }

    /**
     * Only the backing array's bounds are checked. An index at or above the count but inside
     * capacity returns null, and a list that never had an add throws NullPointerException.
     */
    public Property getProperty(int pIndex) {
        return mProperties[pIndex];
    }

    public int getPropertyCount() {
        return mPropertyCount;
    }

    int[] mPropertyToClassTable;

    /**
     * Entry i is the position of property i's class in getBeanClasses, so properties of A, B, A
     * give [0, 1, 0]. A null property keeps the default 0.
     */
    public int[] getPropertyToClassTable() {
        if (mPropertyToClassTable == null) {
            synchronized (this) {
                if (mPropertyToClassTable == null) {
                    Class[] zBeanClasses = getBeanClasses();
                    int zPropertyCount = getPropertyCount();
                    int[] zPropertyToClassTable = new int[zPropertyCount];
                    for (int i = 0; i < zPropertyCount; i++) {
                        Property zProperty = getProperty(i);
                        if (zProperty == null)
                            continue;
                        Class zBeanClass = zProperty.getBeanClass();
                        for (int j = 0; j < zBeanClasses.length; j++) {
                            if (zBeanClasses[j].equals(zBeanClass)) {
                                zPropertyToClassTable[i] = j;
                                break;
                            }
                        }
                    }

                    mPropertyToClassTable = zPropertyToClassTable;
                }
            }
        }
        return mPropertyToClassTable;
    }
}
