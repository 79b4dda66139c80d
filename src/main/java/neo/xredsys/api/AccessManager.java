/*
 * Marker interface with no methods.
 */
package neo.xredsys.api;

public interface AccessManager  {

}
