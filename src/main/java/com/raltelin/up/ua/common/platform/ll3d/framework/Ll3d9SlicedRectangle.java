package com.raltelin.up.ua.common.platform.ll3d.framework;

import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dByteBufferFactory;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dContext;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dTexture;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dTextureHandle;

/**
 * Represents a rectangle meant for 9-sliced drawing, i.e. where non-transparent control pixels along the top and
 * left edges of a texture mark the inner region that is stretched when the rectangle is resized, while the
 * regions outside it keep their size (or are squished if the rectangle is too small). Control pixels along the
 * bottom and right edges mark the region holding the drawn content.
 */
public class Ll3d9SlicedRectangle
{
    /**
     * Set by setSize, which setTexture also calls; the ratio getters divide by these.
     */
    private int modelWidth;
    private int modelHeight;

    private int textureImgWidth;
    private int textureImgHeight;

    /**
     * First and last pixel index of the content run along the bottom row (left/right) and right
     * column (top/bottom); all four stay -1 when that edge has no control pixels.
     */
    private int contentLeft;
    private int contentRight;
    private int contentTop;
    private int contentBottom;

    /**
     * First and last pixel index of the control run along the top row (left/right) and left column
     * (top/bottom). With no control pixels both ends sit at half the image size, e.g. 32 for a
     * 64-pixel-wide image.
     */
    private int innerLeft;
    private int innerRight;
    private int innerTop;
    private int innerBottom;
    /**
     * Cleared by setTexture so that the next bind uploads the texture.
     */
    private boolean textureMatchesServer = true;
    private Ll3dTexture textureBuffer;
    private Ll3dTextureHandle textureHandle;
    private final Ll3dModel model;
    /**
     * Image size over buffer size, used as the texture-matrix scale in bind; 1 until a texture is
     * set.
     */
    private float textureImgHeightToBufHeightRatio = 1;
    private float textureImgWidthToBufWidthRatio = 1;

    private boolean hasLeftControlPixels;
    private boolean hasTopControlPixels;
    private boolean hasRightControlPixels;
    private boolean hasBottomControlPixels;

    public Ll3d9SlicedRectangle(Ll3dByteBufferFactory byteBufferFactory)
    {
        this.model = new Ll3dModel(byteBufferFactory);
    }

    public Ll3dModel getModel()
    {
        return model;
    }

    /**
     * Sets the size of the 9-sliced model image, using each control region to determine what parts of the model
     * are horizontally and vertically stretchable.
     * @param modelWidth  the desired width of the model image in pixel coordinates.
     * @param modelHeight the desired height of the model image in pixel coordinates.
     */
    public void setSize(int modelWidth, int modelHeight)
    {
        this.modelWidth = modelWidth;
        this.modelHeight = modelHeight;

        // Pixels outside the inner run keep their size when there is room; e.g. a 64-wide image
        // with an inner run of 10..53 gives 10 fixed pixels on the left and 11 on the right.
        int fixedLeftPxls = innerLeft;
        int fixedRightPxls = textureImgWidth - innerRight;
        int fixedTopPxls = textureImgHeight - innerBottom;
        int fixedBottomPxls = innerTop;

        // Figure out how much we need to squish the model in each dimension...
        float horizSquish = 1;
        // Squish only when the fixed parts alone don't fit; e.g. 21 fixed pixels in a 15-wide
        // model gives 15/21, about 0.71.
        if (modelWidth < fixedLeftPxls + fixedRightPxls)
        {
            horizSquish = (float) modelWidth / (float) (fixedLeftPxls + fixedRightPxls);
        }
        float vertSquish = 1;
        if (modelHeight < fixedTopPxls + fixedBottomPxls)
        {
            vertSquish = (float) modelHeight / (float) (fixedTopPxls + fixedBottomPxls);
        }

        // The smaller factor is used on both axes so the fixed parts shrink evenly in x and y.
        float squishFactor = Math.min(horizSquish, vertSquish);

        // Fraction of the model each fixed part covers; e.g. 10 fixed pixels in a 100-wide model
        // with no squish gives 0.1.
        float fixedLeftFactor = fixedLeftPxls * squishFactor / modelWidth;
        float fixedRightFactor = fixedRightPxls * squishFactor / modelWidth;
        float fixedTopFactor = fixedTopPxls * squishFactor / modelHeight;
        float fixedBottomFactor = fixedBottomPxls * squishFactor / modelHeight;

        // Positions span -1 to 1, two units, hence the factor of 2; a left factor of 0.1 puts the
        // first inner edge at -0.8.
        float[] horizPos = {-1, -1 + 2 * fixedLeftFactor, 1 - 2 * fixedRightFactor, 1};
        float[] vertPos = {-1, -1 + 2 * fixedTopFactor, 1 - 2 * fixedBottomFactor, 1};

        // Update the model to reflect our new coordinates
        model.setVertices(toMatrix(horizPos, vertPos), 2);
        // Vertex r*4+c is grid row r, column c. Read as a triangle strip, each column pair is
        // walked from row 0 to row 3 (0,1,4,5,...), and the doubled indices 13,13,1,1 and 14,2,2
        // give zero-area triangles that jump back to row 0 for the next column.
        model.setIndices(new short[]{0, 1, 4, 5, 8, 9, 12, 13, 13, 1, 1, 2, 5, 6, 9, 10, 13, 14, 14, 2, 2, 3, 6, 7, 10, 11, 14, 15, 15});
    }

