/*
 * Builds a unit-sphere mesh for an Ll3dModel from the two facet counts set on Sphere. createModel
 * sizes the arrays. fillVertsAndNormals lays out rings of vertices and puts the two pole vertices
 * at the end. fillIndices then emits pairs of vertex indices that walk from the top pole through
 * each pair of neighbouring rings to the bottom pole. Both setters must run before createModel,
 * because the counts drive every array size and loop.
 */
package com.raltelin.up.ua.common.platform.ll3d.framework;

import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dByteBufferFactory;

public interface Ll3dModelFactory {
	public Ll3dModel							createModel(Ll3dByteBufferFactory byteBufferFactory);

	public static final class Sphere implements Ll3dModelFactory {
		private short			verticalFacets;
		private short			horizontalFacets;

		@Override
		public Ll3dModel createModel(Ll3dByteBufferFactory byteBufferFactory) {
			final Ll3dModel result;
			final short horizontalQuads;
			final short verticalQuads;
			final float[] verts;
			final float[] normals;
			final short[] indices;
			final short topVertex;
			final short bottomVertex;

			// The sphere has verticalFacets-1 rings of horizontalFacets vertices each, plus two
			// poles; with 4 and 8 that is 3*8+2 = 26 vertices, or 78 floats.
			verticalQuads = (short) (verticalFacets - 1);
			horizontalQuads = horizontalFacets;
			result = new Ll3dModel(byteBufferFactory);
			verts = new float[((verticalQuads * horizontalQuads) + 2) * 3];
			normals = new float[verts.length];
			fillVertsAndNormals(verts, normals);
			result.setVertices(verts, 3);
			result.setNormals(normals);
			// Sized for exactly what fillIndices writes: 2*H north entries, 2*(H+1) per inner band
			// and 2*(H+1) south; for 4 and 8 that is 16+36+18 = 70. Indices are shorts, so the
			// vertex count must stay within Short.MAX_VALUE, and verticalFacets must be at least 2
			// for the sizes to match the loops.
			indices = new short[((verticalQuads * horizontalQuads) + horizontalQuads + verticalQuads) * 2];
			// The poles are the last two vertices, after all ring vertices, matching where
			// fillVertsAndNormals writes them; with 26 vertices, top is 24 and bottom is 25.
			topVertex = (short) ((verts.length / 3) - 2);
			bottomVertex = (short) (topVertex + 1);
			fillIndices(indices, topVertex, bottomVertex);
			result.setIndices(indices);

			return result;
		}

		public void setVerticalFacets(short verticalFacets) {
			this.verticalFacets = verticalFacets;
		}

		public void setHorizontalFacets(short horizontalFacets) {
			this.horizontalFacets = horizontalFacets;
		}

		private void fillIndices(short[] indices, short topVertex, short bottomVertex) {
			short iFacet;
			short vertex0;
			short vertex1;
			short iTri;

			iTri = 0;

			// North pole
			for (int i = 0; i < horizontalFacets; i++) {
				indices[iTri++] = topVertex;
				indices[iTri++] = (short) i;
			}
			// Each band joins ring j to ring j+1, pairing vertex j*H+i with the vertex directly
			// below it, then repeats column 0 to close the band around.
			for (short j = 0; j < (verticalFacets - 2); j++) {
				for (short i = 0; i < horizontalFacets; i++) {
					vertex0 = (short) ((j * horizontalFacets) + i);
					vertex1 = (short) (vertex0 + horizontalFacets);
					indices[iTri++] = vertex0;
					indices[iTri++] = vertex1;
				}
				vertex0 = (short) (j * horizontalFacets);
				vertex1 = (short) (vertex0 + horizontalFacets);
				indices[iTri++] = vertex0;
				indices[iTri++] = vertex1;
			}

			// South pole
			iFacet = (short) (horizontalFacets * (verticalFacets - 2));
			for (short i = 0; i < horizontalFacets; i++) {
				vertex0 = (short) (iFacet + i);
				indices[iTri++] = vertex0;
				indices[iTri++] = bottomVertex;
			}
			indices[iTri++] = (short) (horizontalFacets * (verticalFacets - 2));
			indices[iTri++] = bottomVertex;
		}

