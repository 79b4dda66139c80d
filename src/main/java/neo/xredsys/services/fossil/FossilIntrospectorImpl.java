package neo.xredsys.services.fossil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This implementation of {@link
 * neo.xredsys.services.fossil.FossilIntrospector} handles three different
 * ways a bean might be connected with a {@link
 * neo.xredsys.services.fossil.Fossil} instance:
 * 
 * <dl>
 * <dt>explicitly registered
 * <dd>Someone calls the {@link #registerFossil} method, specifying
 * both the bean and the {@link neo.xredsys.services.fossil.Fossil}
 * instance which knows a lot about this bean.
 * 
 * <dt>implements the FossilFactory interface
 * <dd>Somehow, the bean class implements the {@link
 * FossilFactory} interface. That means that the introspector
 * can call the bean's {@link
 * FossilFactory#createFossil createFossil} method to obtain a new
 * {@link neo.xredsys.services.fossil.Fossil} instance.
 * 
 * <dt>a fossil class exist per bean class
 * <dd>When ordered to associate a bean object with a {@link
 * neo.xredsys.services.fossil.Fossil} instance, the FossilIntrospector
 * tries to load a fossil class with the same name as the bean class
 * with <code>"Fossil"</code> appended.
 * </dl>
 */

public class FossilIntrospectorImpl implements FossilIntrospector {

    public static final String CLASS_VERSION = "$Id: //depot/drasatia/engine/branches/5.7/engine-core/src/main/java/neo/xredsys/services/fossil/FossilIntrospectorImpl.java#1 $";

    /**
     * Keyed by bean class. Concurrent misses may each create a fossil, and the last put wins.
     */
    Map<Class<?>,Fossil> mCache;

    /**
     * Creates a new <code>FossilIntrospectorImpl</code> instance.
     */
    public FossilIntrospectorImpl() {
	mCache = new ConcurrentHashMap<>();
    }

    protected void addToCache(Class<?> pBeanClass, Fossil pFossil) {
	mCache.put(pBeanClass, pFossil);
    }

    /**
     * Given a bean class, the {@link neo.xredsys.services.fossil.Fossil}
     * instance which knows that particular bean is returned.
     */
    public Fossil getFossil(Class<?> pBeanClass) {
	// Lookup order is cache, then FossilFactory, then the class named "<bean>Fossil". A registered
	// fossil takes precedence over both.
	Fossil fossil = getFromCache(pBeanClass);
	if (fossil == null) {
	    fossil = getFromFossilFactory(pBeanClass);
	}

	if (fossil == null) {
	    fossil = getFromNamedFossilClass(pBeanClass);
	}

	// Returns null if all three fail. Failures are not cached, so every call tries again.
	return fossil;
    }

    Fossil getFromCache(Class<?> pBeanClass) {
	return mCache.get(pBeanClass);
    }

    /**
     * Get the fossil instance from the
     * {@link neo.xredsys.services.fossil.FossilFactory} interface on the
     * pBeanClass.
     */
    Fossil getFromFossilFactory(Class<?> pBeanClass) {
	if (FossilFactory.class.isAssignableFrom(pBeanClass)) {
	    try {
		// If the constructor is not accessible or instantiation fails, this returns null and the
		// named class is tried next.
		FossilFactory factory = (FossilFactory) pBeanClass.newInstance();
		Fossil fossil = factory.createFossil();
		addToCache(pBeanClass, fossil);
		return fossil;
	    } catch(IllegalAccessException e) {
		return null;
	    } catch(InstantiationException e) {
		return null;
	    }
	}

	return null;
    }

    /**
     * This is an attempt to to "guess" that a fossil class with the
     * same name as the pBeanClass exist.
     */
    Fossil getFromNamedFossilClass(Class<?> pBeanClass) {
	try {
	    Class<?> fossilClass =
		Class.forName(pBeanClass.getName() + "Fossil");

	    // A class with that name that is not a Fossil is ignored.
	    if (!Fossil.class.isAssignableFrom(fossilClass)) {
		return null;
	    }
	    try {
		Fossil fossil = (Fossil) fossilClass.newInstance();
		addToCache(pBeanClass, fossil);
		return fossil;
	    } catch(IllegalAccessException e) {
		return null;
	    } catch(InstantiationException e) {
		// no instance can be created, fall through to null
	    }
	} catch(ClassNotFoundException e) {
	    // no fossil class for this bean
	}

	return null;
    }

    /**
     * Explicitly register a {@link neo.xredsys.services.fossil.Fossil}
     * instance.
     */
    public void registerFossil(Class<?> pBeanClass, Fossil pFossil) {
	// Replaces any fossil already cached for the class. Neither argument may be null, since
	// ConcurrentHashMap rejects null keys and values.
	mCache.put(pBeanClass, pFossil);
    }

}
