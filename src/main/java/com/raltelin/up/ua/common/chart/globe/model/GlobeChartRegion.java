package com.raltelin.up.ua.common.chart.globe.model;

/**
 * Represents an element in the tree that forms the model of the sphere chart. A region can be either a composite region
 * (i.e. a region made up of other regions) or an atomic region (i.e. a stand-alone region that has no sub-regions).
 * 
 */
public interface GlobeChartRegion {

  /**
   * Gets the name of this region.
   * 
   * @return the name.
   */
  String getName();

  /**
   * Gets the value of this region.
   * 
   * @return the value.
   */
  float getValue();

  /**
   * Gets the max scale at which this region should be shown.
   * 
   * @return the max scale.
   */
  float getMaxScaleAtWhichToShow();

  /**
   * Accepts a visitor.
   * 
   * @param visitor the visitor to accept.
   */
  void accept(Visitor visitor);

  /**
   * Abstract representation of a composite region - i.e. a region whose sub-regions are other regions.
   * 
   */
  interface Composite extends GlobeChartRegion {

    /**
     * Redeclared with the same signature; in Java this is the same method as the inherited accept,
     * only documented again here.
     */
    @Override
    void accept(Visitor visitor);

    /**
     * Gets the number of sub-regions of this composite.
     * 
     * @return the number of sub-regions.
     */
    int getNumSubregions();

    /**
     * Gets the sub-region of this composite at the specified index.
     * 
     * @param index the index of the sub-region to get.
     * @return the sub-region at the specified index.
     */
    GlobeChartRegion getSubregion(int index);

  }

  /**
   * Abstract representation of an atomic region - i.e. a region whose shape is defined directly by vertices.
   * 
   */
  interface Atomic extends GlobeChartRegion {

    /**
     * Gets the number of vertices in the geometry that makes up this atomic region.
     * 
     * @return the number of vertices
     */
    int getNumVertices();

    /**
     * Gets the phi coordinate of the vertex at the specified index in the geometry.
     * 
     * @param vertexIndex the index of the vertex to get the phi coordinate of.
     * @return the phi coordinate.
     */
    float getPhi(int vertexIndex);

    /**
     * Gets the theta coordinate of the vertex at the specified index in the geometry.
     * 
     * @param vertexIndex the index of the vertex to get the theta coordinate of.
     * @return the theta coordinate.
     */
    float getTheta(int vertexIndex);

    /**
     * Gets the number of boundary vertices.
     * 
     * @return the number of boundary vertices.
     */
    int getNumBoundaryVertices();

    /**
     * Gets the boundary vertex index, which is an index into the vertex range.
     * 
     * @param boundaryIndex the boundary vertex index.
     * @return the boundary vertex index.
     */
    short getBoundaryVertexIndex(int boundaryIndex);

    /**
     * Gets the number of triangles in the triangulation of the shape.
     * 
     * @return the number of triangles.
     */
    int getNumTriangles();

    /**
     * Gets the vertex index of the specified vertex (0, 1, or 2) of the specified triangle.
     * 
     * @param triangleIndex the triangle index.
     * @param vertex the vertex.
     * @return the vertex index, which is an index into the vertex range.
     */
    short getTriangleVertexIndex(int triangleIndex, int vertex);

    /**
     * Same as the inherited accept; the fully qualified GlobeChartRegion.Visitor is the same type
     * as Visitor.
     */
    @Override
    void accept(GlobeChartRegion.Visitor visitor);
  }

  /**
   * Lets a caller branch on the two region kinds by passing a visitor to accept rather than
   * testing types with instanceof.
   */
  interface Visitor {

    /**
     * A visitor that walks the tree reaches the children through getSubregion for indexes 0 to
     * getNumSubregions() - 1.
     */
    void visitCompositeRegion(GlobeChartRegion.Composite region);

    /**
     * An atomic region's triangle and boundary indexes are shorts, so no index above 32767 can be
     * expressed, which limits how many of its vertices they can address.
     */
    void visitAtomicRegion(GlobeChartRegion.Atomic region);

  }

}
