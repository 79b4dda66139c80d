package neo.xredsys.api;

/**
 * Intrusive doubly linked list: each element records its owning list, belongs to at most one list
 * at a time, and length counts the linked elements.
 */
public class DoubleLinkedList{
    DoubleLinkedListElement head = null,
                            tail = null;
    int length = 0;

    public int getLength(){
        return length;
    }

    public DoubleLinkedListElement getHead(){
        return head;
    }

    public DoubleLinkedListElement getTail(){
        return tail;
    }

    /**
     * Insert the object at the head if the list
     * @param e - List element to add to the head of the list       
     */
    public void insertAtHead(DoubleLinkedListElement e){
        // Unlinking from the current owner first, even if that is this list, keeps both lists'
        // lengths and links consistent.
        if (e.getOwner() != null) {
            e.getOwner().remove(e);
        }
        e.setOwner(this);
        if (head == null){
            tail = e;
            head = e;
            e.setNext(null);
            e.setPrevious(null);
        } else {
            // Relies on e's previous link being null, which every removal path leaves.
            head.setPrevious(e);
            e.setNext(head);
            head = e;
        }
        length++;
    }

    /**
     * Insert the object at the tail of the list
     * @param e - List element to add to the tail of the list       
     */
    public void insertAtTail(DoubleLinkedListElement e){
        if (e.getOwner() != null){
            e.getOwner().remove(e);
        }
        e.setOwner(this);
        if (tail == null){
            head = e;
            tail = e;
            e.setNext(null);
            e.setPrevious(null);
        } else {
            tail.setNext(e);
            e.setPrevious(tail);
            e.setNext(null);
            tail = e;
        }
        length++;
    }
    
    /** 
     * Insert the object after the element, <code>pos</code>
     * in the linked list. If the object is a member of
     * another list, remove it from that list before
     * inserting it in this one. If pos is null, then insert
     * at the tail of the list
     * 
     * @param e the element to insert into the list
     * @param pos the object in the list after which
     *  <code>e</code> is to be inserted
     * @return true if insert succeeded. 
     *  False otherwise
     */
    public boolean insertAfter(DoubleLinkedListElement e,
            DoubleLinkedListElement pos){
        if (pos == null) {
            insertAtTail(e);
            return true;
        }
        // pos must belong to this list; otherwise nothing changes and false is returned.
        if (pos.getOwner() != this) return false;
        if (e.getOwner() != null) {
            e.getOwner().remove(e);
        }
        e.setOwner(this);
        e.setPrevious(pos);
        e.setNext(pos.getNext());
        pos.setNext(e);
        if (e.getNext() == null) {
            tail = e;
        } else {
            (e.getNext()).setPrevious(e);
        }
        length++;
        return true;
    }
    /**
     * Insert the object before the element, <code>pos</code>
     * in the linked list. If the object is a member of
     * another list, remove it from that list before
     * inserting it in this one. If pos is null, then insert
     * at the head of the list
     * 
     * @param e the element to insert into the list
     * @param pos the object in the list before which
     *  <code>e</code> is to be inserted
     * @return true if insert succeeded. 
     *  False otherwise
     */
    public boolean insertBefore(DoubleLinkedListElement e,
            DoubleLinkedListElement pos){
        if (pos == null) {
            insertAtHead(e);
            return true;
        }
        if (pos.getOwner() != this) return false;
        if (e.getOwner() != null) {
            e.getOwner().remove(e);
        }
        e.setOwner(this);
        e.setNext(pos);
        e.setPrevious(pos.getPrevious());
        pos.setPrevious(e);
        if (e.getPrevious() == null) {
            head = e;
        } else {
            (e.getPrevious()).setNext(e);
        }
        length++;
        return true;
    }
    /** 
     * Remove the list element from the head of the list.
     * 
     * @return the object stored at the head of the list
     */
    public DoubleLinkedListElement removeFromHead(){
        if (head == null) return null;
        DoubleLinkedListElement element = head;
        // A single element is both head and tail, so both must be cleared.
        if (head == tail){
            tail = null;
            head = null;
        } else {
            (head.getNext()).setPrevious(null);
            head = head.getNext();
        }
        // Clearing the owner lets the element be inserted elsewhere without another unlink.
        element.setOwner(null);
        element.setPrevious(null);
        length--;
        return element;
    }

