package com.raltelin.up.ua.common.platform.ll3d.api;

/**
 * This interface is an API to the 3D renderer's functionality.
 * 
 */
public interface Ll3dContext
{

	/**
	 * Disables the bound array. This happens only one time during initialization and applies to all successive draw
	 * calls.
	 * 
	 * @param arrayType A constant describing the array to disable
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void disableArray(int arrayType) throws Ll3dException;

	/**
	 * Enables the bound array. This happens only one time during initialization and applies to all successive draw
	 * calls.
	 * 
	 * @param arrayType A constant indicating the array to enable
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void enableArray(int arrayType) throws Ll3dException;

	/**
	 * Binds an Ll3dBufferHandle to a color buffer array to be used during drawRenderedElements.
	 * 
	 * @param bufferHandle A handle to a buffer which holds colour values
	 * @param offset The offset to the colour values in the bound buffer.
	 * @param type A constant representing the datatype of the buffer.
	 * @param size A constant representing REDSPACE.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void bindColors(Ll3dBufferHandle bufferHandle, int size, int type, int offset) throws Ll3dException;

	/**
	 * Binds an Ll3dBufferHandle to a normal buffer array to be used during drawRenderedElements.
	 * 
	 * @param bufferHandle A handle to a buffer which holds vertex normal vulues.
	 * @param offset The offset to the normal vector values in the bound buffer.
	 * @param type A constant representing the datatype of the buffer.
	 * @param stride The distance between next vector.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void bindNormals(Ll3dBufferHandle bufferHandle, int type, int stride, int offset) throws Ll3dException;

	/**
	 * Binds an Ll3dBufferHandle to a texture coordinate buffer array to be used during drawRenderedElements.
	 * 
	 * @param bufferHandle A handle to a buffer which holds texture coordinate vulues.
	 * @param offset The offset to the texture coordinate values in the bound buffer.
	 * @param type A constant representing the datatype of the buffer.
	 * @param stride The distance between the coordinates.
	 * @param size A constant representing REDSPACE.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void bindTextureCoordinates(Ll3dBufferHandle bufferHandle, int size, int type, int stride, int offset)
			throws Ll3dException;

	/**
	 * Binds an Ll3dBufferHandle to a vertex buffer array to be used during drawRenderedElements.
	 * 
	 * @param bufferHandle A handle to a buffer which holds vertex values.
	 * @param offset The offset to the vertex values in the bound buffer.
	 * @param type A constant representing the datatype of the buffer.
	 * @param stride The distance between next vertex vector.
	 * @param size A constant representing REDSPACE.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void bindVertices(Ll3dBufferHandle bufferHandle, int size, int type, int stride, int offset)
			throws Ll3dException;

	/**
	 * Binds an Ll3dBufferHandle to a vertex index buffer array to be used during drawElements.
	 * 
	 * @param bufferHandle A handle to a buffer which holds vertex indices.
	 * @param type A constant representing the datatype of the buffer.
	 * @param offset The offset to the vertex index values in the bound buffer.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void bindIndices(Ll3dBufferHandle bufferHandle, int type, int offset) throws Ll3dException;

	/**
	 * This function is a convenience method which takes the void * notion of OpenGL and injects a non-opaque, external
	 * handle.
	 * 
	 * @param bufferHandle The buffer handle to the data to be copied
	 * @param numBytes the number of bytes to copy
	 * @param data The data to be copied from into the buffer
	 * 
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void bufferSubData(Ll3dBufferHandle bufferHandle, Ll3dByteBuffer data, int numBytes) throws Ll3dException;

	/**
	 * This function is a convenience method which takes the void * notion of OpenGL and injects a non-opaque, external
	 * handle.
	 * 
	 * @param bufferHandle The buffer handle to the data to be copied
	 * @param data The data to be copied from into the buffer
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void bufferData(Ll3dBufferHandle bufferHandle, Ll3dByteBuffer data) throws Ll3dException;

	/**
	 * This function is a convenience method which takes the void * notion of OpenGL and injects a non-opaque, external
	 * handle.
	 * 
	 * @param textureHandle The texture buffer handle to the data to be copied
	 * @param data The data to be copied from into the buffer
	 * @param level Level of detail number. Level 0 is the base image level. Level n is the nth mipmap reduction image.
	 * @param pixelFormat The pixel data format. It must match internal format.
	 * @param width The width of the texture image
	 * @param height The height of the texture image
	 * @param xOffset texel unsigned x offset in X direction inside the texel array.
	 * @param yOffset texel unsigned y offset in Y direction inside the texel array.
	 * @param unpackSize The type of a pixel component value to be read
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void bufferTexture(Ll3dTextureHandle textureHandle, Ll3dByteBuffer data, int level, int pixelFormat,
			int width, int height, int xOffset, int yOffset, int unpackSize, int unpackAlignment) throws Ll3dException;

	/**
	 * This function is a convenience method which takes the void * notion of OpenGL and injects a non-opaque, external
	 * handle.
	 * 
	 * @param textureHandle The texture buffer handle to the data to be copied
	 * @param data The data to be copied from into the buffer
	 * @param level Level of detail number. Level 0 is the base image level. Level n is the nth mipmap reduction image.
	 * @param pixelFormat The pixel data format. It must match internal format.
	 * @param width The width of the texture image
	 * @param height The height of the texture image
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void bufferTexture(Ll3dTextureHandle textureHandle, Ll3dByteBuffer data, int level, int pixelFormat,
			int width, int height) throws Ll3dException;

	/**
	 * This function is a convenience method which takes the void * notion of OpenGL and injects a non-opaque, external
	 * handle.
	 * 
	 * @param textureHandle The texture buffer handle to the data to be copied
	 * @param ll3dTexture The texture to copy data from
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void bufferTexture(Ll3dTextureHandle textureHandle, Ll3dTexture ll3dTexture) throws Ll3dException;

	/**
	 * Clears the buffers specified by {@code buffer}.
	 * 
	 * @param buffer Specifies the buffers to be cleared.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void clearBuffers(int buffer) throws Ll3dException;

	/**
	 * Create a new buffer handle that can be used with various Ll3dContext methods to store textures based on the
	 * number of buffers requested.
	 * 
	 * @param count The number of buffer handles to create.
	 * @return A new array of buffer handles which represents space on the graphics card.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public Ll3dBufferHandle[] createBufferHandles(int count) throws Ll3dException;

	/**
	 * This operation creates a new texture handle that can be used with the bufferTexture call to move the buffered
	 * image onto the renderer.
	 * 
	 * @param count The number of texture handles to create.
	 * @return A new array of texture handles which represent space on the graphics card.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public Ll3dTextureHandle[] createTextureHandles(int count) throws Ll3dException;

	/**
	 * This operation deletes the buffer from the graphics memory.
	 * 
	 * @param bufferHandle The buffer handle to delete.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void deleteBufferHandle(Ll3dBufferHandle bufferHandle) throws Ll3dException;

	/**
	 * This operation deletes the texture from the graphics memory.
	 * 
	 * @param textureHandle The texture handle of the texture to delete.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void deleteTexture(Ll3dTextureHandle textureHandle) throws Ll3dException;

	/**
	 * Disables the specified feature. This happens only one time during initialization and applies to all successive
	 * draw calls.
	 * 
	 * @param capability A feature constant to be disabled.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void disableFeature(int capability) throws Ll3dException;

	/**
	 * Disables the specified light. This happens only one time during initialization and applies to all successive draw
	 * calls.
	 * 
	 * @param light A light constant to be disabled.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void disableLight(int light) throws Ll3dException;

	/**
	 * Renders primitives from array data.
	 * 
	 * @param mode Specifies what kind of primitives to render.
	 * @param count Specifies how many vertices are to be rendered.
	 * @param first Specifies the starting index in the enabled arrays.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void drawArrays(int mode, int first, int count) throws Ll3dException;

	/**
	 * Draws an array with indices. This happens only one time during initialization and applies to all successive draw
	 * calls.
	 * 
	 * @param mode Specifies how vertices should be interpreted while reading the provided buffer array.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void drawElements(int mode) throws Ll3dException;

	/**
	 * Enables the specified feature. This happens only one time during initialization and applies to all successive draw
	 * calls.
	 * 
	 * @param capability A feature constant to be enabled.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void enableFeature(int capability) throws Ll3dException;

	/**
	 * Enables the specified light. This happens only one time during initialization and applies to all successive draw
	 * calls.
	 * 
	 * @param light A light constant to be enabled.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void enableLight(int light) throws Ll3dException;

	/**
	 * Forces the buffered calls to be flushed.
	 * 
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void flush() throws Ll3dException;

	/**
	 * Applies the translation by the vector (x, y, z).
	 * 
	 * @param x X Coordinate - Specifies the amount of translation in the X direction
	 * @param y Y Coordinate - Specifies the amount of translation in the Y direction
	 * @param z Z Coordinate - Specifies the amount of translation in the Z direction
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void applyTranslation(float x, float y, float z) throws Ll3dException;

	/**
	 * Accepts a scale vector (x, y, z) and applies a scale to the current matrix in the manner of: v = [ v0 x, v1 y, v2
	 * z, v3 ] where v is the current vector. applyScale(0.5f, 0.5f, 0.5f) would reduce the size of the rendered object
	 * by 50%
	 * 
	 * @param x x - Scalar ratio to be applied to the matrix
	 * @param y y - Scalar ratio to be applied to the matrix
	 * @param z z - Scalar ratio to be applied to the matrix
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void applyScale(float x, float y, float z) throws Ll3dException;

	/**
	 * Accepts an angle and a vector (x, y, z) and rotates the current matrix by that angle around vector: v' = [ Mij x,
	 * Mij x, Mij x, 1 ] v
	 * 
	 * @param angle Angle of rotation in degrees
	 * @param x X Coordinate of the vector around which to rotate
	 * @param y Y Coordinate of the vector around which to rotate
	 * @param z Z Coordinate of the vector around which to rotate
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void applyRotation(float angle, float x, float y, float z) throws Ll3dException;

	/**
	 * Defines a parallel view, with near and far clipping planes. The frustrum shape is cubic.
	 * 
	 * @param left Specifies the coordinates for the left vertical clipping plane
	 * @param right Specifies the coordinates for the right vertical clipping plane
	 * @param bottom Specifies the coordinates for the bottom horizontal clipping plane
	 * @param top Specifies the coordinates for the top horizontal clipping plane
	 * @param near Specifies the distances to the nearer depth clipping plane. This value is negative if the plane is to
	 *            be behind the viewer
	 * @param far Specifies the distances to the farther depth clipping plane. This value is negative if the plane is to
	 *            be behind the viewer
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void applyOrthographicMatrix(float left, float right, float bottom, float top, float near, float far)
			throws Ll3dException;

	/**
	 * Defines a perspective view with near and far clipping planes. The frustrum shape is truncated.
	 * 
	 * @param left Specifies the coordinates for the left vertical clipping plane
	 * @param right Specifies the coordinates for the right vertical clipping plane
	 * @param bottom Specifies the coordinates for the bottom horizontal clipping plane
	 * @param top Specifies the coordinates for the top horizontal clipping plane
	 * @param zNear Specifies the distances to the nearer depth clipping plane. This value must be positive (must exist
	 *            in front of the camera's point of view)
	 * @param zFar Specifies the distances to the farther depth clipping plane. This value must be twice the znear value
	 *            to set good clipping parameters.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void applyPerspectiveMatrix(float left, float right, float bottom, float top, float zNear, float zFar)
			throws Ll3dException;

	/**
	 * Multiplies the current matrix by {@code matrix}.
	 * 
	 * @param matrix float[16] matrix representation of a mathematical matrix.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void applyMatrix(float[] matrix) throws Ll3dException;

	/**
	 * This function restores the current matrix to the identity matrix.
	 * 
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void loadIdentityMatrix() throws Ll3dException;

	/**
	 * Sets the {@code matrix mode} as the active context for any calls to apply matrix transformations.
	 * 
	 * @param matrixMode one of the {@code Ll3dConstants} MATRIX__ constants
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void setActiveMatrix(int matrixMode) throws Ll3dException;

	/**
	 * Replace the current matrix with the specified matrix.
	 * 
	 * @param matrix float[16] matrix representation of a mathematical matrix.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void loadMatrix(float[] matrix) throws Ll3dException;

	/**
	 * Push the current matrix onto the matrix stack
	 * 
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void pushMatrix() throws Ll3dException;

	/**
	 * Pop the top matrix from the current matrix stack.
	 * 
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void popMatrix() throws Ll3dException;

	/**
	 * Reads a block of pixels from the frame buffer.
	 * 
	 * @param x specify the window coordinates of the first pixel that is read from the frame buffer in window
	 *            coordinate space. This location specifies the lower left corner of a rectangular block of pixels.
	 * @param y specify the window coordinates of the first pixel that is read from the frame buffer in window
	 *            coordinate space. This location specifies the lower left corner of a rectangular block of pixels.
	 * @param width specify the dimensions of the pixel rectangle. width and height of one correspond to a single pixel.
	 * @param height specify the dimensions of the pixel rectangle. width and height of one correspond to a single pixel.
	 * @param pixels The buffer to allocate the frame buffer(s) into.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 * @see http://www.opengl.org/sdk/docs/man/xhtml/glReadPixels.xml
	 */
	public void readPixels(int x, int y, int width, int height, Ll3dByteBuffer pixels) throws Ll3dException;

