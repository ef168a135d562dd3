/*
 * Turns a globe chart region into GPU buffers and draws it, cross-fading between a region and its
 * sub-regions by zoom scale. The constructor picks a fill color from the region's name and value,
 * then visits the region. A composite builds one child view per sub-region, while an atomic region
 * fills its vertex, texture-coordinate, triangle-index and border-index buffers. The public draw
 * walks this tree, uploading each node's buffers on its first draw. It steps each node's alpha by
 * elapsed time and returns whether any node's alpha was being stepped.
 */
package com.raltelin.up.ua.common.chart.globe.ui;

import com.raltelin.up.ua.common.chart.globe.model.GlobeChartRegion;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.UaMathUtils;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dByteBufferFactory;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dContext;
import com.raltelin.up.ua.common.platform.ll3d.framework.Ll3dBuffer;
import com.raltelin.util.color.HsvColorUtils;

/**
 * Encapsulates the state for rendering a particular region on the globe.
 */
public final class SphereChartViewRegion {

  /**
   * Alpha change per second of elapsed time: a 125 ms gap moves alpha by 4 * 125 / 1000 = 0.5, so
   * a full fade from 0 to 1 takes 250 ms.
   */
  private static final float FADE_RATE = 4.0f;

  private final float[] color;
  private final Ll3dBuffer vertexBuffer;
  private final Ll3dBuffer texCoordBuffer;
  private final Ll3dBuffer indexBuffer;
  private final Ll3dBuffer borderIndexBuffer;
  private int numVertices;
  private SphereChartViewRegion[] subRegions;
  /**
   * Scale at or above which a node that has children hands drawing over to them.
   */
  private float subRegionViewThreshold = 0.0f;
  private boolean initialized = false;
  /**
   * Alpha starts at 0 and previousTime at 0, so the first draw measures elapsed time from 0; any
   * first time of at least 250 pushes alpha straight to its limit.
   */
  private float previousAlpha = 0.0f;
  private long previousTime;
  
  private final UaMathUtils uaMathUtils = 
    Platform.getInstance().getMathUtils();

  public SphereChartViewRegion(
      final Ll3dByteBufferFactory factory,
      final GlobeChartRegion region) {
    super();
    if (factory == null || region == null) {
      throw new IllegalArgumentException();
    }
    this.vertexBuffer = new Ll3dBuffer(factory);
    this.texCoordBuffer = new Ll3dBuffer(factory);
    this.indexBuffer = new Ll3dBuffer(factory);
    this.borderIndexBuffer = new Ll3dBuffer(factory);
    this.subRegions = new SphereChartViewRegion[0];

    final float[] color = new float[4];

    float value = region.getValue();
    double x = value / 1000.;

    double y = uaMathUtils.log10(x);

    // Regions without a name get one fixed color whatever their value.
    if ( region.getName() == null ) {
      color[0] = 0.0f;
      color[1] = 0.2f;
      color[2] = 0.35f;
      color[3] = 1.0f;
    } else 
    {
      int rgb = HsvColorUtils.HSVtoRGB(13.0f, 0.7f, (float) (0.1 * y));
  
      // The packed int is read low byte first: blue from bits 0-7, then shifted right 8 for green
      // and again for red, each divided by 255 to map 0-255 onto 0-1.
      color[2] = (rgb & 0xff) / 255.0f;
      color[1] = ((rgb >>= 8) & 0xff) / 255.0f;
      color[0] = ((rgb >>= 8) & 0xff) / 255.0f;
      color[3] = 1.0f;
    }
    this.color = color;

    this.subRegionViewThreshold = region.getMaxScaleAtWhichToShow();
    // Only the composite branch replaces the empty subRegions array, and draw uses that length to
    // tell inner nodes from leaves.
    region.accept(new GlobeChartRegion.Visitor() {
      public void visitCompositeRegion(GlobeChartRegion.Composite region) {
        final int numSubRegions = region.getNumSubregions();
        // Children are built recursively here, so the whole tree is constructed at once.
        SphereChartViewRegion.this.subRegions = new SphereChartViewRegion[numSubRegions];
        for (int i = 0; i < numSubRegions; i++) {
          SphereChartViewRegion.this.subRegions[i] = new SphereChartViewRegion(factory,
              region.getSubregion(i));
        }
        
        vertexBuffer.setData(new float[0]);
        indexBuffer.setData(new short[0]);
        borderIndexBuffer.setData(new float[0]);
      }

      public void visitAtomicRegion(GlobeChartRegion.Atomic region) {
        SphereChartViewRegion.this.numVertices = region.getNumVertices();
        final int numTriangles = region.getNumTriangles();
        final int numBorderVerts = region.getNumBoundaryVertices();
        short curIndex;
        float[] vertices = new float[SphereChartViewRegion.this.numVertices * 3];
        float[] texCoords = new float[SphereChartViewRegion.this.numVertices * 2];
        // Texture coordinates cycle through (0,0), (1,0), (0,1), (1,1) for i = 0..3, then repeat
        // every four vertices.
        for (int i = 0; i < SphereChartViewRegion.this.numVertices; i++) {
          vertices[i * 3 + 0] = region.getPhi(i);
          vertices[i * 3 + 1] = region.getTheta(i);
          vertices[i * 3 + 2] = 0.0f;
          texCoords[i * 2 + 0] = i % 2; 
          texCoords[i * 2 + 1] = (i / 2) % 2; 
        }
        // The same array is passed as source and destination, so the (phi, theta, 0) triples are
        // replaced by their projected values.
        SphereChartUtils.projectVertices(vertices, vertices);
        vertexBuffer.setData(vertices);
        texCoordBuffer.setData(texCoords);

        short[] indices = new short[numTriangles * 3];
        for (int i = 0; i < numTriangles; i++) {
          curIndex = region.getTriangleVertexIndex(i, 0);
          indices[i * 3 + 0] = curIndex;
          curIndex = region.getTriangleVertexIndex(i, 1);
          indices[i * 3 + 1] = curIndex;
          curIndex = region.getTriangleVertexIndex(i, 2);
          indices[i * 3 + 2] = curIndex;
        }
        indexBuffer.setData(indices);
        
        short[] borderIndices = new short[numBorderVerts];
        for (int i = 0; i < numBorderVerts; i++ ) {
          curIndex = region.getBoundaryVertexIndex(i);
          borderIndices[i] = curIndex;
        }
        borderIndexBuffer.setData(borderIndices);
      }
    });

  }

