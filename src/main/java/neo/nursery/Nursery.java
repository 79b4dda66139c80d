package neo.nursery;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.drasatia.nursery.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The nursery: a {@link Bus} that builds components from a configuration layer.
 * <p>
 * The configuration holds one properties file per component path: the
 * component <code>/io/api/API</code> is configured by <code>io/api/API.properties</code>.
 * The key <code>$class</code> names the component's class; every other key is a
 * property, set through the setter <code>setFoo</code> or, failing that, a field
 * <code>mFoo</code> marked with {@link Inject}. A value for a property of a type that
 * is not a string, number, boolean, enumeration, URI or file is the path of another
 * component. Lists and arrays take comma separated values. A key
 * <code>foo.name</code> calls <code>addFoo(name, value)</code>. Values may use
 * <code>${name}</code> or <code>${name:default}</code> for system properties.
 * <p>
 * Layers are read in order, and a later layer overrides the values of an earlier one.
 * The first layer is the <code>nursery</code> folder on the classpath. A class with
 * no public constructor without arguments is taken from its static
 * <code>getInstance()</code> where it has one.
 * <p>
 * A component is created when it is first looked up, its properties are set, and it is
 * started: a {@link NurseryService}, or a bean with a public <code>doStartService()</code>.
 * {@link #start()} looks up the components that <code>Initial.properties</code> lists as
 * <code>initialServices</code>, in that order; {@link #stop()} stops every started
 * component in reverse order. A service whose start throws an
 * <code>IllegalStateException</code> stays idle and the start goes on; any other failure
 * fails the start.
 */
public class Nursery implements Bus {

    private static final Logger LOGGER = Logger.getLogger(Nursery.class);

    /** The classpath folder of the shipped configuration layer. */
    public static final String CLASSPATH_LAYER = "nursery";

    private static final String CLASS_KEY = "$class";

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}:]+)(?::([^}]*))?\\}");

    private final Nursery mParent;

    private final List<File> mFolders;

    private final List<Nursery> mChildren = new ArrayList<Nursery>();

    private final Map<String, Object> mComponents = new LinkedHashMap<String, Object>();

    private final Map<Object, String> mNames = new IdentityHashMap<Object, String>();

    private final List<Object> mStarted = new ArrayList<Object>();

    /**
     * Creates a nursery over the shipped layer and the given folders, in that order.
     */
    public Nursery(List<File> pFolders) {
        this(null, pFolders);
    }

    /**
     * Creates a child of the given nursery. It builds the components that its own
     * folders configure and hands every other lookup to its parent.
     */
    public Nursery(Nursery pParent, List<File> pFolders) {
        mParent = pParent;
        mFolders = new ArrayList<File>(pFolders);
        if (pParent != null) {
            synchronized (pParent) {
                pParent.mChildren.add(this);
            }
        }
    }

    /**
     * Looks up the initial services in the order that <code>Initial.properties</code> lists them.
     *
     * @throws BusException if one of them can not be created or started
     */
    public void start() throws BusException {
        Properties initial = readConfiguration("/Initial");
        if (initial == null) {
            throw new BusException("No Initial.properties in the configuration");
        }
        for (String name : split(expand(initial.getProperty("initialServices", "")))) {
            lookup(name);
        }
        LOGGER.info("Started " + mStarted.size() + " components");
    }

    /**
     * Stops the started components in the reverse order of their start.
     */
    public void stop() {
        List<Nursery> children;
        synchronized (this) {
            children = new ArrayList<Nursery>(mChildren);
        }
        for (Nursery child : children) {
            child.stop();
        }
        synchronized (this) {
            stopOwn();
        }
    }

    private void stopOwn() {
        for (int i = mStarted.size() - 1; i >= 0; i--) {
            Object component = mStarted.get(i);
            try {
                invokeLifecycle(component, "doStopService");
                LOGGER.info("Stopped " + mNames.get(component));
            } catch (Exception e) {
                LOGGER.error("Failed to stop " + mNames.get(component), e);
            }
        }
        mStarted.clear();
        mComponents.clear();
        mNames.clear();
    }

    public synchronized Object lookup(String pName) throws BusException {
        Object component = mComponents.get(pName);
        if (component != null) {
            return component;
        }
        Properties configuration = readConfiguration(pName);
        if (configuration == null) {
            if (mParent != null) {
                return mParent.lookup(pName);
            }
            throw new BusException("There is no component '" + pName + "' in the configuration");
        }
        return create(pName, configuration);
    }

    public Object lookupSafe(String pName) {
        try {
            return lookup(pName);
        } catch (BusException e) {
            // a path that no layer configures is only looked for; a configured one that fails is an error
            boolean configured;
            try {
                configured = isAvailable(pName);
            } catch (BusException unreadable) {
                configured = true;
            }
            if (configured) {
                LOGGER.error(e.getMessage(), e.getCause());
            } else {
                LOGGER.debug(e.getMessage());
            }
            return null;
        }
    }

    public synchronized boolean isAvailable(String pName) throws BusException {
        return mComponents.containsKey(pName) || readConfiguration(pName) != null
                || (mParent != null && mParent.isAvailable(pName));
    }

    public synchronized String getComponentNameFor(Object pComponent) throws BusException {
        String name = mNames.get(pComponent);
        if (name == null) {
            if (mParent != null) {
                return mParent.getComponentNameFor(pComponent);
            }
            throw new BusException(pComponent + " is not a component of this bus");
        }
        return name;
    }

    public synchronized Iterator<String> getComponentNames() {
        return new ArrayList<String>(mComponents.keySet()).iterator();
    }

    public synchronized Bus[] getChildren() {
        return mChildren.toArray(new Bus[mChildren.size()]);
    }

    private Object create(String pName, Properties pConfiguration) throws BusException {
        String className = pConfiguration.getProperty(CLASS_KEY);
        if (StringUtils.isBlank(className)) {
            throw new BusException("The component '" + pName + "' names no " + CLASS_KEY);
        }
        Object component;
        try {
            component = instantiate(Class.forName(className.trim()));
        } catch (Exception e) {
            throw new BusException("Could not create the component '" + pName + "' of " + className + ": " + e, e);
        }
        mComponents.put(pName, component);
        mNames.put(component, pName);
        try {
            for (String key : new java.util.TreeSet<String>(pConfiguration.stringPropertyNames())) {
                if (!key.startsWith("$")) {
                    try {
                        setProperty(component, key, expand(pConfiguration.getProperty(key)));
                    } catch (IllegalStateException e) {
                        throw new BusException("Failed to set the property '" + key + "' of the component '" + pName
                                + "': " + e.getMessage(), e);
                    }
                }
            }
            if (invokeLifecycle(component, "doStartService")) {
                mStarted.add(component);
                LOGGER.info("Started " + pName + " (" + className.trim() + ")");
            }
        } catch (IllegalStateException e) {
            mStarted.add(component);
            LOGGER.warn("The component '" + pName + "' is idle: " + e.getMessage());
        } catch (BusException e) {
            forget(pName, component);
            throw e;
        } catch (Exception e) {
            forget(pName, component);
            throw new BusException("Failed to start the component '" + pName + "': " + e.getMessage(), e);
        }
        return component;
    }

    private void forget(String pName, Object pComponent) {
        mComponents.remove(pName);
        mNames.remove(pComponent);
    }

    /**
     * Creates the component through its public constructor without arguments, else through
     * its static <code>getInstance()</code>, else through its non-public constructor.
     */
    private static Object instantiate(Class<?> pClass) throws Exception {
        Constructor<?> constructor = null;
        try {
            constructor = pClass.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            // no constructor without arguments: take the instance
        }
        if (constructor == null || !Modifier.isPublic(constructor.getModifiers())
                || !Modifier.isPublic(pClass.getModifiers())) {
            try {
                Method getInstance = pClass.getMethod("getInstance");
                if (Modifier.isStatic(getInstance.getModifiers())) {
                    getInstance.setAccessible(true);
                    return getInstance.invoke(null);
                }
            } catch (NoSuchMethodException e) {
                // no instance method: use the constructor
            }
        }
        if (constructor == null) {
            throw new NoSuchMethodException(pClass.getName() + " has neither a constructor without arguments nor getInstance()");
        }
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /**
     * Calls the named lifecycle method if the component has one.
     *
     * @return true if the component has the method
     */
    private static boolean invokeLifecycle(Object pComponent, String pMethod) throws Exception {
        Method method;
        try {
            method = pComponent.getClass().getMethod(pMethod);
        } catch (NoSuchMethodException e) {
            return false;
        }
        try {
            method.invoke(pComponent);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw (Error) cause;
        }
        return true;
    }

    private void setProperty(Object pComponent, String pKey, String pValue) throws Exception {
        String capitalized = StringUtils.capitalize(pKey);
        for (Method method : pComponent.getClass().getMethods()) {
            if (method.getName().equals("set" + capitalized) && method.getParameterTypes().length == 1
                    && accepts(method.getParameterTypes()[0], pValue)) {
                invoke(pComponent, method, convert(method.getGenericParameterTypes()[0], pValue));
                return;
            }
        }
        for (Class<?> c = pComponent.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField("m" + capitalized);
                if (field.isAnnotationPresent(Inject.class)) {
                    field.setAccessible(true);
                    field.set(pComponent, convert(field.getGenericType(), pValue));
                    return;
                }
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        int dot = pKey.indexOf('.');
        if (dot > 0) {
            String adder = "add" + StringUtils.capitalize(pKey.substring(0, dot));
            for (Method method : pComponent.getClass().getMethods()) {
                if (method.getName().equals(adder) && method.getParameterTypes().length == 2
                        && accepts(method.getParameterTypes()[1], pValue)) {
                    Type[] types = method.getGenericParameterTypes();
                    invoke(pComponent, method, convert(types[0], pKey.substring(dot + 1)), convert(types[1], pValue));
                    return;
                }
            }
        }
        throw new BusException("The component '" + mNames.get(pComponent) + "' of " + pComponent.getClass().getName()
                + " has no property '" + pKey + "'");
    }

    private static void invoke(Object pComponent, Method pMethod, Object... pArguments) throws Exception {
        try {
            pMethod.invoke(pComponent, pArguments);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw (Error) cause;
        }
    }

    /**
     * Answers true if a value can be given to a setter of the type: a component path
     * for any type but the simple ones.
     */
    private static boolean accepts(Class<?> pType, String pValue) {
        return isSimple(pType) || pType.isArray() || Collection.class.isAssignableFrom(pType)
                || pValue.trim().startsWith("/");
    }

    private static boolean isSimple(Class<?> pType) {
        return pType.isPrimitive() || pType == String.class || Number.class.isAssignableFrom(pType)
                || pType == Boolean.class || pType == Character.class || pType.isEnum() || pType == URI.class
                || pType == URL.class || pType == File.class || pType == Class.class;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Object convert(Type pType, String pValue) throws Exception {
        Class<?> type = pType instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) pType).getRawType()
                : pType instanceof Class ? (Class<?>) pType : Object.class;
        String value = pValue.trim();
        if (type == String.class || type == Object.class && !value.startsWith("/")) {
            return pValue;
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value);
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(value);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value);
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(value);
        }
        if (type == float.class || type == Float.class) {
            return Float.valueOf(value);
        }
        if (type == short.class || type == Short.class) {
            return Short.valueOf(value);
        }
        if (type == byte.class || type == Byte.class) {
            return Byte.valueOf(value);
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(value);
        }
        if (type == BigInteger.class) {
            return new BigInteger(value);
        }
        if (type == char.class || type == Character.class) {
            return value.charAt(0);
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, value);
        }
        if (type == URI.class) {
            return new URI(value);
        }
        if (type == URL.class) {
            return new URL(value);
        }
        if (type == File.class) {
            return new File(value);
        }
        if (type == Class.class) {
            return Class.forName(value);
        }
        if (type.isArray()) {
            List<String> values = split(pValue);
            Object array = Array.newInstance(type.getComponentType(), values.size());
            for (int i = 0; i < values.size(); i++) {
                Array.set(array, i, convert(type.getComponentType(), values.get(i)));
            }
            return array;
        }
        if (Collection.class.isAssignableFrom(type)) {
            Type element = pType instanceof ParameterizedType
                    ? ((ParameterizedType) pType).getActualTypeArguments()[0] : Object.class;
            Collection collection = Set.class.isAssignableFrom(type) ? new HashSet() : new ArrayList();
            for (String item : split(pValue)) {
                collection.add(convert(element, item));
            }
            return collection;
        }
        return lookup(value);
    }

    private static List<String> split(String pValue) {
        List<String> values = new ArrayList<String>();
        for (String value : pValue.split(",")) {
            if (value.trim().length() > 0) {
                values.add(value.trim());
            }
        }
        return values;
    }

    private static String expand(String pValue) {
        Matcher matcher = VARIABLE.matcher(pValue);
        StringBuffer expanded = new StringBuffer();
        while (matcher.find()) {
            String value = System.getProperty(matcher.group(1), matcher.group(2));
            matcher.appendReplacement(expanded, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(expanded);
        return expanded.toString();
    }

    /**
     * Reads the configuration of a component from every layer, later layers overriding.
     *
     * @return the merged properties, or null if no layer configures the component
     */
    private Properties readConfiguration(String pName) throws BusException {
        String file = pName.substring(1) + ".properties";
        Properties properties = null;
        try {
            InputStream in = Nursery.class.getClassLoader().getResourceAsStream(CLASSPATH_LAYER + "/" + file);
            if (in != null && mParent == null) {
                properties = load(properties, in);
            } else if (in != null) {
                in.close();
            }
            for (File folder : mFolders) {
                File layerFile = new File(folder, file);
                if (layerFile.isFile()) {
                    properties = load(properties, new java.io.FileInputStream(layerFile));
                }
            }
        } catch (IOException e) {
            throw new BusException("Could not read the configuration of '" + pName + "': " + e, e);
        }
        return properties;
    }

    private static Properties load(Properties pProperties, InputStream pIn) throws IOException {
        Properties properties = pProperties == null ? new Properties() : pProperties;
        try {
            properties.load(pIn);
        } finally {
            pIn.close();
        }
        return properties;
    }

    /**
     * Starts the program: the shipped configuration layer, then each folder given as an
     * argument, runs until the process is stopped, and stops the components at shutdown.
     */
    public static void main(String[] pArguments) throws Exception {
        List<File> folders = new ArrayList<File>();
        for (String argument : pArguments) {
            folders.add(new File(argument));
        }
        final Nursery nursery = new Nursery(folders);
        GlobalBus.setGlobalBus(nursery);
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread("nursery-shutdown") {
            @Override
            public void run() {
                nursery.stop();
                stopped.countDown();
            }
        });
        try {
            nursery.start();
        } catch (BusException e) {
            LOGGER.fatal("The start failed: " + e.getMessage(), e);
            System.exit(1);
        }
        stopped.await();
    }
}
