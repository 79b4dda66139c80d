package neo.xredsys.api;

/**
 * Single-method contract; what gets printed is left to implementations.
 */
public interface DebugManager {

	/**
	 * Prints debug information.
	 */
	void printDebug();

}
