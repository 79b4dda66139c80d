/*
 * Declares no methods; it only marks the types that implement it.
 */
package neo.xredsys.api;

public interface StagedEventListener {
}
