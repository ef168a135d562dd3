package com.raltelin.up.ua.common.util.collection;

import java.util.NoSuchElementException;

/**
 * Represents a sorted set of integers, where the integers are in the range [0, (bound-1)].
 */
public final class BoundedSortedIntSet
{
   /**
    * The number of elements in the Set.
    */
   private int numElements = 0;

   /**
    * Whether an integer is in the set.
    */
   private final boolean[] isElements;

   /**
    * Constructor.
    *
    * @param maxSize The maximum size of integers in the set.
    */
   public BoundedSortedIntSet(int maxSize)
   {
      // A bound of zero is accepted; such a set can hold nothing, and any add or lookup on it
      // throws ArrayIndexOutOfBoundsException.
      if (maxSize < 0)
         throw new IllegalArgumentException();
      this.isElements = new boolean[maxSize];
   }

   /**
    * Adds an element to the set.
    *
    * @param element The element to add to this BoundedSortedIntSet.  Must be non-negative and less than
    *      this BoundedSortedIntSet's bounds value.
    */
   public void addElement(int element)
   {
      // The guard keeps numElements equal to the number of true entries, so adding a duplicate
      // leaves the count unchanged. An element outside [0, bound-1] throws
      // ArrayIndexOutOfBoundsException.
      if (isElements[element] == false)
      {
         isElements[element] = true;
         ++numElements;
      }
   }

   /**
    * Returns whether some integer is present in this BoundedSortedIntSet.
    *
    * @param element The integer for which to lookup membership in this BoundedSortedIntSet.
    * @return Whether element is present in this BoundedSortedIntSet.
    */
   public boolean contains(int element)
   {
      // There is no range check, so an out-of-range element throws ArrayIndexOutOfBoundsException
      // rather than returning false.
      return isElements[element];
   }

   /**
    * Clears the elements of this BoundedSortedIntSet.
    */
   public void clear()
   {
      numElements = 0;
      for (int i = 0; i < isElements.length; ++i)
         isElements[i] = false;
   }

   /**
    * Returns the least value in this BoundedSortedIntSet but not in 'otherIntSet'.
    *
    * @param otherIntSet The other set.
    * @return Returns the least value in this set but not in 'otherIntSet', or -1 if this set
    *    and 'otherIntSet' do not have any different elements.
    */
   public int minus(BoundedSortedIntSet otherIntSet)
   {
      int result = -1;

      // The scan runs upward, so the first hit is the least. For example, this {1,3,5} minus other
      // {1,5} gives 3.
      for (int i = 0; i < isElements.length; ++i)
      {
         if (isElements[i] && (otherIntSet.contains(i) == false))
         {
            result = i;
            break;
         }
      }

      return result;
   }

   /**
    * Returns whether 'otherIntSet' represents the same set as this one.
    *
    * @param otherIntSet The set to which to compare this one.
    * @return Whether 'otherIntSet' represents the same set as this one.
    */
   public boolean getIsSameSetAs(BoundedSortedIntSet otherIntSet)
   {
      boolean result = false;

      // Comparing only the shared range is enough. If the counts and those entries are equal, the
      // longer array cannot hold any element past the shorter one's bound.
      if ((otherIntSet != null) && (otherIntSet.getNumElements() == this.getNumElements()))
      {
         final int minIsElementsLength = Math.min(this.isElements.length, otherIntSet.isElements.length);
         for (int i = 0; i < minIsElementsLength; ++i)
         {
            if (this.isElements[i] != otherIntSet.isElements[i])
               return result;
         }
         result = true;
      }

      return result;
   }

   /**
    * Returns an array of the elements in this BoundedSortedIntSet.  The elements are in a compact, sorted order.
    *
    * @return An array of the elements in this BoundedSortedIntSet.
    */
   public int[] compact()
   {
      // The array is sized from numElements, so it relies on addElement and clear keeping the
      // count exact.
      final int[] array = new int[numElements];
      int arrayIndex = 0;
      for (int possibleElement = 0; possibleElement < isElements.length; ++possibleElement)
      {
         if (isElements[possibleElement])
            array[arrayIndex++] = possibleElement;
      }

      return array;
   }

   /**
    * Writes all the integers in the set into 'destArray' starting at offset 'offset'.
    * The elements are in a compact, sorted order.
    *
    * @param destArray The array in which to write the elements of the set.
    * @param offset The location to start writing items in 'destArray'.
    */
   public void toArray(int[] destArray, int offset)
   {
      // destArray needs room for getNumElements() entries starting at offset. Otherwise the write
      // stops with ArrayIndexOutOfBoundsException partway through.
      int writeOffset = offset;
      for (int possibleElement = 0; possibleElement < isElements.length; ++possibleElement)
      {
         if (isElements[possibleElement])
            destArray[writeOffset++] = possibleElement;
      }
   }

   /**
    * Returns whether this BoundedSortedIntSet is empty.
    *
    * @return Whether this BoundedSortedIntSet is empty.
    */
   public final boolean getIsEmpty()
   {
      return (numElements == 0);
   }

   /**
    * Returns the number of elements in this BoundedSortedIntSet.
    *
    * @return The number of elements in this BoundedSortedIntSet.
    */
   public final int getNumElements()
   {
      return numElements;
   }

   /**
    * Iterator.
    */
   public static final class Iterator
   {
      // Instance vars:
      private BoundedSortedIntSet intSetIfAny = null;
      /**
       * curIndex always rests on a present element or at the array length, so hasNext needs no
       * further search.
       */
      private int curIndex = 0;

      /**
       * Constructor.
       */
      public Iterator()
      {
      }

      /**
       * Resets the iterator.
       *
       * @param intSetIfAny The BoundedSortedIntSet to iterate over, or null to iterate over nothing.
       */
      public final void reset(BoundedSortedIntSet intSetIfAny)
      {
         // With null, curIndex is left as it was, but hasNext still reports false. One Iterator
         // can be reset onto several sets in turn.
         this.intSetIfAny = intSetIfAny;
         if (this.intSetIfAny != null)
         {
            curIndex = 0;
            // Moves to the first present element, so hasNext is false at once for an empty set.
            skipEmpty();
         }
      }

      /**
       * Returns whether this has more elements.
       *
       * @return Whether this has more elements.
       */
      public final boolean hasNext()
      {
         return ((intSetIfAny != null) && (curIndex < intSetIfAny.isElements.length));
      }

      /**
       * Returns the next element.
       *
       * @return The next element.
       * @throws NoSuchElementException Thrown if there is no next element.
       */
      public final int next()
      {
         if (hasNext() == false)
            throw new NoSuchElementException();
         final int result = curIndex;
         ++curIndex;
         // Moves past the returned element before skipping. This reads the live array, so elements
         // added between calls are seen if they lie ahead.
         skipEmpty();
         return result;
      }

      /**
       * Advances curIndex to the next element present in the set, or to the end.
       */
      private final void skipEmpty()
      {
         while ((curIndex < intSetIfAny.isElements.length) && (intSetIfAny.isElements[curIndex] == false))
            ++curIndex;
      }
   }

   /**
    * Returns a new iterator.
    *
    * @return A new iterator.
    */
   public final Iterator iterator()
   {
      final Iterator result = new Iterator();
      result.reset(this);
      return result;
   }
}
