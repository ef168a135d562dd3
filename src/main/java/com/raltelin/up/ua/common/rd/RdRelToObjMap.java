/*
 * Maps rels of a single namespace to values through an array indexed by each rel's position in
 * that namespace. The first put fixes the namespace, and from then on put and get reject rels from
 * any other. The array starts empty and is widened to the namespace's full rel count the first
 * time a put needs a larger index, so later puts do not resize it.
 */
package com.raltelin.up.ua.common.rd;

import com.raltelin.up.ua.common.mdd.RdRel;
import com.raltelin.up.ua.common.rd.dim.RdDimNamespace;

/*
 * Utility class for convenient creation of maps of RdRel to general objects.
 */
public final class RdRelToObjMap {
    /**
     * Null until the first put; while it is null, get returns null for any argument, including
     * null.
     */
    private RdDimNamespace namespaceIfNonEmpty = null;
    private Object[] valuesByRelIndexInNs = new Object[0];

    public RdRelToObjMap() {
    }

    public void put(RdRel rel, Object obj) {
        if (rel == null) {
            throw new IllegalArgumentException();
        }

        if (namespaceIfNonEmpty != null) {
            if (!namespaceIfNonEmpty.getIsSameAs(rel.getRdNamespace())) {
                throw new IllegalArgumentException();
            }
        }
        else {
            namespaceIfNonEmpty = rel.getRdNamespace();
        }

        final int indexInNs = rel.getIndexInNs();
        if (indexInNs >= valuesByRelIndexInNs.length) {
            final int newNumRels = namespaceIfNonEmpty.getNumRelsInNs();
            Object[] newValuesByRelIndexInNs = new Object[newNumRels];
            System.arraycopy(
                valuesByRelIndexInNs,
                0,
                newValuesByRelIndexInNs,
                0,
                valuesByRelIndexInNs.length);
            valuesByRelIndexInNs = newValuesByRelIndexInNs;
        }

        // A stored null cannot be told apart from a missing entry when read through get.
        valuesByRelIndexInNs[indexInNs] = obj;
    }

    public Object get(RdRel rel) {
        Object value = null;
        if (namespaceIfNonEmpty != null) {
            if (rel == null || !namespaceIfNonEmpty.getIsSameAs(rel.getRdNamespace())) {
                throw new IllegalArgumentException();
            }

            final int indexInNs = rel.getIndexInNs();
            // Indices past the current array have never been put, so they read as null.
            if (indexInNs < valuesByRelIndexInNs.length) {
                value = valuesByRelIndexInNs[indexInNs];
            }
        }
        return value;
    }
}
