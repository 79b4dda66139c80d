/*
 * Reads and writes one named JavaBean property by reflection and reports failures as SQLException.
 * getBeanInfo supplies the BeanInfo for each class. It prefers a companion class named after the
 * bean with a "BeanInfo" suffix, otherwise it asks the Introspector, and it caches the result in a
 * static map shared by all instances. Each Property finds its descriptor by name and caches the
 * descriptor, getter, setter and type on first use. readPropertyValue and writePropertyValue
 * invoke the cached methods and turn reflection failures into SQLException.
 */
package neo.xredsys.services.fossil;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Property {

    public static final String CLASS_VERSION = "$Id: //depot/vendor/engine/branches/5.7/engine-core/src/main/java/neo/xredsys/services/fossil/Property.java#1 $";

    Class mBeanClass;
    String mPropertyName;
    Method mPropertyReadMethod;
    Method mPropertyWriteMethod;
    PropertyDescriptor mDescriptor;
    Class mPropertyType;
    static Object[] sZeroArgument = new Object[0];

    /**
     * Keyed by bean class. The check-then-put in getBeanInfo is not atomic, so two threads that
     * miss at once may each build a BeanInfo, and the later put replaces the earlier one.
     */
    static Map sBeanInfoCache = Collections.synchronizedMap(new HashMap());

    public static BeanInfo getBeanInfo(Class pBeanClass) throws IntrospectionException {
        BeanInfo zInfo = (BeanInfo) sBeanInfoCache.get(pBeanClass);
        if (zInfo != null)
            return zInfo;

        String zClassName = pBeanClass.getName() + "BeanInfo";

        // Any failure to load, create or cast the companion class leaves zInfo null and falls
        // through to introspection. This includes a class that exists but is not a BeanInfo.
        try {
            zInfo = (BeanInfo) instantiate(pBeanClass, zClassName);
        }
        catch (Exception pEx) {
        }

        // A companion is kept only if it stands alone: it must offer no additional BeanInfo and
        // must return non-null descriptor arrays. Otherwise the Introspector result is used
        // instead.
        if ((zInfo == null) ||
            (zInfo.getAdditionalBeanInfo() != null) ||
            (zInfo.getBeanDescriptor() == null) ||
            (zInfo.getEventSetDescriptors() == null) ||
            (zInfo.getPropertyDescriptors() == null) ||
            (zInfo.getMethodDescriptors() == null)) {
            zInfo = Introspector.getBeanInfo(pBeanClass);
        }

        sBeanInfoCache.put(pBeanClass, zInfo);
        return zInfo;
    }

    static Object instantiate(Class pClass, String pClassName) throws java.lang.InstantiationException, java.lang.IllegalAccessException,
        java.lang.ClassNotFoundException {
        // The bean's own loader is tried first so a companion packaged with the bean is found.
        // Classes from the bootstrap loader report a null loader and go straight to Class.forName,
        // which also serves as the retry when the first attempt throws.
        ClassLoader zClassLoader = pClass.getClassLoader();
        if (zClassLoader != null) {
            try {
                Class zBeanClass = zClassLoader.loadClass(pClassName);
                return zBeanClass.newInstance();
            }
            catch (Exception pEx) {
                // Just drop through...
            }
        }
        Class zBeanClass = Class.forName(pClassName);
        return zBeanClass.newInstance();
    }

    public Property(Class pBeanClass, String pPropertyName) {
        mBeanClass = pBeanClass;
        mPropertyName = pPropertyName;
    }

    public Class getBeanClass() {
        return mBeanClass;
    }

    /**
     * Searches the descriptors by exact name once, under the lock. If nothing matches, mDescriptor
     * stays null, so every later call searches again and ends in the NullPointerException below.
     */
    public PropertyDescriptor getPropertyDescriptor() throws IntrospectionException {
        if (mDescriptor == null) {
            synchronized (this) {
                if (mDescriptor == null) {
                    BeanInfo zInfo = getBeanInfo(getBeanClass());
                    PropertyDescriptor[] zDescriptors = zInfo.getPropertyDescriptors();
                    for (int i = 0, c = zDescriptors.length; i < c; i++) {
                        PropertyDescriptor zDescriptor = zDescriptors[i];
                        if (zDescriptor.getName().equals(getPropertyName())) {
                            mDescriptor = zDescriptor;
                            break;
                        }
                    }
                }
            }
        }
        if (mDescriptor == null)
            throw new NullPointerException("Could not find an PropertyDescriptor for property=" + getPropertyName());
        return mDescriptor;
    }

    public String getPropertyName() {
        return mPropertyName;
    }

    Method getPropertyReadMethod() throws IntrospectionException {
        if (mPropertyReadMethod == null) {
            synchronized (this) {
                if (mPropertyReadMethod == null) {
                    mPropertyReadMethod = getPropertyDescriptor().getReadMethod();
                    if (mPropertyReadMethod == null)
                        throw new IntrospectionException("No read method for property " + getBeanClass() + '.' + getPropertyName());
                }
            }
        }
        return mPropertyReadMethod;
    }

    /**
     * Primitive properties yield primitive classes such as int.class, and isPrimitive relies on
     * this.
     */
    public Class getPropertyType() throws IntrospectionException {
        if (mPropertyType == null) {
            synchronized (this) {
                mPropertyType = getPropertyDescriptor().getPropertyType();
            }
        }
        return mPropertyType;
    }

    Method getPropertyWriteMethod() throws IntrospectionException {
        if (mPropertyWriteMethod == null) {
            synchronized (this) {
                if (mPropertyWriteMethod == null) {
                    mPropertyWriteMethod = getPropertyDescriptor().getWriteMethod();
                    if (mPropertyWriteMethod == null)
                        throw new IntrospectionException("No write method for property " + getBeanClass() + '.' + getPropertyName());
                }
            }
        }
        return mPropertyWriteMethod;
    }

    /**
     * Only IntrospectionException maps to false. An unknown property name arrives as the
     * NullPointerException from getPropertyDescriptor and propagates.
     */
    public boolean isPrimitive() {
        try {
            return getPropertyType().isPrimitive();
        }
        catch (IntrospectionException pEx) {
            return false;
        }
    }

    public Object readPropertyValue(Object pBean) throws SQLException {
        try {
            Method zMethod = getPropertyReadMethod();
            // Method.invoke boxes primitive getter results, so an int property comes back as an
            // Integer.
            return zMethod.invoke(pBean, sZeroArgument);
        }
        catch (IntrospectionException pEx) {
            throw new SQLException("Unable to read property value " + getBeanClass() + "." + getPropertyName() + ": " + pEx);
        }
        catch (IllegalAccessException pEx) {
            throw new SQLException("Unable to read property value " + getBeanClass() + "." + getPropertyName() + ": " + pEx);
        }
        catch (IllegalArgumentException pEx) {
            throw new SQLException("Unable to read property value " + getBeanClass() + "." + getPropertyName() + ": " + pEx);
        }
        catch (InvocationTargetException pEx) {
            throw new SQLException("Unable to read property value " + getBeanClass() + "." + getPropertyName() + ": " + pEx);
        }
    }

    public void writePropertyValue(Object pBean, Object pValue) throws SQLException {
        try {
            Method zMethod = getPropertyWriteMethod();
            // For a primitive setter, a null or wrongly typed value makes invoke throw
            // IllegalArgumentException, which is reported as the SQLException below. Each
            // exception is only quoted in the message, not attached as a cause.
            Object[] zArguments = new Object[] {pValue};
            zMethod.invoke(pBean, zArguments);
        }
        catch (IntrospectionException pEx) {
            throw new SQLException("Unable to write property value " + getBeanClass() + "." + getPropertyName() + ": " + pEx);
        }
        catch (IllegalAccessException pEx) {
            throw new SQLException("Unable to write property value " + getBeanClass() + "." + getPropertyName() + ": " + pEx);
        }
        catch (IllegalArgumentException pEx) {
            throw new SQLException("Unable to write property value " + getBeanClass() + "." + getPropertyName() + ": " + pEx);
        }
        catch (InvocationTargetException pEx) {
            throw new SQLException("Unable to write property value " + getBeanClass() + "." + getPropertyName() + ": " + pEx);
        }
    }

}
