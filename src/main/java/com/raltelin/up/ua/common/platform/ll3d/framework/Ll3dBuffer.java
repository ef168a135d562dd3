package com.raltelin.up.ua.common.platform.ll3d.framework;

import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dBufferHandle;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dByteBuffer;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dByteBufferFactory;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dContext;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dFloatBuffer;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dShortBuffer;

/**
 * The Ll3dBuffer is an abstraction that configures and manages a chunk of generic data on both
 * a server side and a client-side context.  It handles byte buffer allocation at
 * the client-side and calls methods inside the Ll3dContext class to allocate and deallocate buffers
 * at an OpenGL server side.
 */
public final class Ll3dBuffer
{
    private final Ll3dByteBufferFactory byteBufferFactory;
    private Ll3dBufferHandle handleIfAny;
    private Ll3dByteBuffer localBufferIfAny = null;
    /**
     * True until the first push after the local buffer or the handle changes; picks bufferData over
     * bufferSubData.
     */
    private boolean serverBufferRequiresAllocation = true;
    /**
     * Set by every write and by setHandle, and cleared once pushed.
     */
    private boolean localBufferDiffersFromServer = false;


    /** Current amount of data in the local buffer, in bytes. */
    private int numBytesInLocalBuffer = 0;


    /**
     * Creates a new 3D buffer.
     *
     *
     * @param byteBufferFactory    the factory used to create local buffers
     */
    public Ll3dBuffer(Ll3dByteBufferFactory byteBufferFactory)
    {
        if (byteBufferFactory == null)
        {
            throw new IllegalArgumentException();
        }
        this.byteBufferFactory = byteBufferFactory;
    }

    /**
     * Sets the data in this buffer from the given float array, that will be transmitted
     * to the server on the next call to pushToServer().
     * @param data    the data to set
     */
    public void setData(float[] data)
    {
        // 4 bytes per float; e.g. 32 floats need 128 bytes.
        createOrLimitBuffer(data.length * 4);
        Ll3dFloatBuffer floatBuff = localBufferIfAny.asFloatBuffer();
        floatBuff.put(data);
        localBufferDiffersFromServer = true;
    }

    /**
     * Updates the data in this buffer from the given float array, that will be transmitted
     * to the server on the next call to pushToServer().  This keeps the same capacity, but
     * allows the caller to set data at an offset into the buffer.
     * @param data    the data to set
     * @param offset  the float position in the buffer at which to start writing
     */
    public void updateData(float[] data, int offset)
    {
        // Needs an earlier setData, as localBufferIfAny is null until then. offset counts floats,
        // and offset plus data.length must stay within the length set by setData.
        Ll3dFloatBuffer floatBuff = localBufferIfAny.asFloatBuffer();
        floatBuff.position(offset);
        floatBuff.put(data);
        localBufferDiffersFromServer = true;
    }


    /**
     * Sets the data in this buffer from the given short array, that will be transmitted
     * to the server on the next call to pushToServer().
     * @param data    the data to set
     */
    public void setData(short[] data)
    {
        // 2 bytes per short.
        createOrLimitBuffer(data.length * 2);
        Ll3dShortBuffer shortBuff = localBufferIfAny.asShortBuffer();
        shortBuff.put(data);
        localBufferDiffersFromServer = true;
    }

    /**
     * Updates the data in this buffer from the given short array, that will be transmitted
     * to the server on the next call to pushToServer().  This keeps the same capacity, but
     * allows the caller to set data at an offset into the buffer.
     * @param data    the data to set
     * @param offset  the short position in the buffer at which to start writing
     */
    public void updateData(short[] data, int offset)
    {
        // Same preconditions as the float version; offset counts shorts.
        Ll3dShortBuffer shortBuff = localBufferIfAny.asShortBuffer();
        shortBuff.position(offset);
        shortBuff.put(data);
        localBufferDiffersFromServer = true;
    }