    /**
     * Sets the texture for the model, along with the size of the sub-image this texture represents, and the model
     * dimensions to use.
     * @param texture            the Ll3dTexture to represent
     * @param textureImgWidth    the width of the given image
     * @param textureImgHeight   the height of the given image
     * @param maxModelWidth      the model width passed to setSize()
     * @param maxModelHeight     the model height passed to setSize()
     */
    public void setTexture(Ll3dTexture texture,
                           int textureImgWidth,
                           int textureImgHeight,
                           int maxModelWidth,
                           int maxModelHeight)
    {
        this.textureImgWidth = textureImgWidth;
        this.textureImgHeight = textureImgHeight;

        // Figure out which sides have control regions
        int[] topPixelrow = texture.getPixels(0, 0, textureImgWidth, 1);
        int[] leftPixelcol = texture.getPixels(0, 0, 1, textureImgHeight);

        hasLeftControlPixels = false;
        hasTopControlPixels = false;
        hasRightControlPixels = false;
        hasBottomControlPixels = false;

        //
        // Compute the two inner pixel regions -- get the top horizontal inset and the left vertical inset.  To
        // an approximation, these will be equal to the width and height of the inner sections of the sliced rectangle.
        //
        innerRight = innerLeft = topPixelrow.length / 2;
        for (int i = 0; i < topPixelrow.length; i++)
        {
            if (topPixelrow[i] != 0)
            {
                innerLeft = i; // Control region starts here
                hasTopControlPixels = true;
                break;
            }
        }
        // Now scan to see if it continues again
        if (innerLeft >= 0)
        {
            // Extends to the last non-zero pixel of the first run; e.g. non-zero pixels at 5..9
            // give innerLeft 5 and innerRight 9.
            for (int i = innerLeft; i < topPixelrow.length; i++)
            {
                if (topPixelrow[i] != 0)
                {
                    innerRight = i; // Keep moving over until it stops or we run out of pixels
                }
                else
                {
                    break;
                }
            }
        }
        innerBottom = innerTop = leftPixelcol.length / 2;
        for (int i = 0; i < leftPixelcol.length; i++)
        {
            if (leftPixelcol[i] != 0)
            {
                innerTop = i; // Control region starts here
                hasLeftControlPixels = true;
                break;
            }
        }
        // Now scan to see if it continues again
        if (innerTop >= 0)
        {
            for (int i = innerTop; i < leftPixelcol.length; i++)
            {
                if (leftPixelcol[i] != 0)
                {
                    innerBottom = i; // Keep moving over until it stops or we run out of pixels
                }
                else
                {
                    break;
                }
            }
        }

        //
        // Read the bottom row and right column, which hold the content control regions.
        //
        int[] bottomPixelrow = texture.getPixels(0, textureImgHeight - 1, textureImgWidth, 1);
        int[] rightPixelcol = texture.getPixels(textureImgWidth - 1, 0, 1, textureImgHeight);
        
        //
        // Figure out whether the drawn content goes all the way to the edges of the image.  This 
        // is to transmit info for padding modes that are not tiled or stretched, but instead use say
        // a border or scaled border display.
        //
        contentRight = contentLeft = -1;
        for (int i = 0; i < bottomPixelrow.length; i++)
        {
            if (bottomPixelrow[i] != 0)
            {
                contentLeft = i; // Control region starts here
                hasBottomControlPixels = true;
                break;
            }
        }
        // Now scan to see if it continues again
        if (contentLeft >= 0)
        {
            for (int i = contentLeft; i < bottomPixelrow.length; i++)
            {
                if (bottomPixelrow[i] != 0)
                {
                    contentRight = i; // Keep moving over until it stops or we run out of pixels
                }
                else
                {
                    break;
                }
            }
        }        
        contentBottom = contentTop = -1;
        for (int i = 0; i < rightPixelcol.length; i++)
        {
            if (rightPixelcol[i] != 0)
            {
                contentTop = i; // Control region starts here
                hasRightControlPixels = true;
                break;
            }
        }
        // Now scan to see if it continues again
        if (contentTop >= 0)
        {
            for (int i = contentTop; i < rightPixelcol.length; i++)
            {
                if (rightPixelcol[i] != 0)
                {
                    contentBottom = i; // Keep moving over until it stops or we run out of pixels
                }
                else
                {
                    break;
                }
            }
        }

        
        //
        // Compute texture mapping coordinates for the model
        //
        float oneOverWidth = 1f/(textureImgWidth);
        float oneOverHeight = 1f/(textureImgHeight);
        float leftPadding = hasLeftControlPixels ? 0.5f : 0.0f;
        float topPadding = hasTopControlPixels ? 0.5f : 0.0f;
        float rightPadding = hasRightControlPixels ? 0.5f : 0.0f;
        float bottomPadding = hasBottomControlPixels ? 0.5f : 0.0f;
        // The inner coordinates sit 0.4 pixel before the first and after the last inner pixel
        // index.
        float[] horizTex = {(1 + leftPadding) * oneOverWidth, (innerLeft - 0.4f) * oneOverWidth, (innerRight + 0.4f) * oneOverWidth, 1 - (1 + rightPadding) * oneOverWidth}; 
        // The vertical order is reversed: vertTex[0] comes from the last image row and vertTex[3]
        // from the first, pairing with vertPos[0] = -1.
        float[] vertTex = {1 - (1 + bottomPadding) * oneOverHeight, (innerBottom + 0.4f) * oneOverHeight, (innerTop - 0.4f) * oneOverHeight, (1 + topPadding) * oneOverHeight}; 
        //
        // Change the texture image size to reflect the adjustments for actual pixel data when padding is used
        //
        if (hasLeftControlPixels) this.textureImgWidth--;
        if (hasRightControlPixels) this.textureImgWidth--;
        if (hasTopControlPixels) this.textureImgHeight--;
        if (hasBottomControlPixels) this.textureImgHeight--;
        model.setTextureCoordinates(toMatrix(horizTex, vertTex));
        

        //
        // Compute the sizes of the actual texture images compared to the size of the texture buffers,
        // which may be larger than the images.
        //
        textureBuffer = texture;
        this.textureMatchesServer = false; // Force reinit of texture
        
        // The buffer may be larger than the image, e.g. a 60-pixel image in a 64-pixel buffer
        // gives 0.9375.
        this.textureImgWidthToBufWidthRatio = (float)this.textureImgWidth / textureBuffer.getWidth();
        this.textureImgHeightToBufHeightRatio = (float)this.textureImgHeight / textureBuffer.getHeight();
        // Must run last, after the inner run and the reduced image size are set, since setSize
        // derives the fixed parts from them.
        setSize(maxModelWidth, maxModelHeight);
    }

