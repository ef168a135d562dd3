/*
 * A set of objects, including null, backed by a J2meHashMap whose keys are the elements. A
 * non-null element is stored as its own value, so the map's returned old value shows whether the
 * element was already present. Null maps to null, so presence of null is checked with containsKey
 * instead.
 */
package com.raltelin.util.j2me.collections;

import java.util.Enumeration;

public final class J2meHashSet {




    //
    // Public interface.
    //

    public static final J2meHashSet create(Object[] initialElements) {
        if (initialElements == null) {
            throw new IllegalArgumentException();
        }
        J2meHashSet set = new J2meHashSet();
        for (int i = 0; i < initialElements.length; i++) {
            set.add(initialElements[i]);
        }
        return set;
    }

    public boolean add(Object elementIfAny) {
        boolean added = false;
        if (elementIfAny == null) {
            // put returns null for the null key whether or not it was there, so presence is tested
            // first.
            boolean hadNull = hashMap.containsKey(null);
            hashMap.put((Object)null, null);
            added = ! hadNull;
        } else {
            Object oldElement = hashMap.put(elementIfAny, elementIfAny);
            // Because each non-null element is its own value, a non-null old value means the
            // element already existed.
            added = oldElement == null;
        }
        return added;
    }

    public void clear() {
        hashMap.clear();
    }

    public boolean contains(Object elementIfAny) {
        return hashMap.containsKey(elementIfAny);
    }

    public boolean isEmpty() {
        return hashMap.isEmpty();
    }

    public boolean remove(Object elementIfAny) {
        boolean wasRemoved = false;
        if (elementIfAny == null) {
            // Map removal returns null for the null key either way, so membership is read before
            // removing.
            wasRemoved = hashMap.containsKey(null);
            hashMap.remove((Object)null);
        } else {
            Object oldElement = hashMap.remove(elementIfAny);
            wasRemoved = oldElement != null;
        }
        return wasRemoved;
    }

    public int size() {
        return hashMap.size();
    }

    public Object[] toArray(Object[] objs) {
        // The array must hold at least size() slots, and extra slots are left untouched.
        if ((objs == null) || (size() > objs.length)) {
            throw new IllegalArgumentException();
        }
        return hashMap.getKeys(objs);
    }

    public Enumeration getEnumeration() {
        return hashMap.getKeysEnumeration();
    }




    //
    // Instance variables.
    //

    private final J2meHashMap hashMap = new J2meHashMap();
}
