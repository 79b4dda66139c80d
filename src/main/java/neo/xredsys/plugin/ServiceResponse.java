package neo.xredsys.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * The ServiceResponse is an object passed as argument to a service method
 * and is responsible for notifying the caller of the results of the service.
 * Plugins can signal the results using this class or design their own
 * class which can then be passed using the setAttribute method.
 */
public final class ServiceResponse
{
  /**
   * Null keys and values are allowed, and setting a name again replaces the earlier value.
   */
  private Map mAttributes = new HashMap();
  /**
   * Defaults to false until setSuccess is called.
   */
  private boolean mSuccess;

  /**
   * Returns the attribute with name=pAttributeName or null if no such
   * atttribute exists.
   *
   * @param  pAttributeName the name of the required attribute whith which it
   *         was added using setAttribute
   * @return object the object for requested attribute
   */
  public Object getAttribute( final String pAttributeName )
  {
    return mAttributes.get( pAttributeName );
  }

  /**
   * Set an attribute for passing to the caller.
   *
   * @param  pAttributeName the name for this attribute
   * @param  pObject the value of the attribute
   */
  public void setAttribute( final String pAttributeName, final Object pObject )
  {
    mAttributes.put( pAttributeName, pObject );
  }

  /**
   * Returns true if the service setup some type of result in the response
   * that is meant to be displayed for success.
   */
  public boolean isSuccess()
  {
    return mSuccess;
  }

  /**
   * Set whether this response is considered a success.
   */
  void setSuccess( final boolean pSuccess )
  {
    mSuccess = pSuccess;
  }

  /**
   * Returns all the attributes set; modifying the returned map will not
   * affect the attribute set in this response.
   */
  public Map getAllAttributes()
  {
    // A shallow copy: the map is new but the attribute values are the same objects.
    Map map = new HashMap();
    map.putAll( mAttributes );

    return map;
  }
}
