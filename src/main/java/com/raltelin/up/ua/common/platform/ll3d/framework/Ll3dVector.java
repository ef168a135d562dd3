package com.raltelin.up.ua.common.platform.ll3d.framework;

/**
 * A point or direction in 3-space, as used by {@link Ll3dMatrixTransformation}.
 */
public final class Ll3dVector
{
    private final float x;
    private final float y;
    private final float z;

    public Ll3dVector(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX()
    {
        return x;
    }

    public float getY()
    {
        return y;
    }

    public float getZ()
    {
        return z;
    }

    /**
     * @return a new vector with the same coordinates
     */
    public Ll3dVector cloneVector()
    {
        return new Ll3dVector(x, y, z);
    }
}
