package com.raltelin.up.ua.common.util.collection;

/**
 * A fixed-size list of objects.
 */
public final class FixedSizeList
{
   /**
    * The number of elements in the list.
    */
   private int numElements = 0;

   /**
    * The objects.
    */
   private final Object[] objects;

   /**
    * Constructor.
    *
    * @param maxSize The maximum size of the list.
    */
   public FixedSizeList(int maxSize)
   {
      // Capacity is fixed here. A negative size throws NegativeArraySizeException.
      this.objects = new Object[maxSize];
   }

   /**
    * Copy constructor.
    *
    * @param other The other list, that to copy.
    */
   public FixedSizeList(FixedSizeList other)
   {
      // The capacity is the other list's count, so the copy is already full and sized exactly.
      // That is what trim() returns, and any add to it throws.
      this(other.getNumElements());
      this.numElements = other.getNumElements();
      System.arraycopy(other.objects, 0, this.objects, 0, this.numElements);
   }

   /**
    * Add an object.
    *
    * @param object The object.
    */
   public void add(Object object)
   {
      // Adding past capacity throws ArrayIndexOutOfBoundsException.
      objects[numElements++] = object;
   }

   /**
    * Sets the value at the given index.
    *
    * @param index The index.
    * @param object The new value of the object at the given index.
    */
   public final void setValueAt(int index, Object object)
   {
      // This does not change numElements. Only slots below the count are seen by contains and
      // copyTo.
      objects[index] = object;
   }

   /**
    * Gets the object at the given index.
    *
    * @param index The index.
    * @return The object at the given index.
    */
   public final Object get(int index)
   {
      return objects[index];
   }

   /**
    * Returns the number of elements in this list.
    *
    * @return The number of elements in this list.
    */
   public final int getNumElements()
   {
      return numElements;
   }

   /**
    * Returns the maximum number of elements in this list.
    *
    * @return The maximum number of elements in this list.  When more elements than this are added, an ArrayIndexOutOfBoundsException occurs.
    */
   public int getMaxSize()
   {
      return objects.length;
   }

   /**
    * Returns whether this is full.
    *
    * @return Whether this is full.
    */
   public final boolean isFull()
   {
      return (numElements == objects.length);
   }

   /**
    * Copies the contents of this list into the given objects array.
    *
    * @param objectsDest The objects array into which to copy the contents of this list.
    * @param startDestIdx The index into objectsDest at which to start writing.
    */
   public final void copyTo(Object[] objectsDest, int startDestIdx)
   {
      // Copies only the first numElements slots. objectsDest needs that many places from
      // startDestIdx.
      System.arraycopy(this.objects, 0, objectsDest, startDestIdx, numElements);
   }

   /**
    * Returns whether this list contains the given object.
    *
    * @param object The object.
    * @return Whether this list contains the given object.
    */
   public boolean contains(Object object)
   {
      boolean found = false;

      for (int i = 0; i < numElements; ++i)
      {
         // Calls equals on each stored object with the argument.
         if (objects[i].equals(object))
         {
            found = true;
            break;
         }
      }

      return found;
   }

   /**
    * Clears this list.
    */
   public void clear()
   {
      // Only the count is reset. Old references stay in the array until they are overwritten.
      numElements = 0;
   }

   /**
    * Returns a trimmed copy of this list.
    *
    * @return A trimmed copy of this list.
    */
   public FixedSizeList trim()
   {
      return new FixedSizeList(this);
   }
}
