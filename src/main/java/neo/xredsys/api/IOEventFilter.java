package neo.xredsys.api;

/**
 * An <CODE>IOEventFilter</CODE> is used to process events. These filters work globally for the
 * core API.<br><br>
 */

public interface IOEventFilter {

    /**
     * This method decides wether the specified event is accepted for further processing.<br><br>
     * @param ev An incoming event.
     * @return <CODE>true</CODE> if accepted.
     * @exception Exception in case of error.
     */
    public boolean acceptEvent( IOEvent ev ) throws Exception;

} // IOEventFilter
