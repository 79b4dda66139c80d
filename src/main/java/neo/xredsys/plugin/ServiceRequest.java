package neo.xredsys.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * The ServiceRequest is an object passed as argument to a service method
 * and provides the plugin with a Map of attributes.
 */
public final class ServiceRequest
{
  private Map mAttributes;

  /**
   * Creates a new ServiceRequest with no attributes.
   */
  public ServiceRequest()
  {
    // An empty HashMap, so getAttribute returns null for every name.
    this( new HashMap() );
  }

  /**
   * Create a new ServiceRequest using the Map as attributes.
   *
   * @param pValues Map of attributes used by plugins to retrieve initial
   *            values.
   */
  public ServiceRequest( final Map pValues )
  {
    // The map is kept by reference, so later changes by the caller show through getAttribute.
    // Passing null makes getAttribute throw.
    mAttributes = pValues;
  }

  public Object getAttribute( final String pAttributeName )
  {
    return mAttributes.get( pAttributeName );
  }
}
