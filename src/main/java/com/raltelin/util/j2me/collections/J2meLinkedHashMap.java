package com.raltelin.util.j2me.collections;

import com.raltelin.util.j2me.collections.J2meNodeUtils.Node;
import java.util.Enumeration;

/**
 * Keeps insertion order by storing, for each key, a doubly linked Node as the value in the backing
 * hash map. The node chain from first to last gives the order, and the hash map gives lookup
 * without walking the chain.
 */
public final class J2meLinkedHashMap {

    // fields
    private final J2meHashMap hashMap;
    /**
     * Both ends are null exactly when the map is empty; put and remove keep them in step with the
     * hash map.
     */
    private Node firstNodeIfAny;
    private Node lastNodeIfAny;

    /**
     * Create a new linked hash map with default parameters, and no first or
     * last "pointer".
     */
    public J2meLinkedHashMap() {
        hashMap = new J2meHashMap();
        firstNodeIfAny = null;
        lastNodeIfAny = null;
    }

    /**
     * Create a linked hash map from the given hash map, as if put was called
     * in the order defined by iterating through the entries in the given hashmap.
     * 
     * @param hashMap must not be null
     */
    public static J2meLinkedHashMap createFromHashMap(final J2meHashMap hashMap) {
        // The resulting order is whatever order the source map's entry enumeration yields.
        final J2meLinkedHashMap linkedHashMap = new J2meLinkedHashMap();
        final Enumeration allEntries = hashMap.getEntriesEnumeration();
        while (allEntries.hasMoreElements()) {
            final J2meHashMap.Entry entry = (J2meHashMap.Entry) allEntries.nextElement();
            linkedHashMap.put(
                entry.getKeyIfAny(), 
                entry.getValueIfAny());
        }
        return linkedHashMap;
    }

    /**
     * @return whether or not this map is empty (ie. has no values)
     */
    public boolean isEmpty() {
        return firstNodeIfAny == null;
    }
    
    /**
     * @return the first value or null if there are no values.
     */
    public Object getFirstIfAny() {
        return (firstNodeIfAny != null) ? firstNodeIfAny.valueIfAny : null; 
    }
    
    /**
     * @param key may be null
     * @return the value associated with the given key or null
     */
    public Object get(final Object key) {
        final Node node = (Node) hashMap.get(key);
        return (node != null) ? node.valueIfAny : null;
    }

    /**
     * @return the number of items in the map.
     */
    public int getSize() {
        return hashMap.size();
    }
    
    /**
     * Populates the given array with the values.
     * 
     * @param arrayToFill must not be null and must be the same length
     *        as getSize()
     */
    public void getValues(final Object[] arrayToFill) {
        // The length must equal the size exactly, so a larger array is rejected rather than partly
        // filled.
        if (arrayToFill == null || arrayToFill.length != getSize()) {
            throw new IllegalArgumentException();
        }
        Node nodeIfAny = firstNodeIfAny;
        int count = 0;
        while (nodeIfAny != null) {
            arrayToFill[count++] = nodeIfAny.valueIfAny;
            nodeIfAny = nodeIfAny.nextIfAny;
        }
    }

    /**
     * @return an iterator for the values
     */
    public Iterator valuesIterator() {
        return new IteratorImpl(firstNodeIfAny);
    }

    /**
     * Associate the key with the given value. Overwrites any existing entries.
     * The key may be null. If this is the first time that this value has been
     * associated with this key, the value becomes the "last" element.
     */
    public void put(
        final Object key, 
        final Object value) 
    {
        // The backing map holds Nodes, not raw values, so an existing key is found without walking
        // the chain.
        Node currNode = (Node) hashMap.get(key);
        if (currNode == null) {
            // A new node links back to the current last node; in an empty map it also becomes the
            // first.
            final Node node = new Node(lastNodeIfAny, null, value);
            if (lastNodeIfAny != null) {
                lastNodeIfAny.nextIfAny = node;
            } else {
                firstNodeIfAny = node;
            }
            lastNodeIfAny = node;
            hashMap.put(key, node);
        } else {
            // Replacing a value leaves the node where it is, so putting an existing key again
            // never moves it to the end.
            currNode.valueIfAny = value;
        }
    }

    /**
     * Removes the value associated with the given key
     * @param key may be null
     * @return the value removed, or null if none
     */
    public Object remove(final Object key) {
        final Node node = (Node) hashMap.get(key);
        if (node == null) {
            return null;
        } else {
            // Unlink the node from its neighbours first, moving first or last when it sits at an
            // end, before it is cleared and dropped from the hash map.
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
            // Clearing drops the node's links and value, so the removed node keeps nothing else
            // reachable.
            final Object removedValue = node.valueIfAny;
            node.clear();
            hashMap.remove(key);
            return removedValue;
        }
    }

    /**
     * Minimal-functionality iterator which can remove elements.
     */
    public static interface Iterator {
        public boolean hasNext();
        public Object next();
        public Object remove();
    }

    /**
     * Implementation of iterator interface 
     */
    private final class IteratorImpl implements Iterator {
        // fields
        private final J2meLinkedHashMap owner;
        private Node lastReturnedNode; // node last returned by next, or null if none or removed
        private Node currentNode; // null if there are no more nodes
        
        public IteratorImpl(final Node firstNodeIfAny) {
            owner = J2meLinkedHashMap.this;
            this.currentNode = firstNodeIfAny;
        }
        
        public Object next() {
            final Object nextValue = (currentNode != null ? currentNode.valueIfAny : null);
            lastReturnedNode = currentNode;
            if (currentNode != null) {
                currentNode = currentNode.nextIfAny;
            }
            return nextValue;
        }
        public boolean hasNext() {
            return currentNode != null;                
        }
        public Object remove() {
            // The following node was already captured by next, so removing the node last
            // returned leaves the iteration position intact.
            final Object removedValueIfAny = (lastReturnedNode != null ? removeNode(lastReturnedNode) : null);
            lastReturnedNode = null;
            return removedValueIfAny;
        }
        private Object removeNode(final Node node) {
            final Enumeration entries = owner.hashMap.getEntriesEnumeration();
            while (entries.hasMoreElements()) {
                final J2meHashMap.Entry entry = (J2meHashMap.Entry) entries.nextElement();
                if (entry.getValueIfAny() == node) {
                    return owner.remove(entry.getKeyIfAny());
                }
            }
            return null;
        }
    }
}
