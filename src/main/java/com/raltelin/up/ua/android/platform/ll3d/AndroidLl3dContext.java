/*
 * Translates the engine's Ll3d rendering calls into fixed-function OpenGL ES 1.1 calls on an
 * Android GL11 object, which setGl must supply before any other method runs. Texture and buffer
 * names are wrapped in the inner handle classes, and each method taking a handle or byte buffer
 * casts it back to this platform's concrete type. Small arrays going to or coming from GL pass
 * through one shared 100-byte native-order scratch buffer. After most GL calls, checkError drains
 * the GL error queue and throws an Ll3dException carrying translated codes. Indexed drawing is
 * split: bindIndices records the index type and count that drawElements reuses later.
 */
package com.raltelin.up.ua.android.platform.ll3d;

import static javax.microedition.khronos.opengles.GL11.*;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dBufferHandle;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dByteBuffer;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dContext;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dTexture;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dTextureHandle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL11;

/**
 * Implementation of {@link Ll3dContext} that wraps
 * an Android GL context.
 */
public final class AndroidLl3dContext implements Ll3dContext {
	/**
	 * At 100 bytes it holds at most 25 ints or 25 floats, which caps how many names one create
	 * call can receive.
	 */
	private final ByteBuffer tmpBuffer = ByteBuffer.allocateDirect(100); // use for copying in data temporarily
	/**
	 * Null until setGl runs, so any earlier call fails with a NullPointerException.
	 */
	private GL11 gl;
	
	// we have to remember these when we bind the handle and
	// reuse them each time we draw
	private int elementArrayBufferType = -1;
	/**
	 * Both stay -1 until the first bindIndices call and keep the last bound values after that.
	 */
	private int elementArrayBufferLength = -1;

	/**
	 * Default constructor.
	 */
	public AndroidLl3dContext() {
		// Int and float views take the byte order the buffer has when they are created, so setting
		// it here makes every later view native-order, as GL expects.
		tmpBuffer.order(ByteOrder.nativeOrder());
	}
	
	/**
	 * @param gl The gl to set.
	 */
	public void setGl(GL11 gl) {
		// Replaces the GL object used by all later calls.
		this.gl = gl;
	}
	
	/**
	 * GL writes the new names into an int view of the scratch buffer, and each name is then
	 * wrapped in a GlTextureHandle in the order GL wrote it. For example, numTextures 3 reads
	 * three ints, and the result has length 3. Because the scratch buffer holds only 25 ints,
	 * numTextures must stay at or below that.
	 */
	@Override
	public Ll3dTextureHandle[] createTextureHandles(int numTextures)
			throws Ll3dException {
		IntBuffer buffer = tmpBuffer.asIntBuffer();
		gl.glGenTextures(numTextures, buffer);
		Ll3dTextureHandle[] ret = new Ll3dTextureHandle[numTextures];
		// Reading starts at index 0, where GL stored the first name.
		buffer.rewind();
		for (int i = 0; i < ret.length; ++i) {
			ret[i] = new GlTextureHandle(buffer.get());
		}
		tmpBuffer.rewind();
		checkError();
		return ret;
	}

	/**
	 * A null handle binds texture 0 and returns without an error check. A non-null handle must
	 * come from this class, or the cast throws ClassCastException.
	 */
	@Override
	public void bindTexture(Ll3dTextureHandle handleIfAny) throws Ll3dException {
		if (handleIfAny == null) {
			gl.glBindTexture(GL_TEXTURE_2D, 0);
		} else {
			GlTextureHandle handle = (GlTextureHandle) handleIfAny;
			gl.glBindTexture(GL_TEXTURE_2D, handle.handle);
			checkError();
		}
	}

	/**
	 * The name is put at index 0 of a fresh view and rewound, so GL reads exactly that one int.
	 */
	@Override
	public void deleteTexture(Ll3dTextureHandle textureHandle) throws Ll3dException {
		IntBuffer buffer = tmpBuffer.asIntBuffer();
		buffer.put(((GlTextureHandle) textureHandle).handle);
		buffer.rewind();
		gl.glDeleteTextures(1, buffer);
		checkError();
	}

