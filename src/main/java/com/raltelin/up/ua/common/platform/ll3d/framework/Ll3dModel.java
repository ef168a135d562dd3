package com.raltelin.up.ua.common.platform.ll3d.framework;

import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dByteBufferFactory;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dContext;

/**
 * The Ll3dModel describes the structure of an Ll3d model.  Just a placeholder for various byte buffers.
 */
public final class Ll3dModel
{
    private final Ll3dBuffer vertexBuffer;
    private final Ll3dBuffer normalBuffer;
    private final Ll3dBuffer textureCoordinateBuffer;
    private final Ll3dBuffer colorBuffer;
    private final Ll3dBuffer indexBuffer;
    /**
     * Both stay -1 until setIndices and setVertices are called; bind passes them as they are.
     */
    private int numIndices = -1;
    private int vectorSize = -1;
    

    public Ll3dModel(Ll3dByteBufferFactory byteBufferFactory)
    {
        if (byteBufferFactory == null)
        {
            throw new IllegalArgumentException();
        }
        vertexBuffer = new Ll3dBuffer(byteBufferFactory);
        normalBuffer = new Ll3dBuffer(byteBufferFactory);
        textureCoordinateBuffer = new Ll3dBuffer(byteBufferFactory);
        colorBuffer = new Ll3dBuffer(byteBufferFactory);
        indexBuffer = new Ll3dBuffer(byteBufferFactory);
    }

    /**
     * Sets the vertices for this Ll3dModel from the given float array, that will be transmitted
     * to the server on the next call to pushToServer().
     * @param vertices      the vertex array to set
     * @param vectorSize    the # of floats per vertex; this corresponds to how many values make up
     *                      a coordinate vector.  E.g. an Ll3dVector would require a vectorSize of 3
     *                      to contain the x, y, and z values.
     */
    public void setVertices(float[] vertices, int vectorSize)
    {
        // vectorSize is kept for bind and for converting updateVertices offsets; e.g. vectorSize 2
        // and offset 3 start writing at float 6.
        this.vertexBuffer.setData(vertices);
        this.vectorSize = vectorSize;
    }

    /**
     * Updates the data in the vertex buffer from the given float array, starting at index offset, that will be transmitted
     * to the server on the next call to pushToServer().
     * @param vertices    the vertices to set
     * @param offset      the offset into the vertex buffer in vertices (not floats); it is multiplied by the
     *                    vector size given to setVertices().
     */
    public void updateVertices(float[] vertices, int offset)
    {
        this.vertexBuffer.updateData(vertices, this.vectorSize * offset);
    }

    /**
     * Sets the normals for this Ll3dModel from the given float array, that will be transmitted
     * to the server on the next call to pushToServer().
     * @param normals the normal array to set
     */
    public void setNormals(float[] normals)
    {
        this.normalBuffer.setData(normals);
    }


    /**
     * Updates the data in the normal buffer from the given float array, starting at index offset, that will be transmitted
     * to the server on the next call to pushToServer().
     * @param normals     the normals to set
     * @param offset      the offset into the normal buffer to set, in groups of four floats
     */
    public void updateNormals(float[] normals, int offset)
    {
        // Offsets here count groups of four floats, unlike vertices, which use vectorSize.
        this.normalBuffer.updateData(normals, offset*4);
    }

    /**
     * Sets the texture mapping coordinates (a.k.a. texture vertex) for this Ll3dModel from the given float array, that will be transmitted
     * to the server on the next call to pushToServer().
     * @param textureCoordinates the texture mapping coordinates array to set
     */
    public void setTextureCoordinates(float[] textureCoordinates)
    {
        this.textureCoordinateBuffer.setData(textureCoordinates);
    }

    /**
     * Updates the data in the texture coordinate buffer from the given float array, starting at index offset, that will be transmitted
     * to the server on the next call to pushToServer().  The offset is counted in texture coordinates of 2 floats each.
     * @param textureCoordinates    the texture coordinates to set
     * @param offset      the offset into the texture coordinate buffer to set, in groups of 2 floats
     */
    public void updateTextureCoordinates(float[] textureCoordinates, int offset)
    {
        this.textureCoordinateBuffer.updateData(textureCoordinates, offset*2);
    }