    public int getModelWidth()
    {
        return this.modelWidth;
    }

    public int getModelHeight()
    {
        return this.modelHeight;
    }

    /**
     * Returns a ratio of (drawn content width / model width).  This can be used to determine whether the image
     * has padding along the edges in fixed or limited modes, to indicate where to stretch, border or tile or whatever
     * fixed-center padding fills the extra space around the drawn image if it isn't the full width.
     * @return the content to model width ratio, or 1 if there is no content control region
     */
    public float getContentToModelWidthRatio()
    {
        // Model pixels per texture pixel, divided by the model size, gives the fraction of the
        // model one texture pixel covers. Returns 1 while contentLeft is -1, i.e. the bottom row
        // has no control pixels.
        float worldSquishFactor = computeScalingFactor() / modelWidth;
        return  contentLeft >= 0 ? 1-(contentLeft-contentRight+textureImgWidth)*worldSquishFactor : 1;
    }

    /**
     * Returns a ratio of (drawn content height / model height).  This can be used to determine whether the image
     * has padding along the edges in fixed or limited modes, to indicate where to stretch, border or tile or whatever
     * fixed-center padding fills the extra space around the drawn image if it isn't the full height.
     * @return the content to model height ratio, or 1 if there is no content control region
     */
    public float getContentToModelHeightRatio()
    {
        // Returns 1 while contentTop is -1, i.e. the right column has no control pixels.
        float worldSquishFactor = computeScalingFactor() / modelHeight; 
        return  contentTop >= 0 ? 1-(contentTop-contentBottom+textureImgHeight+2)*worldSquishFactor : 1;
    }


