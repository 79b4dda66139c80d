package neo.xredsys.plugin;

/**
 * A PluginService implements a named service that is invoked with a
 * request and a response.
*/
public interface PluginService
{
  void setName( String pName );

  /**
   * Input comes from the request's attributes; results and success go into the response.
   */
  void service( ServiceRequest pRequest, ServiceResponse pResponse );
}