	/**
	 * Binds the handle, sets repeat wrapping and linear filtering, and uploads the bitmap at mip
	 * level 0. It then binds texture 0 so that later texture calls do not change this texture.
	 */
	@Override
	public void bufferTexture(Ll3dTextureHandle handle, Ll3dTexture texture)
			throws Ll3dException {
		AndroidLl3dTexture androidTexture = (AndroidLl3dTexture) texture;
		Bitmap bitmap = androidTexture.getBitmap();
		
		gl.glBindTexture(GL_TEXTURE_2D,  ((GlTextureHandle) handle).handle);
		gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
		gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
		gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
		gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
		
        // GLUtils picks the internal format and pixel type from the bitmap itself. The last
        // argument is the border, 0.
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
        gl.glBindTexture(GL_TEXTURE_2D, 0);
		checkError();
	}
	
	/**
	 * Delegates with repeat wrapping in both directions and linear filtering for minification and
	 * magnification.
	 */
	@Override
	public void bufferTexture(Ll3dTextureHandle handle, Ll3dByteBuffer data,
			int width, int height, int format, int type) throws Ll3dException {
		bufferTexture(handle, data, width, height, format, type,
			GL_REPEAT, GL_REPEAT, GL_LINEAR, GL_LINEAR);
		checkError();
	}