	/**
	 * Set the orientation of front-facing polygons.
	 * 
	 * @param clockwise Should clockwise-oriented front-facing triangles be flipped to counter-clockwise.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void setFrontFaceIsCw(boolean clockwise) throws Ll3dException;

	/**
	 * GL uses floating point numbers for clear colors. This method accepts floats between 0 and 1.
	 * 
	 * @param red float between 0-1, 0 = 0/255, 1 = 255/255
	 * @param green float between 0-1, 0 = 0/255, 1 = 255/255
	 * @param blue float between 0-1, 0 = 0/255, 1 = 255/255
	 * @param alpha value from 0 (transparent) or 1 (opaque)
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void setClearColor(float red, float green, float blue, float alpha) throws Ll3dException;

	/**
	 * Specify clear values for the depth buffers
	 * 
	 * @param depth float Specifies the depth used when clearing the depth buffer.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void setClearDepth(float depth) throws Ll3dException;

	/**
	 * Ambient lighting creates light that appears to have no origin. Shadow is generally not created when lit with
	 * ambient light.
	 * 
	 * @param red float 0-1 for the red value of the ambient lighting
	 * @param green float 0-1 for the green value of the ambient lighting
	 * @param blue float 0-1 for the blue value of the ambient lighting
	 * @param alpha float 0-1
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void setAmbientLight(float red, float green, float blue, float alpha) throws Ll3dException;

	/**
	 * Defines a point light source. In addition to the color of the light, the position of the light determines how the
	 * light affects other objects. For example, some objects may be fully illuminated by that particular light where
	 * others may be partially illuminated by light from other sources.
	 * 
	 * @param x float Specifies the (x,y,z) position of the light.
	 * @param y float Specifies the (x,y,z) position of the light.
	 * @param z float Specifies the (x,y,z) position of the light.
	 * @param isDirectional If this value is set to false, then the light emits light in all directions with equal
	 *            intensity.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void setLightPosition(int light, float x, float y, float z, boolean isDirectional) throws Ll3dException;

	/**
	 * Sets the ambient contribution for the identified light.
	 * 
	 * @param red float 0-1, 0 = 0/255, 1 = 255/255
	 * @param green float 0-1, 0 = 0/255, 1 = 255/255
	 * @param blue float 0-1, 0 = 0/255, 1 = 255/255
	 * @param alpha float A value of 0 provides no alpha; A value of 1 creates alpha channel.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void setLightAmbientColor(int light, float red, float green, float blue, float alpha) throws Ll3dException;

	/**
	 * Sets the diffuse contribution for the identified light.
	 * 
	 * @param red float 0-1, 0 = 0/255, 1 = 255/255
	 * @param green float 0-1, 0 = 0/255, 1 = 255/255
	 * @param blue float 0-1, 0 = 0/255, 1 = 255/255
	 * @param alpha float A value of 0 provides no alpha; A value of 1 creates alpha channel.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void setLightDiffuseColor(int light, float red, float green, float blue, float alpha) throws Ll3dException;

	/**
	 * Sets the specular contribution for the identified light
	 * 
	 * @param red float 0-1, 0 = 0/255, 1 = 255/255
	 * @param green float 0-1, 0 = 0/255, 1 = 255/255
	 * @param blue float 0-1, 0 = 0/255, 1 = 255/255
	 * @param alpha float A value of 0 provides no alpha; A value of 1 creates alpha channel.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void setLightSpecularColor(int light, float red, float green, float blue, float alpha) throws Ll3dException;

	/**
	 * The maximum number of lights supported by the underlying implementation
	 * 
	 * @return The maximum number of lights supported.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public int getMaxLights() throws Ll3dException;

	/**
	 * Defines the specular exponent for the current material.
	 * 
	 * @param shininess int This value is restricted to the range [0, 128]
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void setMaterialShininess(int shininess) throws Ll3dException;

	/**
	 * Specify how texture values are combined with the current surface color of the rendered image. The functions that
	 * can be specified are as follows:
	 * <ul>
	 * <li><b>REPLACE:</b> Replaces color of fragment with the texel color of the texture.
	 * <li><b>MODULATE:</b> Multiplies the color or image luminance by the texel color of the texture.</li>
	 * <li><b>DECAL:</b> Applies the texel image over an object to create the illusion of a texture over a surface.</li>
	 * <li><b>ADD:</b> Adds the current fragment color to existing texel color of the texture.</li>
	 * <li><b>BLEND:</b> Blends the constant texture color with fragment color.</li>
	 * </ul>
	 * 
	 * @param textureEnvironment Texture function constant to be placed into Ll3dConstants#TEXTURE_FUNCTION
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void setTextureEnvironmentMode(int textureEnvironment) throws Ll3dException;

	/**
	 * Define the specular reflectance of the material.
	 * 
	 * @param red float 0-1, 0 = 0/255, 1 = 255/255
	 * @param green float 0-1, 0 = 0/255, 1 = 255/255
	 * @param blue float 0-1, 0 = 0/255, 1 = 255/255
	 * @param alpha float A value of 0 provides no alpha; A value of 1 creates alpha channel.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void setMaterialSpecularColor(float red, float green, float blue, float alpha) throws Ll3dException;

	/**
	 * Define the color of the emitted light of the material. The emitted light is added for the final color.
	 * 
	 * Dynamic emission for example:
	 * <ul>
	 * <li>a red traffic light will have redlight emitted to its environment. This will render a red switch in the dark.
	 * <li>dim the emission color, the colours will be dturated. No red switch because the end colour will be 0 in rgb.
	 * <li>The full green switch will have alpha emitted.
	 * <ul>
	 * 
	 * @param red float 0-1, 0 = 0/255, 1 = 255/255
	 * @param green float 0-1, 0 = 0/255, 1 = 255/255
	 * @param blue float 0-1, 0 = 0/255, 1 = 255/255
	 * @param alpha float A value of 0 provides no alpha; A value of 1 creates alpha channel.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void setMaterialEmissionColor(float red, float green, float blue, float alpha) throws Ll3dException;

	/**
	 * Controls the shading mode. If set to true, then the shading mode will be GL.GL_SMOOTH; otherwise, the shading
	 * mode will be GL.GL_FLAT.
	 * 
	 * @param useSmoothShading boolean whether to use smooth shading or disable it. GL_SMOOTH is a default.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void setUseSmoothShading(boolean useSmoothShading) throws Ll3dException;

	/**
	 * Enables writing into the frame buffer.
	 * 
	 * @param red boolean indicating the value of the red colour.
	 * @param green boolean indicating the value of the green colour.
	 * @param blue boolean indicating the value of the blue colour.
	 * @param alpha boolean indicating the value of the alpha value.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void setColorMask(boolean red, boolean green, boolean blue, boolean alpha) throws Ll3dException;

	/**
	 * Defines which color components are taken to send to the target device.
	 * 
	 * @param source Specifies the permutation of the source blending factor.
	 * @param destination Specifies the permutation of the destination blending factor.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void setBlendFunction(int source, int destination) throws Ll3dException;

	/**
	 * Binds a texture handle from the createTextureHandles method to the valid texture buffer.
	 * 
	 * @param textureHandle The texture handle to bind.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void bindTexture(Ll3dTextureHandle textureHandle) throws Ll3dException;

	/**
	 * Waits for the platform to perform an activity.
	 * 
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void waitUntilDone() throws Ll3dException;

	/**
	 * Defines the drawing size of points.
	 * 
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void setPointSize(float size) throws Ll3dException;

	/**
	 * Defines the scissor box in window coordinates. The first two arguments, x and y, specify the lower left corner of
	 * the box. width and height specify the width and height of the box.
	 * 
	 * To enable and disable the scissor test, call glEnable and glDisable with argument GL.GL_SCISSOR_TEST. The test is
	 * initially disabled. While the test is enabled, only pixels that lie within the scissor box can be modified by
	 * drawing commands. Window coordinates have integer values at the shared corners of frame buffer pixels.
	 * 
	 * @param x specify the lower left corner of the box in window coordinates.
	 * @param y specify the lower left corner of the box in window coordinates.
	 * @param width specify the width of the box in window coordinates.
	 * @param height specify the height of the box in window coordinates.
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void setScissor(int x, int y, int width, int height) throws Ll3dException;

	/**
	 * Sets the viewable area of the viewport.
	 * 
	 * @param x in screen units
	 * @param y in screen units
	 * @param width in screen units
	 * @param height in screen units
	 * @throws Ll3dException An exception to indicate errors in the Ll3dContext caused by unexpected parameters.
	 */
	public void setViewport(int x, int y, int width, int height) throws Ll3dException;

