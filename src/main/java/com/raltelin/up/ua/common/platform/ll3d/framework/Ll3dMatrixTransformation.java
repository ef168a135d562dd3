package com.raltelin.up.ua.common.platform.ll3d.framework;

import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dContext;

/**
 * The matrix transformation represents a matrix transformation that can be
 * applied or deapplied to a renderable item.  It contains a rotation angle and an
 * arbitrary "rotation direction vector" for the axis of rotation, followed by
 * a scaling vector, followed by a translation vector.
 */
public final class Ll3dMatrixTransformation
{

    private Ll3dVector location = new Ll3dVector(0, 0, 0);
    private Ll3dVector axis = new Ll3dVector(0, 0, 1);
    private float angle = 0;
    private Ll3dVector scale = new Ll3dVector(1, 1, 1);


    /**
     * Sets the new transform location vector for this matrix transform.
     * @param location  the new location vector
     */
    public void setLocation(Ll3dVector location)
    {
        // Setters store copies, so later changes to the caller's vector have no effect here.
        this.location = location.cloneVector();
    }

    /**
     * Sets the rotation axis and angle for this matrix transform.
     * @param angle the rotation angle
     * @param axis  the axis of rotation
     */
    public void setRotation(float angle, Ll3dVector axis)
    {
        this.angle = angle;
        this.axis = axis.cloneVector();
    }

    /**
     * Sets the new transform scale vector for this object.
     * @param scale   the new scale vector
     */
    public void setScale(Ll3dVector scale)
    {
        this.scale = scale.cloneVector();
    }

    /**
     * Multiplies the current context matrix by this matrix transform.
     * @param context   the rendering context the matrix is being multiplied against
     * @throws Ll3dContext.Ll3dException   if an exception occurs
     */
    public void multiplyMatrix(Ll3dContext context) throws Ll3dContext.Ll3dException
    {
        // Calls run in translate, rotate, scale order, the reverse of the scale, rotate, translate
        // order used in transform().
        context.applyTranslation(location.getX(), location.getY(), location.getZ());
        context.applyRotation(angle, axis.getX(), axis.getY(), axis.getZ());
        context.applyScale(scale.getX(), scale.getY(), scale.getZ());
    }

    /**
     * Transforms the given input vector using this Ll3dMatrix, and returns a corresponding new vector.
     * The passed in inVector parameter remains unchanged.
     * @param inVector   the input vector
     * @return  the corresponding transformed point in a new vector
     */
    public Ll3dVector transform(Ll3dVector inVector)
    {
        // Each step builds a new vector, so inVector itself is never modified.
        Ll3dVector outVector = inVector.cloneVector();
        // Apply scaling, then rotation, then lastly translation
        outVector = Ll3dMatrix.createScale(scale).multiply(outVector);
        outVector = Ll3dMatrix.createRotation(angle, axis).multiply(outVector);
        outVector = Ll3dMatrix.createTranslation(location).multiply(outVector);
        return outVector;
    }

    /**
     * Transforms a coordinate in the world to an inverse transform lying in 3-space,
     * within the given transform matrix.
     * @param inVector   the input vector in world coordinates
     * @return  the corresponding inverse transformed vector in a new vector
     */
    public Ll3dVector inverseTransform(Ll3dVector inVector)
    {
        // Translate by the negative of the location, then rotate by the negative angle, then
        // apply the inverse scale: the steps of transform() undone in reverse order.
        Ll3dVector outVector = inVector.cloneVector();
        outVector = Ll3dMatrix.createTranslation(new Ll3dVector(-location.getX(), -location.getY(), -location.getZ())).multiply(outVector);
        outVector = Ll3dMatrix.createRotation(-angle, axis).multiply(outVector);
        outVector = Ll3dMatrix.createScale(new Ll3dVector(1/scale.getX(), 1/scale.getY(), 1/scale.getZ())).multiply(outVector);
        return outVector;
    }
}