	/**
	 * Uploads raw pixel data to level 0 of the texture. Luminance input is expanded to RGBA first,
	 * and wrap and filter values must be among the constants the mapping helpers accept. The
	 * texture is unbound afterwards, as in the bitmap overload.
	 */
	@Override
	public void bufferTexture(Ll3dTextureHandle handle, Ll3dByteBuffer data,
			int width, int height, int format, int type, int horizontalWrap,
			int verticalWrap, int minFilter, int magFilter)
			throws Ll3dException {
		ByteBuffer buffer = ((AndroidByteBufferFactory.AndroidByteBuffer) data).getByteBuffer();
		
		// luminance data is expanded to four bytes per pixel
		if (format == GL_LUMINANCE) {
			ByteBuffer newBuffer = ByteBuffer.allocateDirect(buffer.limit() * 4);
			newBuffer.order(ByteOrder.nativeOrder());
			// This loop moves the source buffer's position to its limit. Each source byte is
			// repeated as red, green and blue with full alpha, so a 16-byte input becomes a
			// 64-byte RGBA buffer.
			while (buffer.position() < buffer.limit()) {
				byte value = buffer.get();
				newBuffer.put(value);
				newBuffer.put(value);
				newBuffer.put(value);
				newBuffer.put((byte)0xFF);
			}
			newBuffer.rewind();
			buffer = newBuffer;
			// From here on the expanded buffer is described as RGBA, so the upload below uses
			// GL_RGBA for both formats.
			format = GL_RGBA;
		}
		
		gl.glBindTexture(GL_TEXTURE_2D,  ((GlTextureHandle) handle).handle);
		gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, getGlWrapConstant(horizontalWrap));
		gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, getGlWrapConstant(verticalWrap));
		// The filter helper accepts only GL_NEAREST and GL_LINEAR, so mipmapping filters are
		// rejected with code 1.
		gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, getGlInterpolationConstant(magFilter));
		gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, getGlInterpolationConstant(minFilter));
		
		// The same constant is passed as both the internal format and the source format, because
		// OpenGL ES 1.x requires them to match.
		int  ll3dFormat = getGlUsageConstant(format);
        gl.glTexImage2D(GL_TEXTURE_2D, 0, ll3dFormat, width, height, 0,
        	ll3dFormat, getGlTypeConstant(type), buffer);
        
        gl.glBindTexture(GL_TEXTURE_2D, 0);
        checkError();
	}

	/**
	 * Each factor is checked against the accepted GL blend constants before GL sees it. An unknown
	 * value throws code 1 without calling glBlendFunc.
	 */
	@Override
	public void setBlendFunction(int sourceFunction, int destinationFunction)
			throws Ll3dException {
		gl.glBlendFunc(getGlBlendConstant(sourceFunction), getGlBlendConstant(destinationFunction));
		checkError();
	}

	/**
	 * Works like createTextureHandles, with the same 25-name limit. GlBufferHandle rejects a name
	 * of 0 with code 3, so the loop can throw before checkError runs.
	 */
	@Override
	public Ll3dBufferHandle[] createBufferHandles(int numBuffers)
			throws Ll3dException {
		IntBuffer buffer = tmpBuffer.asIntBuffer();
		gl.glGenBuffers(numBuffers, buffer);
		Ll3dBufferHandle[] ret = new Ll3dBufferHandle[numBuffers];
		buffer.rewind();
		for (int i = 0; i < ret.length; ++i) {
			ret[i] = new GlBufferHandle(buffer.get());
		}
		tmpBuffer.rewind();
		checkError();
		return ret;
	}

	/**
	 * Binds the handle as the array buffer and replaces its whole store with the data. The binding
	 * is left in place.
	 */
	@Override
	public void bufferData(Ll3dBufferHandle handle, Ll3dByteBuffer data)
			throws Ll3dException {
		ByteBuffer buffer = ((AndroidByteBufferFactory.AndroidByteBuffer) data).getByteBuffer();
		gl.glBindBuffer(GL_ARRAY_BUFFER, ((GlBufferHandle) handle).handle);
		// The size is the source buffer's limit in bytes. For example, 4 vertices of 3 floats give
		// a limit of 48, so 48 bytes are allocated and copied.
		gl.glBufferData(GL_ARRAY_BUFFER, buffer.limit(), buffer,
			GL11.GL_DYNAMIC_DRAW);
		checkError();
	}

	/**
	 * Overwrites part of the existing store, starting at the byte offset, with limit bytes. Offset
	 * plus limit must fit within the size set by bufferData.
	 */
	@Override
	public void bufferSubData(Ll3dBufferHandle handle, Ll3dByteBuffer data,
			int offset) throws Ll3dException {
		ByteBuffer buffer = ((AndroidByteBufferFactory.AndroidByteBuffer) data).getByteBuffer();
		gl.glBindBuffer(GL_ARRAY_BUFFER, ((GlBufferHandle) handle).handle);
		// The offset counts bytes into the GL buffer object, not elements.
		gl.glBufferSubData(GL_ARRAY_BUFFER, offset, buffer.limit(), buffer);
		checkError();
	}

	@Override
	public void deleteBufferHandle(Ll3dBufferHandle bufferHandle)
			throws Ll3dException {
		IntBuffer buffer = tmpBuffer.asIntBuffer();
		buffer.put(((GlBufferHandle) bufferHandle).handle);
		buffer.rewind();
		gl.glDeleteBuffers(1, buffer);
		checkError();
	}

	@Override
	public void clearBuffers(int buffers) throws Ll3dException {
		gl.glClear(buffers);
		checkError();
	}

	@Override
	public void setPointSize(float pointSize) throws Ll3dException {
		gl.glPointSize(pointSize);
		checkError();
	}

	@Override
	public void setClearColor(float red, float green, float blue, float alpha)
			throws Ll3dException {
		gl.glClearColor(red, green, blue, alpha);
		checkError();
	}

	@Override
	public void setClearDepth(float depth) throws Ll3dException {
		gl.glClearDepthf(depth);
		checkError();
	}

	@Override
	public void setColor(float red, float green, float blue, float alpha)
			throws Ll3dException {
		gl.glColor4f(red, green, blue, alpha);
		checkError();
	}

	@Override
	public void setColorMask(boolean red, boolean green, boolean blue,
			boolean alpha) throws Ll3dException {
		gl.glColorMask(red, green, blue, alpha);
		checkError();
	}

	/**
	 * Colors always have 4 components. Offset and stride are in bytes, and the offset is measured
	 * within the bound buffer object, because a buffer is bound when the pointer is set.
	 */
	@Override
	public void bindColors(Ll3dBufferHandle handle, int type, int offset,
			int stride) throws Ll3dException {
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, ((GlBufferHandle) handle).handle);
		gl.glColorPointer(4, getGlTypeConstant(type), stride, offset);
		checkError();
	}

	/**
	 * Normals have a fixed 3 components in GL, so only the type, stride and byte offset are
	 * passed.
	 */
	@Override
	public void bindNormals(Ll3dBufferHandle handle, int type, int offset,
			int stride) throws Ll3dException {
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, ((GlBufferHandle) handle).handle);
		gl.glNormalPointer(getGlTypeConstant(type), stride, offset);
		checkError();
	}

	/**
	 * The pointer is recorded against whichever array buffer is bound at this moment, so the bind
	 * must come first.
	 */
	@Override
	public void bindTextureCoordinates(Ll3dBufferHandle ll3dBufferHandle,
			int numComponents, int type, int offset, int stride)
			throws Ll3dException {
		GlBufferHandle handle = (GlBufferHandle) ll3dBufferHandle;
		gl.glBindBuffer(GL_ARRAY_BUFFER, handle.handle);
		gl.glTexCoordPointer(numComponents, getGlTypeConstant(type), stride, offset);
		checkError();
	}

	@Override
	public void bindVertices(Ll3dBufferHandle handle, int numComponents,
			int type, int offset, int stride) throws Ll3dException {
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, ((GlBufferHandle) handle).handle);
		gl.glVertexPointer(numComponents, getGlTypeConstant(type), stride, offset);
		checkError();
	}

	/**
	 * Binds the element array buffer and remembers the mapped type and the index count. The
	 * binding and both values stay in effect for every later drawElements call until the next
	 * bindIndices.
	 */
	@Override
	public void bindIndices(Ll3dBufferHandle handle, int type, int length)
			throws Ll3dException {
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, ((GlBufferHandle) handle).handle);
		elementArrayBufferType = getGlTypeConstant(type);
		elementArrayBufferLength = length;
		checkError();
	}

	@Override
	public void setFrontFaceIsCw(boolean isCw) throws Ll3dException {
		gl.glFrontFace(isCw ? GL_CW : GL_CCW);
		checkError();
	}

	/**
	 * Draws the stored number of indices from the start of the bound element buffer, which is byte
	 * offset 0. For example, after bindIndices(h, GL_UNSIGNED_SHORT, 36), triangles draws 12
	 * triangles.
	 */
	@Override
	public void drawElements(int primitiveType) throws Ll3dException {
		gl.glDrawElements(getGlPrimitiveTypeConstant(primitiveType),
			elementArrayBufferLength, elementArrayBufferType, 0);
		checkError();
	}

	/**
	 * Uses the enabled client arrays directly, with no index buffer, starting at firstIndex for
	 * count vertices.
	 */
	@Override
	public void drawArrays(int primitiveType, int firstIndex, int count)
			throws Ll3dException {
		gl.glDrawArrays(getGlPrimitiveTypeConstant(primitiveType), firstIndex, count);
		checkError();
	}

	/**
	 * Reads in RGBA unsigned bytes regardless of the framebuffer format, so the buffer needs
	 * width*height*4 bytes. For example, 10x10 needs 400 bytes.
	 */
	@Override
	public void readPixels(int x, int y, int width, int height,
			Ll3dByteBuffer byteBuffer) throws Ll3dException {
		gl.glReadPixels(x, y, width, height, GL_RGBA, GL_UNSIGNED_BYTE,
			((AndroidByteBufferFactory.AndroidByteBuffer) byteBuffer).getByteBuffer());
		checkError();
	}

	/**
	 * Later push, pop, load and apply calls act on the matrix selected here.
	 */
	@Override
	public void setActiveMatrix(int matrix) throws Ll3dException {
		gl.glMatrixMode(getGlMatrixConstant(matrix));
		checkError();
	}

	@Override
	public void pushMatrix() throws Ll3dException {
		gl.glPushMatrix();
		checkError();
	}

	@Override
	public void popMatrix() throws Ll3dException {
		gl.glPopMatrix();
		checkError();
	}

	@Override
	public void loadIdentityMatrix() throws Ll3dException {
		gl.glLoadIdentity();
		checkError();
	}

	/**
	 * Reads 16 floats from index 0 in GL's column-major order and replaces the active matrix.
	 */
	@Override
	public void loadMatrix(float[] matrix) throws Ll3dException {
		gl.glLoadMatrixf(matrix, 0);
		checkError();
	}

	/**
	 * Multiplies the active matrix by the 16 given floats instead of replacing it.
	 */
	@Override
	public void applyMatrix(float[] matrix) throws Ll3dException {
		gl.glMultMatrixf(matrix, 0);
		checkError();
	}

	/**
	 * t is an angle in degrees, and the rotation is about the axis (x, y, z).
	 */
	@Override
	public void applyRotation(float t, float x, float y, float z)
			throws Ll3dException {
		gl.glRotatef(t, x, y, z);
		checkError();
	}

	@Override
	public void applyScale(float x, float y, float z) throws Ll3dException {
		gl.glScalef(x, y, z);
		checkError();
	}

	@Override
	public void applyTranslation(float x, float y, float z) throws Ll3dException {
		gl.glTranslatef(x, y, z);
		checkError();
	}

	/**
	 * Multiplies the active matrix by a perspective frustum. GL requires near and far to be
	 * positive.
	 */
	@Override
	public void applyPerspectiveMatrix(float left, float right, float bottom,
			float top, float near, float far) throws Ll3dException {
		gl.glFrustumf(left, right, bottom, top, near, far);
		checkError();
	}

	@Override
	public void applyOrthographicMatrix(float left, float right, float bottom,
			float top, float near, float far) throws Ll3dException {
		gl.glOrthof(left, right, bottom, top, near, far);
		checkError();
	}

	@Override
	public void setViewport(int x, int y, int width, int height)
			throws Ll3dException {
		gl.glViewport(x, y, width, height);
		checkError();
	}

	/**
	 * glFlush only submits pending commands, while waitUntilDone uses glFinish, which blocks until
	 * they complete.
	 */
	@Override
	public void flush() throws Ll3dException {
		gl.glFlush();
		checkError();
	}

	@Override
	public void waitUntilDone() throws Ll3dException {
		gl.glFinish();
		checkError();
	}

	@Override
	public void enableFeature(int feature) throws Ll3dException {
		gl.glEnable(getGlFeatureConstant(feature));
		checkError();
	}

	@Override
	public void disableFeature(int feature) throws Ll3dException {
		gl.glDisable(getGlFeatureConstant(feature));
		checkError();
	}

	/**
	 * Pointers set by the bind methods take effect in draws only while the matching client array
	 * is enabled here.
	 */
	@Override
	public void enableArray(int array) throws Ll3dException {
		gl.glEnableClientState(getGlArrayConstant(array));
		checkError();
	}

	@Override
	public void disableArray(int array) throws Ll3dException {
		gl.glDisableClientState(getGlArrayConstant(array));
		checkError();
	}

	/**
	 * Chooses how the texture color combines with the fragment color, for example replace or
	 * modulate.
	 */
	@Override
	public void setTextureEnvironmentMode(int function) throws Ll3dException {
		gl.glTexEnvf(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, getGlTextureFunctionConstant(function));
		checkError();
	}

	@Override
	public void setScissor(int x, int y, int width, int height)
			throws Ll3dException {
		gl.glScissor(x, y, width, height);
		checkError();
	}

	/**
	 * The light index is an offset from GL_LIGHT0, so light 2 enables GL_LIGHT2. Valid indices run
	 * from 0 to getMaxLights() minus one.
	 */
	@Override
	public void enableLight(int light) throws Ll3dException {
		gl.glEnable(light + GL_LIGHT0);
		checkError();
	}

	@Override
	public void disableLight(int light) throws Ll3dException {
		gl.glDisable(light + GL_LIGHT0);
		checkError();
	}

	/**
	 * GL writes the count into the first int of the scratch view. The error check runs before the
	 * read, so a failed query throws instead of returning old scratch contents.
	 */
	@Override
	public int getMaxLights() throws Ll3dException {
		IntBuffer tmp = tmpBuffer.asIntBuffer();
		gl.glGetIntegerv(GL_MAX_LIGHTS, tmp);
		checkError();
		tmp.rewind();
		int ret = tmp.get();
		return ret;
	}

	/**
	 * Four floats, 16 bytes, are written into a float view and rewound so GL reads them from index
	 * 0. The light setters below stage their colors the same way.
	 */
	@Override
	public void setAmbientLight(float r, float g, float b, float a) throws Ll3dException {
		FloatBuffer tmp = tmpBuffer.asFloatBuffer();
		tmp.put(r);
		tmp.put(g);
		tmp.put(b);
		tmp.put(a);
		tmp.rewind();
		gl.glLightModelfv(GL_LIGHT_MODEL_AMBIENT, tmp);
		checkError();
	}

	@Override
	public void setLightAmbientColor(int light, float r, float g, float b,
			float a) throws Ll3dException {
		FloatBuffer tmp = tmpBuffer.asFloatBuffer();
		tmp.put(r);
		tmp.put(g);
		tmp.put(b);
		tmp.put(a);
		tmp.rewind();
		gl.glLightfv(light + GL_LIGHT0, GL_AMBIENT, tmp);
		checkError();
	}

	@Override
	public void setLightDiffuseColor(int light, float r, float g, float b,
			float a) throws Ll3dException {
		FloatBuffer tmp = tmpBuffer.asFloatBuffer();
		tmp.put(r);
		tmp.put(g);
		tmp.put(b);
		tmp.put(a);
		tmp.rewind();
		gl.glLightfv(light + GL_LIGHT0, GL_DIFFUSE, tmp);
		checkError();
	}

	@Override
	public void setLightSpecularColor(int light, float r, float g, float b,
			float a) throws Ll3dException {
		FloatBuffer tmp = tmpBuffer.asFloatBuffer();
		tmp.put(r);
		tmp.put(g);
		tmp.put(b);
		tmp.put(a);
		tmp.rewind();
		gl.glLightfv(light + GL_LIGHT0, GL_SPECULAR, tmp);
		checkError();
	}

	/**
	 * The fourth coordinate is 0 for a directional light and 1 for a positional one, following
	 * GL's homogeneous position rule.
	 */
	@Override
	public void setLightPosition(int light, float x, float y, float z,
			boolean directional) throws Ll3dException {
		FloatBuffer tmp = tmpBuffer.asFloatBuffer();
		tmp.put(x);
		tmp.put(y);
		tmp.put(z);
		tmp.put(directional ? 0 : 1);
		tmp.rewind();
		gl.glLightfv(light + GL_LIGHT0, GL_POSITION, tmp);
		checkError();
	}

	/**
	 * Smooth shading interpolates colors across a primitive, while flat shading uses one vertex's
	 * color for the whole primitive.
	 */
	@Override
	public void setUseSmoothShading(boolean isSmooth) throws Ll3dException {
		gl.glShadeModel(isSmooth ? GL_SMOOTH : GL_FLAT);
		checkError();
	}

	/**
	 * Material values are set for both front and back faces.
	 */
	@Override
	public void setMaterialSpecularColor(float r, float g, float b, float a)
			throws Ll3dException {
		FloatBuffer tmp = tmpBuffer.asFloatBuffer();
		tmp.put(r);
		tmp.put(g);
		tmp.put(b);
		tmp.put(a);
		tmp.rewind();
		gl.glMaterialfv(GL_FRONT_AND_BACK, GL_SPECULAR, tmp);
		checkError();
	}

	@Override
	public void setMaterialEmissionColor(float r, float g, float b, float a)
			throws Ll3dException {
		FloatBuffer tmp = tmpBuffer.asFloatBuffer();
		tmp.put(r);
		tmp.put(g);
		tmp.put(b);
		tmp.put(a);
		tmp.rewind();
		gl.glMaterialfv(GL_FRONT_AND_BACK, GL_EMISSION, tmp);
		checkError();
	}

	/**
	 * The int is widened to float for glMaterialf. GL accepts shininess only from 0 to 128.
	 */
	@Override
	public void setMaterialShininess(int shininess) throws Ll3dException {
		gl.glMaterialf(GL_FRONT_AND_BACK, GL_SHININESS, shininess);
		checkError();
	}


	
	/**
	 * Throw if error code is not 0.
	 * @throws Ll3dException If error code is not 0.
	 */
	private void checkError() throws Ll3dException {
		// GL keeps error flags until they are read, so each call returns one pending code and the
		// loop continues until 0.
		int err = gl.glGetError();
		
		// GL error codes are translated to Ll3d error codes
		ArrayList<Integer> errs = new ArrayList<Integer>();
		while (err != 0) {
			// Only four GL codes are recorded. Any other code is consumed without being added, so
			// if only such codes are pending, no exception is thrown.
			switch (err) {
			case GL_INVALID_ENUM:
				errs.add(1);
				break;
			case GL_INVALID_VALUE:
				errs.add(2);
				break;
			case GL_INVALID_OPERATION:
				errs.add(4);
				break;
			case GL_OUT_OF_MEMORY:
				errs.add(3);
				break;
			}
			err = gl.glGetError();
		}
		
		// Codes keep the order GL reported them. For example, invalid value followed by out of
		// memory throws with {2, 3}.
		if (errs.size() > 0) {
			int[] errors = new int[errs.size()];
			for (int i = 0; i < errors.length; ++i) {
				errors[i] = (errs.get(i)).intValue();
			}
			throw new Ll3dException(errors);
		}
	}
	

	/**
	 * @param ll3dConstant A {@link Ll3dConstants} value.
	 * @return The corresponding GL value.
	 * @throws Ll3dException If invalid value.
	 */
	private static int getGlArrayConstant(int ll3dConstant) throws Ll3dException {
		// Returns the input unchanged when it equals one of the listed GL array constants, and
		// otherwise throws code 1, the same code checkError uses for an invalid enum. The other
		// mapping helpers below follow this same pattern.
		switch (ll3dConstant) {
		case GL_VERTEX_ARRAY:
			return GL_VERTEX_ARRAY;
		case GL_NORMAL_ARRAY:
			return GL_NORMAL_ARRAY;
		case GL_COLOR_ARRAY:
			return GL_COLOR_ARRAY;
		case GL_TEXTURE_COORD_ARRAY:
			return GL_TEXTURE_COORD_ARRAY;
		case GL11.GL_POINT_SIZE_ARRAY_OES:
			return GL11.GL_POINT_SIZE_ARRAY_OES;
		default:
			throw new Ll3dException(new int[]{1});
		}
	}


	/**
	 * @param ll3dConstant A {@link Ll3dConstants} value.
	 * @return The corresponding GL value.
	 * @throws Ll3dException If invalid value.
	 */
	private static int getGlBlendConstant(int ll3dConstant) throws Ll3dException {
		// Only the listed factors pass.
		switch(ll3dConstant) {
		case GL_ZERO:
			return GL_ZERO;
		case GL_ONE:
			return GL_ONE;
		case GL_ONE_MINUS_SRC_COLOR:
			return GL_ONE_MINUS_SRC_COLOR;
		case GL_SRC_ALPHA:
			return GL_SRC_ALPHA;
		case GL_ONE_MINUS_SRC_ALPHA:
			return GL_ONE_MINUS_SRC_ALPHA;
		case GL_DST_ALPHA:
			return GL_DST_ALPHA;
		case GL_ONE_MINUS_DST_ALPHA:
			return GL_ONE_MINUS_DST_ALPHA;
		case GL_DST_COLOR:
			return GL_DST_COLOR;
		case GL_ONE_MINUS_DST_COLOR:
			return GL_ONE_MINUS_DST_COLOR;
		default:
			throw new Ll3dException(new int[]{1});
		}
	}


	/**
	 * @param ll3dConstant A {@link Ll3dConstants} value.
	 * @return The corresponding GL value.
	 * @throws Ll3dException If invalid value.
	 */
	private static int getGlFeatureConstant(int ll3dConstant) throws Ll3dException {
		// GL_TEXTURE_2D and GL_BLEND are accepted here as capabilities.
		switch(ll3dConstant) {
		case GL_CULL_FACE:
			return GL_CULL_FACE;
		case GL_LIGHTING:
			return GL_LIGHTING;
		case GL_COLOR_MATERIAL:
			return GL_COLOR_MATERIAL;
		case GL_DEPTH_TEST:
			return GL_DEPTH_TEST;
		case GL_NORMALIZE:
			return GL_NORMALIZE;
		case GL_ALPHA_TEST:
			return GL_ALPHA_TEST;
		case GL_BLEND:
			return GL_BLEND;
		case GL_SCISSOR_TEST:
			return GL_SCISSOR_TEST;
		case GL_TEXTURE_2D:
			return GL_TEXTURE_2D;
		case GL_RESCALE_NORMAL:
			return GL_RESCALE_NORMAL;
		default:
			throw new Ll3dException(new int[]{1});
		}
	}


	/**
	 * @param ll3dConstant A {@link Ll3dConstants} value.
	 * @return The corresponding GL value.
	 * @throws Ll3dException If invalid value.
	 */
	private static int getGlMatrixConstant(int ll3dConstant) throws Ll3dException {
		// Only the three matrix stacks pass.
		switch(ll3dConstant) {
		case GL_MODELVIEW:
			return GL_MODELVIEW;
		case GL_PROJECTION:
			return GL_PROJECTION;
		case GL_TEXTURE:
			return GL_TEXTURE;
		default:
			throw new Ll3dException(new int[]{1});
		}
	}


	/**
	 * @param ll3dConstant A {@link Ll3dConstants} value.
	 * @return The corresponding GL value.
	 * @throws Ll3dException If invalid value.
	 */
	private static int getGlPrimitiveTypeConstant(int ll3dConstant) throws Ll3dException {
		// Quads and polygons have no case and are rejected.
		switch (ll3dConstant) {
		case GL_POINTS:
			return GL_POINTS;
		case GL_LINES:
			return GL_LINES;
		case GL_LINE_LOOP:
			return GL_LINE_LOOP;
		case GL_LINE_STRIP:
			return GL_LINE_STRIP;
		case GL_TRIANGLES:
			return GL_TRIANGLES;
		case GL_TRIANGLE_STRIP:
			return GL_TRIANGLE_STRIP;
		case GL_TRIANGLE_FAN:
			return GL_TRIANGLE_FAN;
		default:
			throw new Ll3dException(new int[]{1});
		}
	}


	/**
	 * @param ll3dConstant A {@link Ll3dConstants} value.
	 * @return The corresponding GL value.
	 * @throws Ll3dException If invalid value.
	 */
	private static int getGlTextureFunctionConstant(int ll3dConstant) throws Ll3dException {
		// GL_BLEND is also accepted here, as a texture environment mode rather than a capability.
		switch (ll3dConstant) {
		case GL_ADD:
			return GL_ADD;
		case GL_BLEND:
			return GL_BLEND;
		case GL_REPLACE:
			return GL_REPLACE;
		case GL_MODULATE:
			return GL_MODULATE;
		case GL_DECAL:
			return GL_DECAL;
		default:
			throw new Ll3dException(new int[]{1});
		}
	}


	/**
	 * @param ll3dConstant A {@link Ll3dConstants} value.
	 * @return The corresponding GL value.
	 * @throws Ll3dException If invalid value.
	 */
	private static int getGlInterpolationConstant(int ll3dConstant) throws Ll3dException {
		switch(ll3dConstant) {
		case GL_NEAREST:
			return GL_NEAREST;
		case GL_LINEAR:
			return GL_LINEAR;
		default:
			throw new Ll3dException(new int[]{1});
		}
	}


	/**
	 * @param ll3dConstant A {@link Ll3dConstants} value.
	 * @return The corresponding GL value.
	 * @throws Ll3dException If invalid value.
	 */
	private static int getGlWrapConstant(int ll3dConstant) throws Ll3dException {
		switch (ll3dConstant) {
		case GL_REPEAT:
			return GL_REPEAT;
		case GL_CLAMP_TO_EDGE:
			return GL_CLAMP_TO_EDGE;
		default:
			throw new Ll3dException(new int[]{1});
		}
	}


	/**
	 * @param ll3dConstant A {@link Ll3dConstants} value.
	 * @return The corresponding GL value.
	 * @throws Ll3dException If invalid value.
	 */
	private static int getGlTypeConstant(int ll3dConstant) throws Ll3dException {
		// Only byte, short, unsigned short and float pass, so GL_BYTE and fixed-point types are
		// rejected.
		switch (ll3dConstant) {
		case GL_UNSIGNED_BYTE:
			return GL_UNSIGNED_BYTE;
		case GL_SHORT:
			return GL_SHORT;
		case GL_UNSIGNED_SHORT:
			return GL_UNSIGNED_SHORT;
		case GL_FLOAT:
			return GL_FLOAT;
		default:
			throw new Ll3dException(new int[]{1});
		}
	}


	/**
	 * @param ll3dConstant A {@link Ll3dConstants} value.
	 * @return The corresponding GL value.
	 * @throws Ll3dException If invalid value.
	 */
	private static int getGlUsageConstant(int ll3dConstant) throws Ll3dException {
		// GL_LUMINANCE passes here, though the texture upload path has already turned it into RGBA
		// before this is called.
		switch (ll3dConstant) {
		case GL_ALPHA:
			return GL_ALPHA;
		case GL_RGB:
			return GL_RGB;
		case GL_RGBA:
			return GL_RGBA;
		case GL_LUMINANCE:
			return GL_LUMINANCE;
		case GL_LUMINANCE_ALPHA:
			return GL_LUMINANCE_ALPHA;
		default:
			throw new Ll3dException(new int[]{1});
		}
	}

	
	/**
	 * Extension of {@link Ll3dTextureHandle}.
	 */
	public final class GlTextureHandle implements Ll3dTextureHandle {
		/**
		 * The GL texture name as returned by glGenTextures. Unlike GlBufferHandle, 0 is accepted.
		 */
		private final int handle;
		
		/**
		 * Default constructor.
		 * @param handle OpenGL handle.
		 */
		public GlTextureHandle(int handle) {
			this.handle = handle;
		}

		/**
		 * @return Internal handle.
		 */
		public int getHandle() {
			return handle;
		}
	}
	
	
	/**
	 * Extension of {@link Ll3dBufferHandle}.
	 */
	public final class GlBufferHandle implements Ll3dBufferHandle {
		/**
		 * Handles are inner classes, so each one keeps a reference to the context that created it.
		 */
		private final int handle;
		
		/**
		 * Default constructor.
		 * @param handle OpenGL handle.
		 * @throws Ll3dException If handle not valid.
		 */
		public GlBufferHandle(int handle) throws Ll3dException {
			// GL never returns name 0 for a generated buffer, so 0 is rejected with code 3, the
			// same code checkError uses for out of memory.
			if (handle == 0) {
				throw new Ll3dException(new int[]{3});
			}
			
			this.handle = handle;
		}

		/**
		 * @return Internal handle.
		 */
		public int getHandle() {
			return handle;
		}
	}

}