    /** 
     * Remove the list element from the tail of the list.
     * 
     * @return the object stored at the tail of the list
     */
    public DoubleLinkedListElement removeFromTail(){
        if (tail == null) return null;
        DoubleLinkedListElement element = tail;
        if (tail == head){
            head = null;
            tail = null;
        } else {
            (tail.getPrevious()).setNext(null);
            tail = tail.getPrevious();
        }
        element.setOwner(null);
        element.setPrevious(null);
        length--;
        return element;
    }

    /**
     * Remove this element from the list, if it is possible.
     * @return true if it was possible, otherwise false.
     */
    public boolean remove(DoubleLinkedListElement e){
        // Elements of another list, or of none, are left untouched.
        if (e.getOwner() != this) return false;
        if (e.getPrevious() != null) {
            (e.getPrevious()).setNext(e.getNext());
        } else {
            head = e.getNext();
            if (head != null) head.setPrevious(null);
        }
        if (e.getNext() != null) {
            (e.getNext()).setPrevious(e.getPrevious());
        } else {
            tail = e.getPrevious();
            if (tail != null) tail.setNext(null);
        }
        e.setOwner(null);
        e.setPrevious(null);
        length--;
        return true;
    }

    /** 
     * Remove the tail <code>howMany</code> elements from the linked list.
     * 
     * @param howMany the number of elements to remove from the tail of the
     *      list
     */
    public DoubleLinkedListElement[] removeFromTail(int howMany) {
        // Asking for at least length elements empties the list, and the result holds only length
        // entries in head-to-tail order. A negative count throws NegativeArraySizeException.
        if (howMany >= length) {
            DoubleLinkedListElement e = head;
            DoubleLinkedListElement[] result = new DoubleLinkedListElement[length];
            int i = 0;
            while (i < length) {
                e.setOwner(null);
                result[i] = e;
                e.setPrevious(null);
                i++;
                e = e.getNext();
            }
            tail = null;
            head = null;
            length = 0;
            return result;
        } else {
            DoubleLinkedListElement e = tail;
            DoubleLinkedListElement[] result = new DoubleLinkedListElement[howMany];
            // Fills from the end so the result is in list order. With length 5 and howMany 2, it
            // returns the 4th and 5th elements and 3 remain.
            int i = howMany-1;
            while (i >= 0) {
                e.setOwner(null);
                result[i] = e;
                if (e.getNext() != null) (e.getNext()).setPrevious(null);
                e.setNext(null);
                i--;
                e = e.getPrevious();
            }
            if (howMany > 0) result[0].setPrevious(null);
            // e is now the last remaining element and becomes the new tail.
            e.setNext(null);
            tail = e;
            length = length - howMany;
            return result;
        }
    }


    /** 
     * Remove  <code>howMany</code> elements from the linked list at the head
     * of of the list
     * 
     * @param howMany the number of elements to remove from the head of the
     *      list
     */
    public DoubleLinkedListElement[] removeFromHead(int howMany){
        // Asking for at least length elements empties the list. Otherwise the first howMany
        // elements are returned in list order.
        if (howMany >= length) {
            DoubleLinkedListElement e = head;
            DoubleLinkedListElement[] result = 
                new DoubleLinkedListElement[length];
            int i = 0;
            while (i < length) {
                e.setOwner(null);
                result[i] = e;
                e.setPrevious(null);
                i++;
                e = e.getNext();
            }
            tail = null;
            head = null;
            length = 0;
            return result;
        } else {
            DoubleLinkedListElement e = head;
            DoubleLinkedListElement[] result = new 
                DoubleLinkedListElement[howMany];
            int i = 0;
            while (i < howMany) {
                e.setOwner(null);
                result[i] = e;
                e.setPrevious(null);
                i++;
                e = e.getNext();
            }
            // e is now the first element that stays in the list
            e.setPrevious(null);
            head = e;
            length = length - howMany;
            return result;
        }
    }
}