		private void fillVertsAndNormals(float[] verts, float[] normals) {
			float thetaVertical;
			float thetaVerticalStep;
			float thetaHorizontalStep;
			float thetaHorizontal;
			int vertexFloatIndex0;
			int vertexFloatIndex1;
			int vertexFloatIndex2;
			double t;
			double sinVertical;
			double cosVertical;
			double sinHorizontal;
			double cosHorizontal;

			// The vertical step is half the polar spacing because the tangent formulas below give
			// the sine and cosine of twice the angle, so ring i sits at polar angle π(i+1)/V and
			// column j at azimuth 2πj/H, a full turn.
			thetaVerticalStep = (float) (Math.PI / (verticalFacets * 2));
			thetaHorizontalStep = (float) (Math.PI / horizontalFacets);

			for (short i = 0; i < (verticalFacets - 1); i++) {
				// Using i+1 skips the top pole, and i stops at V-2 so the polar angle stays below
				// π and the bottom pole is not duplicated.
				thetaVertical = thetaVerticalStep * (i + 1);
				for (short j = 0; j < horizontalFacets; j++) {
					thetaHorizontal = thetaHorizontalStep * j;

					vertexFloatIndex0 = ((i * horizontalFacets) + j) * 3;
					vertexFloatIndex1 = vertexFloatIndex0 + 1;
					vertexFloatIndex2 = vertexFloatIndex0 + 2;

					// Sine and cosine of twice the angle, computed from the
					// angle's tangent (tangent half-angle formulas)
					t = Math.tan(thetaVertical);
					sinVertical = (2.0 * t) / (1.0 + (t * t));
					cosVertical = (1 - (t * t)) / (1 + (t * t));

					t = Math.tan(thetaHorizontal);
					sinHorizontal = (2.0 * t) / (1 + (t * t));
					cosHorizontal = (1 - (t * t)) / (1 + (t * t));

					// This is a unit vector with y up: for V=4, H=8, ring 0, column 2, the angles
					// are 45° and 90°, giving (0, 0.707, 0.707) at float index 6. On a unit sphere
					// the position equals the normal.
					normals[vertexFloatIndex0] = (float) (cosHorizontal * sinVertical);
					normals[vertexFloatIndex1] = (float) cosVertical;
					normals[vertexFloatIndex2] = (float) (sinHorizontal * sinVertical);

					verts[vertexFloatIndex0] = normals[vertexFloatIndex0];
					verts[vertexFloatIndex1] = normals[vertexFloatIndex1];
					verts[vertexFloatIndex2] = normals[vertexFloatIndex2];
				}
			}

			// Add the top and bottom pole vertices.
			vertexFloatIndex0 = verts.length - 6;
			vertexFloatIndex1 = vertexFloatIndex0 + 1;
			vertexFloatIndex2 = vertexFloatIndex0 + 2;
			normals[vertexFloatIndex0] = 0;
			verts[vertexFloatIndex0] = 0;
			normals[vertexFloatIndex1] = 1;
			verts[vertexFloatIndex1] = 1;
			normals[vertexFloatIndex2] = 0;
			verts[vertexFloatIndex2] = 0;
			vertexFloatIndex0 = verts.length - 3;
			vertexFloatIndex1 = vertexFloatIndex0 + 1;
			vertexFloatIndex2 = vertexFloatIndex0 + 2;
			normals[vertexFloatIndex0] = 0;
			verts[vertexFloatIndex0] = 0;
			normals[vertexFloatIndex1] = -1;
			verts[vertexFloatIndex1] = -1;
			normals[vertexFloatIndex2] = 0;
			verts[vertexFloatIndex2] = 0;
		}
	}
}
