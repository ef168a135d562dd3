/*
 * Wraps java.nio direct buffers behind the platform-neutral Ll3d buffer interfaces.
 * createByteBuffer allocates a direct byte buffer in the device's native byte order. asFloatBuffer
 * and asShortBuffer return typed views over that same memory, so values written through a view
 * land in the byte buffer. The wrapper types are inner classes tied to the factory instance, which
 * is why views are built through the enclosing factory. Every method forwards to the matching
 * java.nio call, so positions, limits and their exceptions follow java.nio rules.
 */
package com.raltelin.up.ua.android.platform.ll3d;

import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dByteBuffer;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dByteBufferFactory;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dFloatBuffer;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dShortBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class AndroidByteBufferFactory implements Ll3dByteBufferFactory {
	@Override
	public Ll3dByteBuffer createByteBuffer(final int size) {
		return this.new AndroidByteBuffer(size);
	}

	public final class AndroidByteBuffer implements Ll3dByteBuffer {
		private final ByteBuffer buffer;

		public AndroidByteBuffer(final int size) {
			this.buffer = ByteBuffer.allocateDirect(size);
			// The order must be set before any view is made, because a java.nio view takes the
			// byte order its source has at the moment the view is created.
			this.buffer.order(ByteOrder.nativeOrder());
		}

		@Override
		public void rewind() { this.buffer.rewind(); }

		@Override
		public void put(final byte[] vertices) { this.buffer.put(vertices); }

		@Override
		public Ll3dFloatBuffer asFloatBuffer() { return AndroidByteBufferFactory.this.new AndroidFloatBuffer(this.buffer.asFloatBuffer()); }

		@Override
		public Ll3dShortBuffer asShortBuffer() { return AndroidByteBufferFactory.this.new AndroidShortBuffer(this.buffer.asShortBuffer()); }

		/**
		 * Exposes the underlying direct buffer itself, not a copy, for Android-specific callers.
		 */
		public ByteBuffer getByteBuffer() { return this.buffer; }

		@Override
		public int capacity() { return this.buffer.capacity(); }

		/**
		 * A limit above capacity throws IllegalArgumentException, and a position beyond the new
		 * limit is moved back to it.
		 */
		@Override
		public void limit(final int newLimit) { this.buffer.limit(newLimit); }
		@Override
		public void position(final int newPosition) { this.buffer.position(newPosition); }
	}

	public final class AndroidFloatBuffer implements Ll3dFloatBuffer {
		private final FloatBuffer buffer;

		public AndroidFloatBuffer(final FloatBuffer buffer) { this.buffer = buffer; }

		@Override
		public void rewind() { this.buffer.rewind(); }

		@Override
		public void put(final float[] vertices) { this.buffer.put(vertices); }
		@Override
		public void position(final int newPosition) { this.buffer.position(newPosition); }
	}

	public final class AndroidShortBuffer implements Ll3dShortBuffer {
		private final ShortBuffer buffer;

		public AndroidShortBuffer(final ShortBuffer buffer) { this.buffer = buffer; }

		@Override
		public void rewind() { this.buffer.rewind(); }

		@Override
		public void put(final short[] vertices) { this.buffer.put(vertices); }
		@Override
		public void position(final int newPosition) { this.buffer.position(newPosition); }
	}
}
