/*
 * Hooks called for each kind of transaction change, staged ones included; each hook may throw
 * FilterException.
 */
package neo.xredsys.api;

public interface TransactionFilter {
	void doCreate(IOTransaction pTransaction) throws FilterException;
	void doDelete(IOTransaction pTransaction) throws FilterException;
	void doUpdate(IOTransaction pTransaction) throws FilterException;
	
    void doStagedUpdate(IOTransaction pTransaction) throws FilterException;
    void doStagedDelete(IOTransaction pTransaction) throws FilterException;
    
	boolean getErrorsAreFatal();
	boolean isEnabled();
}
