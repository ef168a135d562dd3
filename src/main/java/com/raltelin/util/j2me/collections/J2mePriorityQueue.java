package com.raltelin.util.j2me.collections;

import com.raltelin.util.j2me.J2meComparable;
import com.raltelin.util.j2me.J2meComparator;

/**
 * Priority queue based on a node array (binary heap).
 * <p>Except items can be removed or re-positioned if the <code>Node</code> is
 * referenced, so the implementation is durable under these comparator-critical
 * updates.
 * <p>Except array always has capacity greater than or equal to numNodes. And
 * the array capacity is expanded by factor of 2 when the array is full
 * and shrunk by factor of 2 when numNodes falls below half capacity.
 */
public final class J2mePriorityQueue {

    // -------------- static instance and final fields
    
    private static final int MIN_NODE_CAPACITY = 16;
    
    /**
     * The smallest value according to this comparator sits at index 0; ties have no defined order.
     */
    private final J2meComparator comparator;

    // -------------- instance fields
    
    private Node[] nodes;
    /**
     * Slots from numNodes up are null, and nodes[i].indexIfInQueue equals i for every i below
     * numNodes.
     */
    private int numNodes;

    // -------------- constructors
    
    public J2mePriorityQueue(final J2meComparator comparator) {
        nodes = new Node[MIN_NODE_CAPACITY];
        numNodes = 0;

        if (comparator == null) {
            throw new IllegalArgumentException();
        }
        this.comparator = comparator;
    }

    // -------------- public utility methods

    /**
     * @return true if the queue is empty, otherwise returns false
     */
    public boolean getIsEmpty() { 
        return numNodes == 0;
    }

    /**
     * @return the first item in the priority queue, according to the comparator
     */
    public Node getFirstNodeIfAny() {
        // The head is read in constant time and stays in the queue.
        return (numNodes > 0) ? nodes[0] : null;
    }

    /**
     * Adds the given item to this queue. Its position is calculated based on the
     * queue's comparator.
     * 
     * @param value non-null value to add.
     * @return the node encapsulating the newly added value
     */
    public Node add(final Object value) {
        final Node newNode = new Node(value);
        
        // expand node array if full
        if (numNodes >= nodes.length) {
            final Node[] newNodes = new Node[nodes.length * 2];
            System.arraycopy(nodes, 0, newNodes, 0, numNodes);
            nodes = newNodes;
        }

        // allocate node and bubble around until priority is correct
        newNode.setIndexIfInQueue(numNodes);
        nodes[numNodes++] = newNode;
        bubbleUpIfLessThanParent(newNode);

        return newNode;
    }

    /**
     * Remove all of the elements from this list. The list will be empty
     * after this call.
     */ 
    public void clear() {
        // Indices are reset so that nodes still held by callers report not-in-queue, and
        // removeFromQueue returns false for them.
        for (int i = 0; i < numNodes; i++) {
            nodes[i].setIndexIfInQueue(-1);
        }
        nodes = new Node[MIN_NODE_CAPACITY];
        numNodes = 0;
    }
    
    /**
     * Removes the first item from this queue. The item returned is
     * the first item according to the comparator passed in when
     * this priority queue was constructed.
     * 
     * @return previous first value.
     */
    public Object removeFirst() {
        if (getIsEmpty()) {
            throw new RuntimeException(
                "Attempt to remove first item from empty queue.");
        }
        final Node nodeToRemove = getFirstNodeIfAny();
        // The value is final, so it is still readable after the node leaves the queue.
        nodeToRemove.removeFromQueue();
        return nodeToRemove.getValue();
    }

    // private utility methods

    /**
     * Bubble this node up until the new location in the heap has no parent
     * with greater priority.
     * @param node the node to bubble up to the correct location
     * @return whether node was bubbled up or not
     */
    private boolean bubbleUpIfLessThanParent(final Node node) {
        boolean didBubbleUp = false;
        while (true) {
            final Node parentIfAny = node.getParentIfAny();
            // Stopping on an equal comparison keeps a new value from passing an equal parent.
            if ((parentIfAny == null) || (node.compareTo(parentIfAny) >= 0)) {
                break;
            }
            didBubbleUp = true;
            node.swapWith(parentIfAny);
        }
        return didBubbleUp;
    }

    /**
     * Bubble this node down until none of its children are less than this node.
     * @param node the node to bubble down to the correct location
     */
    private void bubbleDownIfGreaterThanEitherChild(final Node node) {
        while (true) {
            final Node leftChildIfAny = node.getChildIfAny(true);
            final Node rightChildIfAny = node.getChildIfAny(false);
            final Node swapNodeIfAny;
            // A node missing one child has at most a left one. With two children the smaller is
            // chosen, the left on a tie.
            if (leftChildIfAny == null || rightChildIfAny == null) {
                if (leftChildIfAny != null) {
                    swapNodeIfAny = leftChildIfAny;
                } else if (rightChildIfAny != null) {
                    swapNodeIfAny = rightChildIfAny;
                } else {
                    swapNodeIfAny = null;
                }
            } else {
                swapNodeIfAny = 
                    (leftChildIfAny.compareTo(rightChildIfAny) <= 0) 
                        ? leftChildIfAny 
                        : rightChildIfAny;
            }
            // Swap only when strictly greater than the chosen child.
            if (swapNodeIfAny == null || node.compareTo(swapNodeIfAny) <= 0) {
                break;
            } else {
                node.swapWith(swapNodeIfAny);
            }
        }
    }

