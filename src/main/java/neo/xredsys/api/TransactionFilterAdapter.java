/*
 * Base filter whose hooks all do nothing, so a subclass overrides only those it needs. It starts
 * enabled with errors not fatal, and setters change both flags.
 */
package neo.xredsys.api;

public class TransactionFilterAdapter implements TransactionFilter {
	/**
	 * False by default, because boolean fields start false.
	 */
	private boolean mErrorsAreFatal;
	private boolean mEnabled = true;
	
	public void doCreate(IOTransaction pTransaction) throws FilterException {
		/* empty */
	}

	public void doDelete(IOTransaction pTransaction) throws FilterException {
		/* empty */
	}

	public void doUpdate(IOTransaction pTransaction) throws FilterException {
		/* empty */
	}

    public void doStagedUpdate(IOTransaction pTransaction) throws FilterException {
        /* empty */
    }

    public void doStagedDelete(IOTransaction pTransaction) throws FilterException {
        /* empty */
    }
    
	public void setEnabled(boolean pEnabled) {
		mEnabled = pEnabled;
	}
	
	public boolean isEnabled() {
		return mEnabled;
	}

	public void setErrorsAreFatal(boolean pErrorsAreFatal) {
		mErrorsAreFatal = pErrorsAreFatal;
	}

	public boolean getErrorsAreFatal() {
		return mErrorsAreFatal;
	}
}
