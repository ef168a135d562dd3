package com.raltelin.util.j2me.collections;

import com.raltelin.util.j2me.collections.J2meNodeUtils.Node;
import com.raltelin.util.j2me.collections.J2meNodeUtils.NodeEnumeration;
import java.util.Enumeration;

/**
 * Insertion-ordered set: each element is a key in the backing map whose value is its Node in a
 * doubly linked chain.
 */
public final class J2meLinkedHashSet {

    // fields
    private final J2meHashMap hashMap;

    private Node firstNodeIfAny;

    private Node lastNodeIfAny;

    public J2meLinkedHashSet() {
        hashMap = new J2meHashMap();
        firstNodeIfAny = null;
        lastNodeIfAny = null;
    }

    /**
     * @return whether or not this set is empty (ie. has no values)
     */
    public boolean isEmpty() {
        return hashMap.isEmpty();
    }
    
    /**
     * @return the number of items in the set.
     */
    public int size() {
        return hashMap.size();
    }
    
    /**
     * @param nonNullElement must not be null
     * @return whether or not element is in set
     */
    public boolean contains(final Object nonNullElement) {
        return hashMap.containsKey(nonNullElement);
    }
    
    /**
     * @param elements must not be null
     * @return elements (for call chaining)
     */
    public Object[] toArray(final Object[] elements) {
        // A longer array is accepted; slots at and past size() are left untouched.
        if (elements == null || elements.length < hashMap.size()) {
            throw new IllegalArgumentException();
        }
        int index = 0;
        for (Node currIfAny = firstNodeIfAny; currIfAny != null; currIfAny = currIfAny.nextIfAny) {
            elements[index++] = currIfAny.valueIfAny;
        }
        return elements;
    }
    
    /**
     * @return an enumeration in the order of "first put" to "last put".
     */
    public Enumeration getEnumeration() {
        return new NodeEnumeration(firstNodeIfAny, false);
    }

    /**
     * @return a reverse enumeration in the order of "last put" to "first put".
     */
    public Enumeration getReverseEnumeration() {
        // Starting at the last node in reverse mode walks the prev links back to the first.
        return new NodeEnumeration(lastNodeIfAny, true);
    }
    
    /**
     * Remove all of the elements from this set. The set will be empty
     * after this call.
     */ 
    public void clear() {
        // Nodes are not cleared one by one; dropping the map and both ends leaves them unreachable
        // from the set.
        hashMap.clear();
        this.firstNodeIfAny = null;
        this.lastNodeIfAny = null;
    }
    
    /**
     * adds the given element to the set
     * @param nonNullElement
     * @return whether or not any change was made to the set
     */
    public boolean add(final Object nonNullElement) {
        boolean setChanged = false;
        boolean wasInSet;
        final Node node = (Node) hashMap.get(nonNullElement);
        
        wasInSet = (node != null);
        if (node == null) {
            final Node newNode = new Node(lastNodeIfAny, null, nonNullElement);
            if (lastNodeIfAny != null) {
                lastNodeIfAny.nextIfAny = newNode;
            } else {
                firstNodeIfAny = newNode;
            }
            lastNodeIfAny = newNode;
            hashMap.put(nonNullElement, newNode);
        } else {
            // An element already present keeps its position, but the stored instance is replaced
            // by the one just passed in. Enumeration then returns the latest equal instance.
            node.valueIfAny = nonNullElement;
        }
        setChanged = !wasInSet;
        
        return setChanged;
    }
    
    /**
     * add all of the given elements
     * @param elements
     */
    public void addAll(final Object[] elements) {
        for (int i = 0; i < elements.length; i++) {
            add(elements[i]);
        }
    }
    
    /**
     * Removes the given item from the linked hash set if it is in the set.
     * 
     * @param nonNullElement required
     * @return true if the item was removed, false if it was not in the set
     */
    public boolean remove(final Object nonNullElement) {
        // Removing from the map first yields the node in one lookup. The node is then unlinked
        // from the chain, adjusting first or last when it sat at an end.
        final Node node = (Node) hashMap.remove(nonNullElement);
        boolean didRemove;
        
        if (node == null) {
            didRemove = false;
        } else {
            if (node.nextIfAny == null) {
                lastNodeIfAny = node.prevIfAny;
            } else {
                node.nextIfAny.prevIfAny = node.prevIfAny;
            }
            if (node.prevIfAny == null) {
                firstNodeIfAny = node.nextIfAny;
            } else {
                node.prevIfAny.nextIfAny = node.nextIfAny;
            }
            node.prevIfAny = null;
            node.nextIfAny = null;
            node.valueIfAny = null;
            didRemove = true;
        }
        
        return didRemove;
        
    }
    
}