  public boolean draw(final Ll3dContext framework, final float scale,
      final long time)
      throws Ll3dContext.Ll3dException {
    return draw(framework, scale, time, 0, 0, 0, 0);
  }

  private boolean draw(final Ll3dContext framework, final float scale,
      final long time,
      final float rP, final float gP, final float bP, final float aP)
      throws Ll3dContext.Ll3dException {

    
    // The threshold alone is not enough: a leaf never hands off, since it has no children to show.
    final boolean shouldBeShowingSubregions =
        (scale >= this.subRegionViewThreshold
            && this.subRegions.length > 0);
    
    float curAlpha = previousAlpha;
    boolean changed = false;

    // Fading out while children should show, fading in otherwise; with alpha 0.5 and a 50 ms gap,
    // alpha moves by 0.2 in either direction.
    if ( shouldBeShowingSubregions && previousAlpha > 0 ) {
      curAlpha -= FADE_RATE * (float)(time - previousTime)/1000.0f;
      if ( curAlpha <= 0.0f ) {
        curAlpha = 0.0f;
      }
      changed = true;
    } else if ( !shouldBeShowingSubregions && previousAlpha < 1 ) {
      curAlpha += FADE_RATE * (float)(time - previousTime)/1000.0f;
      if ( curAlpha >= 1.0f ) {
        curAlpha = 1.0f;
      }
      changed = true;
    }
    
    // Blends toward the parent's color by the parent's alpha: the top level passes aP = 0 and
    // keeps its own color, while a parent alpha of 0.5 gives the midpoint of both.
    float r = aP * rP + (1 - aP) * color[0];
    float g = aP * gP + (1 - aP) * color[1];
    float b = aP * bP + (1 - aP) * color[2];

    // Stored before the children are drawn so each node keeps its own fade clock.
    previousAlpha = curAlpha;
    previousTime = time;

    // Uploading waits for the first draw because pushing to the server needs the context.
    if (!this.initialized) {
      this.initialized = true;
      this.indexBuffer.pushToServer(framework);
      this.vertexBuffer.pushToServer(framework);
      this.texCoordBuffer.pushToServer(framework);
      this.borderIndexBuffer.pushToServer(framework);
    }

    // An inner node draws only its children, passing its alpha as their aP: at alpha 1 they take
    // the parent's color, and at 0 their own.
    if (this.subRegions.length > 0) {      
      for (int i = 0; i < this.subRegions.length; i++) {
        // every sub-region is drawn, even after a change has been seen
        changed |= this.subRegions[i].draw(framework, scale, time,
            r, g, b, curAlpha);
      }
      return changed;
    }

    // GL_TEXTURE_COORD_ARRAY
    framework.disableArray(32888);
    // GL_TEXTURE_2D
    framework.disableFeature(3553);
    // Index count is byte length / 2 because each index is a two-byte short.
    framework.setColor(r, g, b, curAlpha);
    // 5126 = GL_FLOAT
    framework.bindVertices(this.vertexBuffer.getHandle(), 3, 5126,
        0, 0);
    framework.bindNormals(this.vertexBuffer.getHandle(), 5126, 0,
        0);
    // 5123 = GL_UNSIGNED_SHORT
    framework.bindIndices(this.indexBuffer.getHandle(), 5123,
        this.indexBuffer.getByteLength() / 2);
    // GL_TRIANGLES
    framework.drawElements(4);
    
    // Border color sits halfway to white, so r = 0.2 becomes 0.6.
    framework.setColor(0.5f + r/2.0f, 0.5f + g/2.0f, 0.5f + b/2.0f, curAlpha);
    framework.pushMatrix();
    try {
      // The slight enlargement lifts the border lines just off the filled surface; popMatrix in
      // finally restores the matrix even if drawing throws.
      framework.applyScale(1.001f, 1.001f, 1.001f);
      framework.bindIndices(borderIndexBuffer.getHandle(), 5123,
          this.borderIndexBuffer.getByteLength() / 2);
      // GL_LINES
      framework.drawElements(2);
    } finally {
      framework.popMatrix();
    }
    
    return changed;
  }

}
