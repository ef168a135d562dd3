package com.raltelin.util.j2me.collections;

import com.raltelin.util.j2me.collections.J2meNodeUtils.Node;
import com.raltelin.util.j2me.collections.J2meNodeUtils.NodeEnumeration;
import java.util.Enumeration;

/**
 * <p>Doubly linked list. This implementation is most efficient for inserting
 * at the beginning or end of a list - it is <b>not</b> suitable for random
 * access to elements or insertion not at the end of the list.</p>
 *
 * <p>This list can be used as a queue, and a queue-like interface is provided.</p>
 */
public final class J2meLinkedList {

    /** first node */
    private Node firstIfAny;

    /** last node */
    private Node lastIfAny;

    /** number of elements in linked list */    
    private int size;

    /**
     * No-arg constructor creates an empty list
     */ 
    public J2meLinkedList() {
        firstIfAny = null;
        lastIfAny = null;
        size = 0;
    }
    
    /**
     * @return true if the list is empty when sized 0, otherwise false.
     */ 
    public boolean getIsEmpty() {
        // Emptiness is read from the head, which is null exactly when size is zero.
        return firstIfAny == null;
    }
    
    /**
     * @return the number of elements in the linked list
     */
    public int getSize() {
        // Size is kept as a counter, so this is constant time; every add and remove goes through
        // addNode or removeNode, which update it.
        return size;
    }
    
    /**
     * Returns an array containing the elements in this list in proper
     * sequence (from first to last element).
     * <p>
     * @param array the <tt>Object[]</tt> to populate with the elements in this
     *        list; must be at least as big as the number of elements in the list
     *        returned from <code>getSize()</code>
     * @return the array that was passed in
     * @throws IllegalArgumentException if <code>array == null
     *         || array.length < getSize()</code>
     */
    public Object[] toArray(final Object[] array) {
        if (array == null || array.length < size) {
            throw new IllegalArgumentException();
        }
        int index = 0;
        for (Node currIfAny = firstIfAny; currIfAny != null; currIfAny = currIfAny.nextIfAny) {
            array[index++] = currIfAny.valueIfAny;
        }
        return array;
    }
    
    /**
     * Clears the list
     */
    public void clear() {
        // Only both ends are dropped, and the nodes keep their links. An enumeration already in
        // progress therefore keeps walking the old nodes.
        firstIfAny = null;
        lastIfAny = null;
        size = 0;
    }
    
    /**
     * adds an item to the beginning of the linked list as a start node (w/ no
     * previous node) with a reference to the head of the list
     *
     * @param valueIfAny Object value may be null
     */
    public void addFirst(final Object valueIfAny) {
        // The new node already points at the old head. addNode then links the old head back to it,
        // or also makes it the tail when the list was empty.
        addNode(new Node(null, firstIfAny, valueIfAny));
    }
    
    /**
     * adds an item to the end of the linked list as an end node (w/ no
     * next node) with a reference to the tail of the list
     *
     * @param valueIfAny Object value may be null
     */
    public void addLast(final Object valueIfAny) {
        addNode(new Node(lastIfAny, null, valueIfAny));
    }
    
    /**
     * removes the first item in the linked list
     *
     * @return the removed first Object
     */
    public Object removeFirst() {
        // An empty list throws here rather than returning null, since null is a legal element.
        if (getIsEmpty()) {
            throw new RuntimeException("Attempt to remove first element of empty linked list.");
        }
        return removeNode(firstIfAny);
    }
    
    /**
     * removes the last item in the linked list
     *
     * @return the removed last Object
     */
    public Object removeLast() {
        if (getIsEmpty()) {
            throw new RuntimeException("Attempt to remove last element of empty linked list.");
        }
        return removeNode(lastIfAny);
    }

    /**
     * @return an enumeration in the order of first to last element.
     */
    public Enumeration getEnumeration() {
        return new NodeEnumeration(firstIfAny, false);
    }
    
    /**
     * @return a reverse enumeration in the order of last to first element.
     */
    public Enumeration getReverseEnumeration() {
        return new NodeEnumeration(lastIfAny, true);
    }
    
    // private utility methods
    /**
     * @param node Node must not be null
     */        
    private void addNode(final Node node) {
        // The node must arrive with prev and next already set to its intended neighbours; a null
        // on either side makes it that end of the list.
        if (node.prevIfAny != null) {
            node.prevIfAny.nextIfAny = node;
        } else {
            firstIfAny = node;
        }
        if (node.nextIfAny != null) {
            node.nextIfAny.prevIfAny = node;
        } else {
            lastIfAny = node;
        }
        
        size++;
    }
    
    /**
     * @param node Node must not be null
     * @return the value of the removed node
     */
    private Object removeNode(final Node node) {
        // The value is read before clear() wipes it.
        final Object valueIfAny = node.valueIfAny;
        
        if (node.prevIfAny != null) {
            node.prevIfAny.nextIfAny = node.nextIfAny;        
        } else {
            firstIfAny = node.nextIfAny;
        }
        
        if (node.nextIfAny != null) {
            node.nextIfAny.prevIfAny = node.prevIfAny;        
        } else {
            lastIfAny = node.prevIfAny;
        }
        
        // Once cleared, an enumeration positioned on this node returns null for it and then ends.
        node.clear();
        size--;
        
        return valueIfAny;
    }

}