    /**
     * Binds this 9-sliced rectangle so subsequent drawing occurs using this rectangle, updating the texture
     * in the underlying server if necessary.
     * @param context   the context to bind within
     * @throws Ll3dContext.Ll3dException  if an underlying OpenGL exception occurs
     */
    public void bind(Ll3dContext context) throws Ll3dContext.Ll3dException
    {
        // Push first: model.bind only binds buffers that already have a server handle, and the
        // first push creates it.
        model.pushToServer(context);
        model.bind(context);
        // Scale texture coordinates from image size to texture buffer size
        context.setActiveMatrix(5890); // GL_TEXTURE
        context.loadIdentityMatrix();
        context.applyScale(this.textureImgWidthToBufWidthRatio,
                           this.textureImgHeightToBufHeightRatio,
                           1);
        // Switch back so later transforms act on the model-view matrix, not the texture matrix.
        context.setActiveMatrix(5888); // GL_MODELVIEW
        if (!textureMatchesServer)
        {
            // The handle is created once and reused for later uploads.
            if (textureHandle == null)
            {
                textureHandle = context.createTextureHandles(1)[0];
            }
            context.bufferTexture(textureHandle, textureBuffer);
        }
        context.bindTexture(textureHandle);
    }


    /** -- Private methods -- **/


    /**
     * Computes a scaling factor for "world coordinates" (fixed unit screen views that go from -1 to +1)
     */
    private float computeScalingFactor()
    {
        // One factor serves both axes; e.g. a 128x64 model on a 64x64 image gives min(2, 1) = 1.
        float horizSquish = (float)modelWidth / textureImgWidth;
        float vertSquish = (float)modelHeight / textureImgHeight;
        float squishFactor = Math.min(horizSquish, vertSquish);
        return squishFactor;
    }

    /**
     * Builds the 4x4 grid of (x, y) pairs from the given horizontal and vertical positions, row by row.
     * @param horizPos   the four horizontal positions
     * @param vertPos    the four vertical positions
     * @return the 32 interleaved x and y values
     */
    private static float[] toMatrix(float[] horizPos, float[] vertPos)
    {
        // Pair r*4+c is (horizPos[c], vertPos[r]), the vertex numbering the index list in setSize
        // relies on.
        return new float[]{
            horizPos[0], vertPos[0], horizPos[1], vertPos[0], horizPos[2], vertPos[0], horizPos[3], vertPos[0], 
            horizPos[0], vertPos[1], horizPos[1], vertPos[1], horizPos[2], vertPos[1], horizPos[3], vertPos[1], 
            horizPos[0], vertPos[2], horizPos[1], vertPos[2], horizPos[2], vertPos[2], horizPos[3], vertPos[2], 
            horizPos[0], vertPos[3], horizPos[1], vertPos[3], horizPos[2], vertPos[3], horizPos[3], vertPos[3]
        };
    }
}