    /**
     * Pushes the current contents to the server if they have changed since the last push.
     * @param context   the context to pass to
     * @throws Ll3dContext.Ll3dException  if an underlying OpenGL exception occurs
     */
    public void pushToServer(Ll3dContext context) throws Ll3dContext.Ll3dException
    {
        // Unchanged data is not sent again.
        if (localBufferDiffersFromServer)
        {
            if (localBufferIfAny == null)
            {
                dispose(context);
                localBufferDiffersFromServer = false;
            }
            else
            {
                // Might need to create an associated server buffer first.
                if (handleIfAny == null)
                {
                    // The handle is created on the first push with data.
                    handleIfAny = context.createBufferHandles(1)[0];
                    serverBufferRequiresAllocation = true;
                }
                // Rewind so the whole local buffer is transmitted.
                localBufferIfAny.rewind();
                // The first push after an allocation sizes the server buffer. Later pushes
                // overwrite it from offset 0, so shrinking data keeps the larger server
                // allocation.
                if (serverBufferRequiresAllocation)
                {
                    // Size the server buffer to the whole local capacity, so later data within
                    // capacity fits a sub-upload.
                    localBufferIfAny.limit(localBufferIfAny.capacity());
                    context.bufferData(handleIfAny, localBufferIfAny);
                    localBufferIfAny.limit(numBytesInLocalBuffer);
                    serverBufferRequiresAllocation = false;
                }
                else
                {
                    context.bufferSubData(handleIfAny, localBufferIfAny, 0);
                }
                localBufferDiffersFromServer = false;
            }
        }
    }

    /**
     * Deletes the server-side buffer associated with this buffer, if any.
     * @param context   the context to pass to
     * @throws Ll3dContext.Ll3dException  if an underlying OpenGL exception occurs
     */
    public void dispose(Ll3dContext context) throws Ll3dContext.Ll3dException
    {
        // Nulling the handle makes a second call do nothing, and a later push of new data creates
        // a fresh handle.
        if (this.handleIfAny != null)
        {
            context.deleteBufferHandle(this.handleIfAny);
            handleIfAny = null;
        }
    }

    /**
     * Associates this buffer with the given handle, e.g. a handle supplied externally by a
     * call to createBufferHandles().
     * @param handle  the handle to use
     */
    public void setHandle(Ll3dBufferHandle handle)
    {
        this.handleIfAny = handle;
        // Marks existing local data to be sent to the new handle on the next push.
        if (this.localBufferIfAny != null)
        {
            this.localBufferDiffersFromServer = true;
            this.serverBufferRequiresAllocation = true;
        }
    }

    /**
     * Returns a handle for this buffer representing the corresponding server-side buffer if one exists; will return
     * null if there is no associated handle for this buffer, e.g. data has not yet been pushed to the server.
     * @return the handle if one exists, else null
     */
    public Ll3dBufferHandle getHandle()
    {
        return handleIfAny;
    }

    /**
     * Returns the current number of bytes in this Ll3d buffer.
     * @return  the current size of the buffer in bytes that will be pushed to the server
     */
    public int getByteLength()
    {
        // This is the size given by the last setData, not the buffer capacity.
        return numBytesInLocalBuffer;
    }

    /**
     * Makes sure the local byte buffer can contain the given number of bytes, allocating a new
     * one if needed, and limits it to that number of bytes.
     *
     * @param numBytesInNewData the # of bytes
     */
    private void createOrLimitBuffer(int numBytesInNewData)
    {
        // A buffer that is large enough is reused, so shrinking data never reallocates; only a new
        // allocation forces a full server allocation on the next push.
        if (localBufferIfAny == null || localBufferIfAny.capacity() < numBytesInNewData)
        {
            // Establish a buffer large enough with enough size
            localBufferIfAny = byteBufferFactory.createByteBuffer(numBytesInNewData);
            serverBufferRequiresAllocation = true;
        }
        // Limit then rewind, so the following put starts at byte 0 and the pushed data ends at the
        // new size.
        localBufferIfAny.limit(numBytesInNewData);
        localBufferIfAny.rewind();
        numBytesInLocalBuffer = numBytesInNewData;
    }

}
