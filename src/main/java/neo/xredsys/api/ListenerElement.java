/*
 * Pairs an event listener with the filter that decides which events it gets, stored as a node of a
 * doubly linked list that forms a listener store.
 */
package neo.xredsys.api;

/**
 * This class is used for making a ListenerStore out of a list.
 */

public class ListenerElement extends DoubleLinkedListElement {

    IOEventListener listener;
    IOEventFilter filter;

    public ListenerElement(IOEventListener l, IOEventFilter f) {
        // Creates an unlinked node with no previous or next neighbour.
        this(l, f, null, null);
    }
    
    public ListenerElement(
        IOEventListener l,
        IOEventFilter f,
        DoubleLinkedListElement p,
        DoubleLinkedListElement n) {

        super(p, n);

        listener = l;
        filter = f;
    }

    public IOEventListener getListener() {
        return listener;
    }

    public void setListener(IOEventListener l) {
        listener = l;
    }

    public IOEventFilter getFilter() {
        return filter;
    }

    public void setFilter(IOEventFilter f) {
        filter = f;
    }
}
