package com.raltelin.util.j2me.collections;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Utilities associated with nodes
 */
final class J2meNodeUtils {
    
    /**
     * Implements enumeration over nodes
     */
    public static final class NodeEnumeration implements Enumeration {

        // fields
        private final boolean doReverse;
        /**
         * The node to return next, or null when done. It is read from live links, so changes to
         * the list during enumeration show up.
         */
        private Node nextIfAny;
        
        /**
         * @param startIfAny first node to enumerate, may be null
         * @param reverseIfAny whether to follow the previous links instead of the next links
         */
        public NodeEnumeration(
            final Node startIfAny,
            final boolean reverseIfAny) 
        {
            doReverse = reverseIfAny;
            nextIfAny = startIfAny;
        }
        
        public boolean hasMoreElements() {
            return nextIfAny != null;
        }
        public Object nextElement() {
            if (nextIfAny == null) {
                throw new NoSuchElementException();
            }
            final Node retVal = nextIfAny;
            // Advancing before returning means a caller that removes the returned element does not
            // break the walk.
            nextIfAny = doReverse ? nextIfAny.prevIfAny : nextIfAny.nextIfAny;
            return retVal.valueIfAny;
        }        
    }
    
    /**
     * Node for linked list
     */
    public static final class Node {
        /**
         * Package-private so the collections in this package relink nodes directly.
         */
        Node prevIfAny;
        Node nextIfAny;
        Object valueIfAny;
        
        public Node(
            final Node prev, 
            final Node next, 
            final Object valueIfAny) 
        {
            this.prevIfAny = prev;
            this.nextIfAny = next;
            this.valueIfAny = valueIfAny;
        }

        /**
         * Clear node values so that the data they refer to can be
         * garbage collected.
         */
        public void clear() {
            prevIfAny = null;
            nextIfAny = null;
            valueIfAny = null;
        }
    }
}