    // Node definition for data in priority queue
    public final class Node implements J2meComparable {
        
        // ---------- final fields
        final J2mePriorityQueue owner = J2mePriorityQueue.this;
        private final Object value;

        // ---------- instance fields
        
        /** index of this item in the queue -- used for access to instance */
        private int indexIfInQueue;

        private Node(final Object value) {
            // -1 marks a node that occupies no slot.
            this.indexIfInQueue = -1;
            if (value == null) {
                throw new IllegalArgumentException();
            }
            this.value = value;
        }
        
        public Object getValue() {
            return value;
        }
        
        public int compareTo(final Object other) {
            return owner.comparator.compare(this.value, ((Node) other).value);
        }

        /**
         * Removes this node from the queue if it is in the queue.
         * <p>
         * Code moves the last node in the queue into the place of this node,
         * then bubbles it up or down to make sure prioritization is consistent.
         * 
         * @return true if removed, false if it was not in the queue
         */
        public boolean removeFromQueue() {
            final boolean didRemove;
            // An index out of range covers nodes already removed or cleared.
            if (indexIfInQueue < 0 || indexIfInQueue >= owner.numNodes) {
                didRemove = false;
            } else if (owner.nodes[indexIfInQueue] != this) {
                throw new RuntimeException(
                    "Node was not in priority queue as expected.");
            } else {
                // remove it and re-position lower priority node in its place
                final Node lastNode = owner.nodes[owner.numNodes - 1];
                // The last slot is vacated first, and lastNode is marked out of the queue until it
                // is placed back. This also covers removing the last node itself.
                owner.nodes[--owner.numNodes] = null;
                lastNode.setIndexIfInQueue(-1);
                
                // shrink node array if small enough
                if (owner.numNodes > MIN_NODE_CAPACITY 
                    && (owner.numNodes < (owner.nodes.length / 2)))
                {
                    // For example, with 64 slots, dropping to 31 nodes halves the array to 32.
                    // Because of the 16-node floor, a grown array never shrinks below 32. The gap
                    // index is below the new numNodes, so it survives the copy.
                    final Node[] newNodes = new Node[owner.nodes.length / 2];
                    System.arraycopy(owner.nodes, 0, newNodes, 0, owner.numNodes);
                    owner.nodes = newNodes;
                }
                
                // if node was last in numNodes, don't worry about updating array with it
                if (lastNode != this) {
                    
                    // move the node last in array that we just removed to the freed location
                    owner.nodes[indexIfInQueue] = lastNode;
                    lastNode.setIndexIfInQueue(indexIfInQueue);
                    setIndexIfInQueue(-1);

                    // bubble newly placed node up or down
                    final boolean wasLessThanParent = owner.bubbleUpIfLessThanParent(lastNode);
                    // A moved node can be out of place in only one direction: if it rose above its
                    // parent it is done, otherwise it may need to sink.
                    if (!wasLessThanParent) {
                        owner.bubbleDownIfGreaterThanEitherChild(lastNode);
                    }
                }
                
                didRemove = true;
            }
            return didRemove;
        }
        
        //-- private utility methods
        
        /**
         * @return the parent node of this node if this node is not the
         *         head, otherwise null
         */
        private Node getParentIfAny() {
            // For example, slots 3 and 4 both have parent (3-1)/2 = (4-1)/2 = 1.
            return indexIfInQueue > 0
                   ? owner.nodes[(indexIfInQueue - 1) / 2]
                   : null;
        }
        
        /**
         * @return if leftChild == true then returns the left child node of this node,
         *         otherwise returns the right child node. If there is no
         *         child in the position indicated by leftChild then return null
         *         or if this node is no longer in the queue its indexIfInQueue
         *         will be negative so return null.
         */
        private Node getChildIfAny(final boolean leftChild) {
            Node childIfAny = null;
            if (indexIfInQueue >= 0) {
                // The children of slot i are at 2i+1 and 2i+2, so slot 1 has children 3 and 4.
                final int childIndex = (leftChild) 
                                        ? indexIfInQueue * 2 + 1
                                        : indexIfInQueue * 2 + 2;
                if (childIndex < owner.numNodes) {
                    childIfAny = owner.nodes[childIndex];
                }
            }
            return childIfAny;
        }

        /**
         * Set the index in the queue for this node.
         */
        private void setIndexIfInQueue(final int indexIfInQueue) {
            this.indexIfInQueue = indexIfInQueue;
        }

        /**
         * Swap this node with the given node. Both nodes must be in the queue.
         */
        private void swapWith(final Node otherNode) {
            if (indexIfInQueue < 0 || otherNode.indexIfInQueue < 0) {
                throw new RuntimeException();
            }
            final int oldOtherNodeIndex = otherNode.indexIfInQueue;
            // The indices are swapped first, then each node is written to its new slot, keeping
            // nodes[i].indexIfInQueue equal to i.
            otherNode.indexIfInQueue = indexIfInQueue;
            indexIfInQueue = oldOtherNodeIndex;
            owner.nodes[indexIfInQueue] = this;
            owner.nodes[otherNode.indexIfInQueue] = otherNode;
        }
        
    }
}
