package com.raltelin.up.ua.common.chart.globe.ui;

/**
 * Utilities for use with the SphereChart package.
 * 
 */
public final class SphereChartUtils {

  /**
   * Projects a set of compact vertex data onto the sphere. The function used for this is:
   * <ul>
   * <li>x = radius * sin(pi/2 - theta) * cos(phi)</li>
   * <li>y = radius * cos(pi/2 - theta)</li>
   * <li>z = -radius * sin(pi/2 - theta) * sin(phi)</li>
   * </ul>
   * 
   * @param compactVerticesPhiThetaAndMaxRadius an array of vertices in compact format: vertices are represented as
   *        phi-theta-maxRadius triplets. The projected radius is computed as 1 + maxRadius.
   * @param projectedVertexBuffer a vertex buffer in which to place the projected x, y, z coordinates.
   */
  public static void projectVertices(float[] compactVerticesPhiThetaAndMaxRadius, float[] projectedVertexBuffer) {
    // Values after the last whole triplet are ignored. The output buffer must hold at least 3 *
    // numVertices floats.
    int numVertices = compactVerticesPhiThetaAndMaxRadius.length / 3;

    // Loop through all values.
    for (int vertex = 0; vertex < numVertices; vertex++) {
      // The phi is unchanged.
      float phi = compactVerticesPhiThetaAndMaxRadius[3 * vertex];

      // Transform the theta to use the range [0, pi].
      float srcTheta = compactVerticesPhiThetaAndMaxRadius[3 * vertex + 1];
      // The input theta is a latitude, and pi/2 - srcTheta turns it into an angle from the pole.
      // For example, srcTheta = 0 gives pi/2, the equator.
      float theta = (float) (Math.PI / 2 - srcTheta);

      // The spherical radius is 1 + the max radius.
      float radius = compactVerticesPhiThetaAndMaxRadius[3 * vertex + 2] + 1.0f;

      // Sines and cosines are computed in double and narrowed to float only when each coordinate
      // is stored.
      double sinTheta = Math.sin(theta);
      double cosTheta = Math.cos(theta);
      double sinPhi = Math.sin(phi);
      double cosPhi = Math.cos(phi);

      // Push the x, y, z coordinates to the destination buffer.
      projectedVertexBuffer[3 * vertex] = (float) (cosPhi * sinTheta) * radius;
      // y is the polar axis: srcTheta = pi/2 gives theta = 0, so y = radius and x = z = 0.
      projectedVertexBuffer[3 * vertex + 1] = (float) (radius * cosTheta);
      // z is negated, so phi = pi/2 lands on -z rather than +z.
      projectedVertexBuffer[3 * vertex + 2] = (float) (-sinPhi * sinTheta) * radius;
    }
  }

}
