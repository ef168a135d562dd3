/*
 * Holds a scale and a translation per axis and maps a point coordinate v to scale * v +
 * translation, and a size to scale * v. The inverse methods divide instead. invert rewrites the
 * fields into the inverse mapping in place, which lets a caller set a centre and half-range and
 * then invert to get a mapping onto -1 to +1.
 */
package com.raltelin.up.ua.common.chart.line.ui;

import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dContext;

/**
 * 3x3 Affine 2D transform matrix.
 */
public final class Transform2d {
  private float xTranslation = 0, yTranslation = 0;
  private float xScale = 1, yScale = 1;

  public Transform2d(float xTranslation, float yTranslation, float xScale, float yScale) {
    this.xTranslation = xTranslation;
    this.yTranslation = yTranslation;
    this.xScale = xScale;
    this.yScale = yScale;
  }

  public Transform2d() {
    this(0, 0, 1, 1);
  }

  public Object clone() {
    return new Transform2d(xTranslation, yTranslation, xScale, yScale);
  }

  /**
   * Translation is pushed before scale; applyInverseTransform pushes the reciprocal scale and the
   * negated translation in the opposite order, so a matching pair cancels.
   */
  public void applyTransform(Ll3dContext ctx) throws Ll3dContext.Ll3dException {
    ctx.applyTranslation(xTranslation, yTranslation, 0);
    ctx.applyScale(xScale, yScale, 1);
  }

  public void applyInverseTransform(Ll3dContext ctx) throws Ll3dContext.Ll3dException {
    ctx.applyScale(1/xScale, 1/yScale, 1);
    ctx.applyTranslation(-xTranslation, -yTranslation, 0);
  }

  public float getX() {
    return xTranslation;
  }

  public float getY() {
    return yTranslation;
  }

  public float getXScale() {
    return xScale;
  }

  public float getYScale() {
    return yScale;
  }

  public float transformX(float inX) {
    return xScale * inX + xTranslation;
  }

  public float transformY(float inY) {
    return yScale * inY + yTranslation;
  }

  public float inverseTransformX(float inX) {
    return (inX - xTranslation)/xScale;
  }

  public float inverseTransformY(float inY) {
    return (inY - yTranslation)/yScale;
  }

  /**
   * Each destination slot is computed only from the same source slot, so source and destination
   * may be the same array.
   */
  public void transformXs(float[] source, float[] destination, int length) {
    float sx = xScale, x = xTranslation;
    for(int i = 0; i < length; i++) {
      destination[i] = source[i] * sx + x;
    }
  }

  /**
   * length counts x,y pairs, so 2 * length slots are read and written.
   */
  public void transformXYs(float[] source, float[] destination, int length) {
    float sx = xScale, sy = yScale, x = xTranslation, y = yTranslation;
    for(int i = 0; i < length; i++) {
      int xIndex = i * 2, yIndex = xIndex + 1;
      destination[xIndex] = source[xIndex] * sx + x;
      destination[yIndex] = source[yIndex] * sy + y;
    }
  }

  /**
   * Sizes ignore translation because it cancels out in a difference.
   */
  public float transformW(float inW) {
    return xScale * inW;
  }

  public float transformH(float inH) {
    return yScale * inH;
  }

  public float inverseTransformW(float inW) {
    return inW/xScale;
  }

  public float inverseTransformH(float inH) {
    return inH/yScale;
  }

  /**
   * Adds to the translation in output coordinates, that is, after scaling.
   */
  public void translate(float dx, float dy) {
    xTranslation += dx;
    yTranslation += dy;
  }

  public void setCenter(float x, float y) {
    xTranslation = x;
    yTranslation = y;
  }

  public void setScale(float sx, float sy) {
    xScale = sx;
    yScale = sy;
  }

  /**
   * Solves out = s * in + t for in, giving a new scale of 1/s and a new translation of -t/s.
   * Example: s 10 and t 20 become s 0.1 and t -2, which maps 30 to 1.
   */
  public void invert() {
    xTranslation = -xTranslation/xScale;
    yTranslation = -yTranslation/yScale;
    xScale = 1/xScale;
    yScale = 1/yScale;
  }
}//public class Transform2d
