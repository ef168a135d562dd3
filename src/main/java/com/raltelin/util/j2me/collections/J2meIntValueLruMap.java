/*
 * A doubly linked list runs between two sentinel nodes, mruEnd and lruEnd, and nodeMap maps each
 * key to its list node. Each get or put of an existing key unlinks its node and relinks it right
 * after mruEnd. When a new key arrives while the size equals capacity, the node just before lruEnd
 * is evicted and reused.
 */
package com.raltelin.util.j2me.collections;

/**
 * Least-Recently-Used map with <code>Object</code> keys and <code>int</code> values. Operations put() and
 * get() are considered accesses for LRU purposes.
 * <p>
 * Integer.MIN_VALUE is returned for "no entry".</p>
 */
public final class J2meIntValueLruMap {


    public static final int NO_VALUE = Integer.MIN_VALUE;




    //
    // Public interface.
    //

    public J2meIntValueLruMap(int capacity) {
        this.capacity = capacity;
        // The sentinels start linked to each other, so the list is empty and no link is ever null
        // for a real node.
        mruEnd.nextIfAny = lruEnd;
        lruEnd.prevIfAny = mruEnd;
    }

    public int put(Object key, int value) {
        Node nodeIfFound = (Node)nodeMap.get(key);
        if (nodeIfFound != null) {
            // Remove from list, then fall through to "reprioritize"
            nodeIfFound.prevIfAny.nextIfAny = nodeIfFound.nextIfAny;
            nodeIfFound.nextIfAny.prevIfAny = nodeIfFound.prevIfAny;
            nodeIfFound.nextIfAny = null;
            nodeIfFound.prevIfAny = null;
            // Add/reprioritize to/in list
            nodeIfFound.nextIfAny = mruEnd.nextIfAny;
            nodeIfFound.prevIfAny = mruEnd;
            mruEnd.nextIfAny.prevIfAny = nodeIfFound;
            mruEnd.nextIfAny = nodeIfFound;
        }

        // At this point a found node has already been moved to the front.
        Node valueNodeIfExists = nodeIfFound;
        int oldValue = (valueNodeIfExists != null) ? valueNodeIfExists.value : NO_VALUE;
        Node node = (valueNodeIfExists != null) ? valueNodeIfExists 
                        : ((getSize() == capacity) ? removeLastNode() : new Node());
        // Only a node that is new to the map, whether fresh or recycled, needs linking at the
        // front and registering under the key.
        if (node != valueNodeIfExists) {
            // Add/reprioritize to/in list
            node.nextIfAny = mruEnd.nextIfAny;
            node.prevIfAny = mruEnd;
            mruEnd.nextIfAny.prevIfAny = node;
            mruEnd.nextIfAny = node;
            // Store 
            nodeMap.put(key, node);
        }
        // Setting the key also relabels a recycled node, so a later eviction removes the right key
        // from nodeMap.
        node.setKeyAndValue(key, value);
        return oldValue;
    }

    public int get(Object key) {
        Node nodeIfFound = (Node)nodeMap.get(key);
        if (nodeIfFound != null) {
            // Remove from list, then fall through to "reprioritize"
            nodeIfFound.prevIfAny.nextIfAny = nodeIfFound.nextIfAny;
            nodeIfFound.nextIfAny.prevIfAny = nodeIfFound.prevIfAny;
            nodeIfFound.nextIfAny = null;
            nodeIfFound.prevIfAny = null;
            // Add/reprioritize to/in list
            nodeIfFound.nextIfAny = mruEnd.nextIfAny;
            nodeIfFound.prevIfAny = mruEnd;
            mruEnd.nextIfAny.prevIfAny = nodeIfFound;
            mruEnd.nextIfAny = nodeIfFound;
        }
        Node valueNode = nodeIfFound;
        // Integer.MIN_VALUE (NO_VALUE) signals a missing key.
        return (valueNode != null) ? valueNode.value : NO_VALUE;
    }

    public int getSize() {
        return nodeMap.size();
    }




    //
    // Private types.
    //

    private final class Node {

        //
        // Public interface.
        //

        public void setKeyAndValue(Object newKey, int newValue) {
            key = newKey;
            value = newValue;
        }




        //
        // Instance variables.
        //

        Object key;

        int value;

        Node nextIfAny;

        Node prevIfAny;
    }




    //
    // Non-public interface.
    //

    private Node removeLastNode() {
        // The node nearest lruEnd is the least recently accessed.
        Node nodeToRemove = lruEnd.prevIfAny;
        if (nodeToRemove == mruEnd) {
            // No elements
            throw new IllegalStateException();
        }
        // Remove from list
        nodeToRemove.prevIfAny.nextIfAny = nodeToRemove.nextIfAny;
        nodeToRemove.nextIfAny.prevIfAny = nodeToRemove.prevIfAny;
        nodeToRemove.nextIfAny = null;
        nodeToRemove.prevIfAny = null;
        // Remove from map
        nodeMap.remove(nodeToRemove.key);
        return nodeToRemove;
    }




    //
    // Instance fields.
    //

    private final J2meHashMap nodeMap = new J2meHashMap();

    /**
     * mruEnd is a sentinel, and the node after it is the most recently used.
     */
    private final Node mruEnd = new Node();

    /**
     * lruEnd is a sentinel, and the node before it is the next to be evicted.
     */
    private final Node lruEnd = new Node();

    private final int capacity;

}
