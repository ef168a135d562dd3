package com.raltelin.up.ua.common.platform.ll3d.framework;

/**
 * A 4x4 affine transform matrix (row-major) applied to points, built the way
 * {@link com.raltelin.up.ua.common.platform.ll3d.api.Ll3dContext} applies translation, rotation
 * (angle in degrees about an axis) and scale.
 */
public final class Ll3dMatrix
{
    private final float[] m;

    private Ll3dMatrix(float[] m)
    {
        this.m = m;
    }

    public static Ll3dMatrix createTranslation(Ll3dVector translation)
    {
        return new Ll3dMatrix(new float[] {
            1, 0, 0, translation.getX(),
            0, 1, 0, translation.getY(),
            0, 0, 1, translation.getZ(),
            0, 0, 0, 1 });
    }

    public static Ll3dMatrix createScale(Ll3dVector scale)
    {
        return new Ll3dMatrix(new float[] {
            scale.getX(), 0, 0, 0,
            0, scale.getY(), 0, 0,
            0, 0, scale.getZ(), 0,
            0, 0, 0, 1 });
    }

    /**
     * Rotation by angle degrees counter-clockwise about the axis (normalized here), as
     * Ll3dContext.applyRotation does.
     */
    public static Ll3dMatrix createRotation(float angle, Ll3dVector axis)
    {
        float len = (float) Math.sqrt(axis.getX() * axis.getX() + axis.getY() * axis.getY() + axis.getZ() * axis.getZ());
        float x = axis.getX() / len;
        float y = axis.getY() / len;
        float z = axis.getZ() / len;
        double radians = Math.toRadians(angle);
        float c = (float) Math.cos(radians);
        float s = (float) Math.sin(radians);
        float t = 1 - c;
        return new Ll3dMatrix(new float[] {
            t * x * x + c,     t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c,     t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c,     0,
            0, 0, 0, 1 });
    }

    /**
     * @return the point v transformed by this matrix, as a new vector
     */
    public Ll3dVector multiply(Ll3dVector v)
    {
        float[] r = new float[4];
        for (int row = 0; row < 4; ++row)
        {
            int i = row * 4;
            r[row] = m[i] * v.getX() + m[i + 1] * v.getY() + m[i + 2] * v.getZ() + m[i + 3];
        }
        return new Ll3dVector(r[0] / r[3], r[1] / r[3], r[2] / r[3]);
    }
}
