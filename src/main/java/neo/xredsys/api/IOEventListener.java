package neo.xredsys.api;

/** The <CODE>IOEventListener</CODE> interface is the standard callback interface
 * for further processing of events. The event listener has to register itself at the
 * event manager for the events it wishes to receive.<br><br>
 *
 */

public interface IOEventListener {

    /** This callback method sends an object modification event to the interested recipients.
     * This method sends events both for local or remote objects.
     * @param ev The object event.
     */
    public void handleEvent( IOEvent ev )
        throws Exception;

} // IOEventListener