    /**
     * Sets the colors for this Ll3dModel from the given float array, that will be transmitted
     * to the server on the next call to pushToServer().
     * @param colors the color array to set
     */
    public void setColors(float[] colors)
    {
        this.colorBuffer.setData(colors);
    }

    /**
     * Updates the data in the color buffer from the given float array, starting at index offset, that will be transmitted
     * to the server on the next call to pushToServer().
     * @param colors     the colors to set
     * @param offset     the offset into the color buffer to set, in groups of four. (4 components per RGBA value)
     */
    public void updateColors(float[] colors, int offset)
    {
        this.colorBuffer.updateData(colors, offset*4);
    }

    /**
     * Sets the indices that correspond to this model's arrays.
     * @param indices   the indices to set
     */
    public void setIndices(short[] indices)
    {
        this.indexBuffer.setData(indices);
        // Only setIndices sets the count; updateIndices changes the contents but not the count
        // passed to bindIndices.
        this.numIndices = indices.length;
    }

    /**
     * Updates the index buffer from the given array, starting at index offset.
     * @param indices     the indices to set
     * @param offset      the offset into the index buffer to set
     */
    public void updateIndices(short[] indices, int offset)
    {
        // offset counts shorts directly, with no multiplier.
        this.indexBuffer.updateData(indices, offset);
    }

    /**
     * Pushes the current contents of the Ll3dModel's buffers to the server.
     * @param context   the context to pass to
     * @throws Ll3dContext.Ll3dException  if an underlying OpenGL exception occurs
     */
    public void pushToServer(Ll3dContext context) throws Ll3dContext.Ll3dException
    {
        // Each buffer sends its data only if it changed since its last push.
        vertexBuffer.pushToServer(context);
        normalBuffer.pushToServer(context);
        colorBuffer.pushToServer(context);
        textureCoordinateBuffer.pushToServer(context);
        indexBuffer.pushToServer(context);
    }

    /**
     * Binds this model's buffers for rendering within the given Ll3dContext.
     * @param context   the context to bind within.
     * @throws Ll3dContext.Ll3dException if an underlying OpenGL problem occurs
     */
    public void bind(Ll3dContext context) throws Ll3dContext.Ll3dException
    {
        // Only buffers with a server handle are bound, so buffers never set or never pushed are
        // skipped.
        if (colorBuffer.getHandle() != null)
        {
            context.bindColors(colorBuffer.getHandle(), 5126, 0, 0); // GL_FLOAT
        }
        if (textureCoordinateBuffer.getHandle() != null)
        {
            // Texture coordinates are always bound as 2 floats per vertex, matching the groups of
            // 2 in updateTextureCoordinates.
            context.bindTextureCoordinates(textureCoordinateBuffer.getHandle(), 2, 5126, 0, 0); // GL_FLOAT
        }
        if (vertexBuffer.getHandle() != null)
        {
            // Uses the vectorSize given to setVertices.
            context.bindVertices(vertexBuffer.getHandle(), vectorSize, 5126, 0, 0); // GL_FLOAT
        }
        if (normalBuffer.getHandle() != null)
        {
            context.bindNormals(normalBuffer.getHandle(), 5126, 0, 0); // GL_FLOAT
        }
        if (indexBuffer.getHandle() != null)
        {
            context.bindIndices(indexBuffer.getHandle(), 5123, numIndices); // GL_UNSIGNED_SHORT
        }

    }

    /**
     * Disposes of all corresponding buffers in this model.
     * @param context   the context to pass to
     * @throws Ll3dContext.Ll3dException  if an underlying OpenGL exception occurs
     */
    public void dispose(Ll3dContext context) throws Ll3dContext.Ll3dException
    {
        // Only the server-side handles are deleted; the local data in each buffer stays.
        vertexBuffer.dispose(context);
        normalBuffer.dispose(context);
        textureCoordinateBuffer.dispose(context);
        indexBuffer.dispose(context);
        colorBuffer.dispose(context);
    }
}
