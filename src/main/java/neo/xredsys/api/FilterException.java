/*
 * Unchecked exception for filter failures that can carry a fatal flag, which stays false unless a
 * constructor taking it is used, and a filter name.
 */
package neo.xredsys.api;

public class FilterException extends RuntimeException {

    private boolean mIsErrorFatal;
    private String mFilterName; // there is no guarantee this will be set

    public FilterException() {
    }

    public FilterException(String pMessage) {
        super(pMessage);
    }

    public FilterException(String pMessage, boolean isErrorFatal) {
        super(pMessage);
        mIsErrorFatal = isErrorFatal;
    }

    public FilterException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }

    public FilterException(Throwable pCause) {
        super(pCause);
    }

    public FilterException(String pMessage, Throwable pCause,
                           boolean pFatalError) {
        super(pMessage, pCause);
        mIsErrorFatal = pFatalError;
    }

    public FilterException(Throwable pCause, boolean pFatalError) {
        super(pCause);
        mIsErrorFatal = pFatalError;
    }

    /**
     * Package-private: wraps an existing FilterException, copying its message and fatal flag and
     * keeping it as the cause, then records which filter raised it; only this constructor sets the
     * filter name, so getFilterName returns null otherwise.
     */
    FilterException(FilterException pCause, String pFilterName) {
        this(pCause.getMessage(), pCause, pCause.isErrorFatal());
        mFilterName = pFilterName;
    }

    public boolean isErrorFatal() {
        return mIsErrorFatal;
    }

    /**
     * @return the name of the filter or null
     */
    public String getFilterName() {
        return mFilterName;
    }
}
