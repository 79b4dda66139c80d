package neo.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.commons.lang.ClassUtils;
import org.apache.log4j.Logger;

/**
 * Calls public methods by name, for parts that the engine may run without, such as an optional
 * manager whose class is looked up only when it is there. A method is chosen by its name and by
 * the arguments it accepts; primitive parameters take their wrapper objects.
 */
public final class Reflector
{
    private static final Logger LOGGER = Logger.getLogger(Reflector.class);

    private Reflector()
    {
        // not for instantiation
    }

    /**
     * Calls a public method on an object.
     *
     * @param pMethodName the name of the method
     * @param pArgs the arguments; null for none
     * @param pTarget the object to call the method on
     * @return what the method returned
     * @throws IllegalArgumentException if the object has no public method of that name that takes
     *         these arguments
     * @throws NestedException wrapping what the method threw, or a failed access
     */
    public static Object invoke(String pMethodName, Object[] pArgs, Object pTarget)
    {
        Method method = findMethod(pTarget.getClass(), pMethodName, pArgs, false);
        if (method == null)
        {
            throw new IllegalArgumentException("No public method " + pMethodName + " for the given arguments in "
                + pTarget.getClass().getName());
        }
        return call(method, pTarget, pArgs);
    }

    /**
     * Calls a public static method of a class named by a string, and answers null instead of
     * failing: when the class or the method is not there, or the method throws.
     *
     * @param pMethodName the name of the static method
     * @param pArgs the arguments; null for none
     * @param pClassName the fully qualified name of the class
     * @return what the method returned, or null
     */
    public static Object invokeSilently(String pMethodName, Object[] pArgs, String pClassName)
    {
        try
        {
            Class<?> type = Class.forName(pClassName);
            Method method = findMethod(type, pMethodName, pArgs, true);
            if (method == null)
            {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("No public static method " + pMethodName + " in " + pClassName);
                }
                return null;
            }
            return call(method, null, pArgs);
        }
        catch (Exception e)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Could not call " + pClassName + "." + pMethodName, e);
            }
            return null;
        }
        catch (LinkageError e)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Could not load " + pClassName, e);
            }
            return null;
        }
    }

    private static Object call(Method pMethod, Object pTarget, Object[] pArgs)
    {
        try
        {
            return pMethod.invoke(pTarget, pArgs == null ? new Object[0] : pArgs);
        }
        catch (InvocationTargetException e)
        {
            Throwable cause = e.getTargetException();
            if (cause instanceof RuntimeException)
            {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error)
            {
                throw (Error) cause;
            }
            throw new NestedException(pMethod.getName() + " failed: " + cause, cause);
        }
        catch (IllegalAccessException e)
        {
            throw new NestedException("Could not call " + pMethod.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Finds a public method of that name whose parameters take the arguments; a null argument
     * fits any parameter that is not primitive.
     */
    private static Method findMethod(Class<?> pType, String pName, Object[] pArgs, boolean pStatic)
    {
        int count = pArgs == null ? 0 : pArgs.length;
        Method[] methods = pType.getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            Method method = methods[i];
            if (!method.getName().equals(pName) || pStatic && !Modifier.isStatic(method.getModifiers()))
            {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != count)
            {
                continue;
            }
            boolean fits = true;
            for (int j = 0; j < count && fits; j++)
            {
                if (pArgs[j] == null)
                {
                    fits = !parameters[j].isPrimitive();
                }
                else
                {
                    fits = ClassUtils.isAssignable(pArgs[j].getClass(), parameters[j], true);
                }
            }
            if (fits)
            {
                return method;
            }
        }
        return null;
    }
}