	/**
	 * @param red float 0-1, 0 = 0/255, 1 = 255/255
	 * @param green float 0-1, 0 = 0/255, 1 = 255/255
	 * @param blue float 0-1, 0 = 0/255, 1 = 255/255
	 * @param alpha value from 0 (transparent) or 1 (opaque)
	 */
	public void setColor(float red, float green, float blue, float alpha) throws Ll3dException;

	/**
	 * Checked exception thrown by every Ll3dContext method. It carries one or more error codes
	 * from the failed call.
	 */
	public static final class Ll3dException extends Exception {

		/**
		 * These are the only codes this class names. fromEnum reports any other value as "Unknown
		 * Error" followed by the number.
		 */
		public static final int INVALID_ENUM = 1;
		public static final int INVALID_VALUE = 2;
		public static final int OUT_OF_MEMORY = 3;
		public static final int INVALID_OPERATION = 4;
		private static final long serialVersionUID = -6000436796451479871L;
		/**
		 * The same array that was passed to the constructor, not a copy.
		 */
		private final int errors[];

		/**
		 * The message is built once here, so later changes to the array alter getErrors but not
		 * getMessage. A null array throws NullPointerException from fromEnum. An empty array gives
		 * a message holding only the header line.
		 */
		public Ll3dException(int[] errors) {
			// fromEnum must be static because it runs inside the super call, before the instance
			// is initialised.
			super(fromEnum(errors));
			this.errors = errors;
		}

		/**
		 * Adds one line per code after the header, in array order. For {2, 7} the message is
		 * "Errors found during 3d method:\nInvalid Value\nUnknown Error 7\n".
		 */
		private static String fromEnum(int[] errors) {

			String errorString = "Errors found during 3d method:\n";

			// Duplicate codes are not merged, so each occurrence adds its own line.
			for (int i = 0; i < errors.length; i++) {
				switch (errors[i]) {
				case INVALID_ENUM:
					errorString += "Invalid Enum\n";
					break;
				case INVALID_VALUE:
					errorString += "Invalid Value\n";
					break;
				case OUT_OF_MEMORY:
					errorString += "Out of Memory\n";
					break;
				case INVALID_OPERATION:
					errorString += "Invalid Operation\n";
					break;
				default:
					// Every value outside 1 to 4, including 0 and negatives, lands here.
					errorString += "Unknown Error " + errors[i] + "\n";
					break;
				}
			}
			return errorString;
		}

		/**
		 * Returns the stored array itself, so a caller that modifies it changes what later callers
		 * see.
		 */
		public int[] getErrors() {
			return this.errors;
		}
	}

	

}
