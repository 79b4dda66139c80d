/*
 * Base node for DoubleLinkedList, holding the previous and next links and the list that owns it; a
 * null owner means the node is in no list. The setters are protected, so only subclasses and
 * same-package code such as DoubleLinkedList change them.
 */
package neo.xredsys.api;

public abstract class DoubleLinkedListElement{
    DoubleLinkedListElement prev = null,
                            next = null;
    DoubleLinkedList owner = null;

    public DoubleLinkedListElement(){}
    
    public DoubleLinkedListElement(DoubleLinkedListElement prev,
                                   DoubleLinkedListElement next){
        this.prev = prev;
        this.next = next;
    }

    public DoubleLinkedListElement getNext(){
        return next;
    }

    public DoubleLinkedListElement getPrevious(){
        return prev;
    }

    protected void setNext(DoubleLinkedListElement n){
        next = n;
    }

    protected void setPrevious(DoubleLinkedListElement p){
        prev = p;
    }

    public DoubleLinkedList getOwner(){
        return owner;
    }
    
    protected void setOwner(DoubleLinkedList owner){
        this.owner = owner;
    }   
}
