/*
 * Holds at most a fixed number of objects in an array whose top is at index size - 1; when full,
 * push either shifts every element down one slot, discarding the bottom one, or throws, as the
 * constructor chose.
 */
package com.raltelin.util.j2me.collections;

/**
 * Stack with a fixed capacity that can optionally drop its bottom element when
 * full.
 */
public final class WlBoundedStack {
	private final Object[] stack;
	private int size = 0;
	// When full, push discards the bottom element instead of throwing.
	private final boolean dropBottomIfCapacityReached;

	public WlBoundedStack(final int capacity,
			final boolean dropBottomIfCapacityReached) {
		this.dropBottomIfCapacityReached = dropBottomIfCapacityReached;

		this.stack = new Object[capacity];
	}

	public void push(final Object object) {
		if (this.getIsFull()) {
			// With capacity 0 the stack is full while size is 0, so push throws even when dropping
			// is enabled.
			if (this.dropBottomIfCapacityReached && (this.size > 0)) {
				--this.size;
				if (this.size > 0) {
					System.arraycopy(this.stack, 1, this.stack, 0, this.size);
				}
			} else {
				throw new ArrayIndexOutOfBoundsException("Stack is full.");
			}
		}

		this.stack[this.size++] = object;
	}

	public Object pop() {
		if (this.getIsEmpty()) {
			throw new ArrayIndexOutOfBoundsException("Stack is empty.");
		}

		final Object object = this.stack[--this.size];
		// Clears the vacated slot so the array no longer refers to the popped object.
		this.stack[this.size] = null;
		return object;
	}

	public void clear() {
		while (!this.getIsEmpty()) {
			this.pop();
		}
	}

	public boolean getIsFull() {
		return this.size >= this.stack.length;
	}

	public boolean getIsEmpty() {
		return this.size <= 0;
	}
}
