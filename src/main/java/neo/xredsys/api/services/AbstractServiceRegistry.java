/*
 * Registry of services of type S. Services given through addService are copied into the running
 * list on each start. Then providers named in META-INF/services resources for S's class are
 * created and appended. Iteration requires the service to be running, and getServices returns an
 * empty list when it is not. Subclasses can adapt each running service by overriding
 * decorateService, and can hook start and stop through startRegistry and stopRegistry.
 */
package neo.xredsys.api.services;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import neo.nursery.AbstractNurseryService;
import neo.util.collection.TransformingList;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.functors.NOPTransformer;

public abstract class AbstractServiceRegistry<S> extends AbstractNurseryService
	implements Iterable<S>
{
	public static final String CLASS_VERSION =
		"$Change: 146390 $ $DateTime: 2013/12/04 12:04:41 $ $Author: sai $";


	protected AbstractServiceRegistry()
	{
	
	}

	/**
	 * Services added through addService. They survive restarts and are copied into runningServices
	 * on each start.
	 */
	List<S> configuredServices = new ArrayList<S>();

	/**
	 * Live services, including providers loaded from the classpath. decorateService is wired in as
	 * a transformer of this list.
	 */
	List<S> runningServices = new TransformingList(new Transformer(){
		public Object transform(Object input)
		{
			return decorateService((S)input);
		}
	},NOPTransformer.getInstance());                       
	
	/**
	 * Milliseconds of the last start, or of an addService while running. It stays 0 until then, so
	 * getLastModified gives the epoch.
	 */
	private long lastModifiedDate;

	public final List<S> getServices()
	{
		// Copies the iterator's elements into a read-only list while running, instead of failing
		// when stopped.
		if (isServiceRunning())
			return Collections.unmodifiableList(IteratorUtils.toList(iterator()));
		else 
			return Collections.emptyList();
	}

	public void addService(String pName, S pService)
	{
		// While running, the new service joins the live list at once and the modification time
		// moves on. It is always kept in configuredServices.
		if (isServiceRunning())
		{
			runningServices.add(pService);
			lastModifiedDate = System.currentTimeMillis();
		}
		configuredServices.add(pService);
	}

	public Date getLastModified()
	{
		return new Date(lastModifiedDate);
	}

	protected void startRegistry()
	  throws Exception
	{}

	protected final void startService()
    	throws Exception
	{
		// Clearing first keeps a restart from duplicating entries. startRegistry runs before the
		// configured services are copied, and classpath providers are appended after them.
		runningServices.clear();
		startRegistry();
		runningServices.addAll(configuredServices); 

		// plugg inn java.util.ServiceLoader-funksjonalitet.
   		loadServicesFromClasspath();

		lastModifiedDate = System.currentTimeMillis();
	}

	protected final void stopService()
	    	throws Exception
	{
		runningServices.clear();
		stopRegistry();
	}

	protected void stopRegistry()
		throws Exception
	{}

	@SuppressWarnings("unchecked")
	public Iterator<S> iterator()
	{
		assertServiceRunning();
		
		return uncheckedIterator();
	}

	@SuppressWarnings("unchecked")
	Class<? extends Class<?>> getClassOfS()
	{
		// Climbs the superclass chain to the first generic superclass with type arguments and
		// returns its first argument. For example, class A extends AbstractServiceRegistry<Foo>
		// yields Foo. Some superclass must be declared with a concrete class argument.
		Type superType = getClass().getGenericSuperclass();
		Class<?> superClass = getClass();
		while (!(superType instanceof ParameterizedType))
		{
			superClass = superClass.getSuperclass();
			superType = superClass.getGenericSuperclass();
		}
		ParameterizedType type = (ParameterizedType)superType;
		return (Class<? extends Class<?>>)type.getActualTypeArguments()[0];
	}

	@SuppressWarnings("unchecked")
	Iterator<S> uncheckedIterator()
	{
		return runningServices.iterator();
	}

	
	static final String SERVICES = "META-INF/services/";

    protected final void loadServicesFromClasspath(Class<?> pClass) {
		// Skipped whenever isServiceRunning() is true.
		if (isServiceRunning()) return;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// Every resource with this name visible to the context class loader is read. An
		// IOException while listing them is rethrown unchecked.
		String name = SERVICES + pClass.getName();
		try
		{
			Enumeration<URL> spiResources =
				loader.getResources(name);
			while (spiResources.hasMoreElements())
			{
				URL resource = spiResources.nextElement();
				createService(resource, loader);
			}
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
    }

	private void loadServicesFromClasspath() {
    	loadServicesFromClasspath(getClassOfS());
	}

	private void createService(URL pResource, ClassLoader pLoader)
	{
		// The resource is parsed as a properties file, so each class name is a key. Properties is
		// a hash table, so providers are created in no set order, not in file order.
		Properties classNames = new Properties();
		InputStream in = null;
		try
		{
			in = pResource.openStream();
			classNames.load(in);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					mLogger.error("Could not close resource '"+pResource+"'",e);
				}
			}
		}
		if (!classNames.isEmpty())
		{
			Set providerClassNames = classNames.keySet();
			for (Object providerClassName : providerClassNames)
			{
				String className = (String)providerClassName;
				try
				{
					// Each class is initialised with the given loader and built with its
					// no-argument constructor. A failure is logged and the remaining names are
					// still tried.
					Class<S> providerClass = (Class<S>)Class.forName(className,true,pLoader);
					S provider = providerClass.newInstance();
					runningServices.add(provider);
				}
				catch(Exception e)
				{
					mLogger.error("Could not create instance of class '"+className+"'",e);
				}
			}
		}
	}

	/**
	 * Default hook returns the service unchanged.
	 */
	protected S decorateService(S pProvider)
	{
		return pProvider;
	}

}
