package com.raltelin.up.ua.common.chart.globe.ui;

import com.raltelin.up.ua.common.chart.globe.model.GlobeChartModel;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.UaMathUtils;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dByteBufferFactory;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dCanvas;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dContext;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dRenderer;
import com.raltelin.up.ua.common.platform.llui.UaInputMechanism;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.Vector3dUtils;

/**
 * Renderer for a sphere chart.
 * 
 */
public final class SphereChartView implements Ll3dRenderer {

  /**
   * Direction of light 0, sent again on every draw together with the colors below.
   */
  private static final float LIGHT_X = 8.0f;

  private static final float LIGHT_Y = 2.0f;

  private static final float LIGHT_Z = 8.0f;

  /**
   * Each intensity is used for red, green and blue alike, with alpha 1.
   */
  private static final float LIGHT_AMBIENT_INTENSITY = 0.5f;

  private static final float LIGHT_DIFFUSE_INTENSITY = 0.8f;

  private final Ll3dCanvas canvas;

  private final Ll3dByteBufferFactory bufferFactory;

  private final PointerListener pointerListener;

  /**
   * Fetched once per view; it supplies the acos used by determineNewRotation.
   */
  private final UaMathUtils uaMathUtils = Platform.getInstance().getMathUtils();

  private final SphereChartViewRegion rootRegion;

  private final SphereChartViewRegionLabel rootLabel;

  private final Colors colors = new DefaultSphereChartColors();

  /**
   * Set by sizeChanged and used by the pointer handlers to map touch pixels onto the globe.
   */
  private int displayWidth;
  private int displayHeight;
  /**
   * Kept in [1, 10] by pinchChanged; it scales x and y only.
   */
  private float zoom = 1.0f;
  /**
   * Both angles are in radians, and draw converts them to degrees. Theta is clamped to [-pi/2,
   * pi/2] both while dragging and while coasting.
   */
  private double globeRotationPhi = 0.0;
  private double globeRotationTheta = 0.0;

  /**
   * Interface for accessing the colors for a {@link SphereChartView}.
   * 
   */
  public interface Colors {
    /**
     * Gets the color to use for clearing the background of the view.
     * 
     * @return the background color.
     */
    int getBackgroundColor();
  }

  /**
   * Creates a new sphere chart view. Sets this view as the renderer of the specified canvas.
   * 
   * @param canvas the canvas that is displaying the view. Must not be null.
   * @param model the model to render.
   * @throws IllegalArgumentException if any of the arguments are null.
   */
  public SphereChartView(Ll3dCanvas canvas, GlobeChartModel model) {
    if (canvas == null || model == null) {
      throw new IllegalArgumentException();
    }

    this.canvas = canvas;
    // Taken before the region is built, because the region is created with this factory.
    this.bufferFactory = canvas.getByteBufferFactory();
    this.pointerListener = new PointerListener();
    this.rootRegion = new SphereChartViewRegion(bufferFactory, model.getRootRegion());
    this.rootLabel = new SphereChartViewRegionLabel(canvas, model.getRootRegion());
    canvas.setTouchListener(pointerListener);

    // Registered last, after every field is assigned, because the canvas calls back into this
    // renderer.
    canvas.setRenderer(this);
  }

  @Override
  public void init(Ll3dContext context) {
    // The model-view z scale of 0.1 keeps a sphere of radius 1 + maxRadius inside the orthographic
    // z range [-1, 1] from sizeChanged while maxRadius < 9. For example, a radius of 3 ends up at
    // depth 0.3.
    try {
      // Set the model view matrix (GL_MODELVIEW).
      context.setActiveMatrix(5888);

      // Scale down the z-axis.
      context.applyScale(1.0f, 1.0f, 0.1f);

      // Enable the vertex array (GL_VERTEX_ARRAY) and disable the color array (GL_COLOR_ARRAY).
      context.enableArray(32884);
      context.disableArray(32886);

      // Enable lighting (GL_LIGHTING).
      context.enableFeature(2896);

      // Specify an alpha blending function (GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA).
      context.setBlendFunction(770, 771);

      // Set the shading model to smooth (Gouraud) shading.
      context.setUseSmoothShading(true);
    } catch (Ll3dContext.Ll3dException e) {
      // Errors are only logged, so the first render below is still requested.
      Log.error("Error while initializing sphere chart:", e);
    }

    canvas.requestRender();
  }

  @Override
  public void draw(Ll3dContext context) {
    try {
      // Coasting is advanced before anything is drawn, so this frame already uses the updated
      // rotation.
      pointerListener.rotateGlobeIfCoasting();

      // Turn on lighting.
      context.enableLight(0);
      context.setLightDiffuseColor(0, LIGHT_DIFFUSE_INTENSITY, LIGHT_DIFFUSE_INTENSITY, LIGHT_DIFFUSE_INTENSITY, 1.0f);
      context.setLightAmbientColor(0, LIGHT_AMBIENT_INTENSITY, LIGHT_AMBIENT_INTENSITY, LIGHT_AMBIENT_INTENSITY, 1.0f);
      // Zero emission means surface color comes only from the light and the material.
      context.setMaterialEmissionColor(0, 0, 0, 1.0f);

      // Enable GL_DEPTH_TEST.
      context.enableFeature(2929);

      // Enable GL_TEXTURE_2D.
      context.enableFeature(3553);

      // Enable GL_BLEND.
      context.enableFeature(3042);

      // Enable GL_CULL_FACE and GL_COLOR_MATERIAL.
      context.enableFeature(2884);
      context.enableFeature(2903);

      // Enable normal (GL_NORMAL_ARRAY) and texture coordinate (GL_TEXTURE_COORD_ARRAY) arrays.
      context.enableArray(32885);
      context.enableArray(32888);

      // Set the light direction.
      context.setLightPosition(0, LIGHT_X, LIGHT_Y, LIGHT_Z, false);

      // Set the clear color.
      setClearColorArgb(context, colors.getBackgroundColor());

      // Clear the color and depth buffers (GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT).
      context.clearBuffers(16640);

      // Set up the scaling matrices.
      context.pushMatrix();
      // The draw test below uses the non-short-circuit |, so the label is drawn even when the
      // region already asks for another frame. The finally block pops the matrix pushed above even
      // if a draw throws.
      try {
        // Apply scaling/zooming.
        context.applyScale(zoom, zoom, 1.0f);

        // Rotate the globe.
        context.applyRotation((float) (globeRotationTheta * 180 / Math.PI), 1.0f, 0.0f, 0.0f);
        // Theta about x is applied before phi about y. As a result, vertices are spun by phi first
        // and then tilted by theta. For example, a rotation of pi/2 radians becomes 90 degrees.
        context.applyRotation((float) (globeRotationPhi * 180 / Math.PI), 0.0f, 1.0f, 0.0f);

        // Get the current time in ms.
        long time = System.currentTimeMillis();

        // Draw the projected regions.
        if (rootRegion.draw(context, zoom, time) | rootLabel.draw(context, zoom, time)) {
          // Request a new render if the root region or label indicates that it is necessary
          // to do so.
          canvas.requestRender();
        }
      } finally {
        context.popMatrix();
      }
    } catch (Ll3dContext.Ll3dException e) {
      // For errors during draw, log the errors, then just continue.
      Log.error("Error while drawing sphere chart:", e);
    }
  }

  /** {@inheritDoc} */
  public void sizeChanged(Ll3dContext context, int newWidth, int newHeight) {
    // The size is stored before the context calls, so the pointer mapping stays current even if
    // the projection update fails.
    displayWidth = newWidth;
    displayHeight = newHeight;

    // Update the viewport and projection.
    try {
      // Set the active matrix to the projection matrix (GL_PROJECTION).
      context.setActiveMatrix(5889);

      // Clear the matrix.
      context.loadIdentityMatrix();

      // Set the viewport to match the size of the canvas.
      context.setViewport(0, 0, newWidth, newHeight);

      // Use an orthographic projection.
      final float aspectRatio = (float) newWidth / newHeight;
      // x spans plus or minus aspectRatio and y spans plus or minus 1, so a unit globe at zoom 1
      // fills the height. For example, an 800x400 canvas gives x in [-2, 2]. pointerDown relies on
      // this same scale.
      context.applyOrthographicMatrix(-aspectRatio, aspectRatio, -1.0f, 1.0f, -1.0f, 1.0f);

      // Reset the active matrix to the model-view matrix (GL_MODELVIEW).
      context.setActiveMatrix(5888);
    } catch (Ll3dContext.Ll3dException e) {
      Log.error("Error while resizing sphere chart:", e);
    }
  }

  /** {@inheritDoc} */
  public void dispose() {
    // Unused.
  }

  /**
   * Sets the clear color of the specified context using a color value in ARGB8888 format.
   * 
   * @param context the context to set the color on.
   * @param argb8888 the clear color to use in packed ARGB8888 format (i.e. 0xFFFF8800 represents RGBA (1,0.5,0,1)).
   * @throws Ll3dContext.Ll3dException
   */
  private void setClearColorArgb(Ll3dContext context, int argb8888) throws Ll3dContext.Ll3dException {
    setColorArgb(context, argb8888, true);
  }

  /**
   * Each channel is scaled to [0, 1]. The >>> shift keeps the masked alpha byte from
   * sign-extending, so an alpha of 0x80 gives 128/255 rather than a negative value.
   */
  private void setColorArgb(Ll3dContext context, int argb8888, boolean clear) throws Ll3dContext.Ll3dException {
    // Extract the individual color components.
    float a = ((0xFF000000 & argb8888) >>> 24) / 255f;
    float r = ((0x00FF0000 & argb8888) >>> 16) / 255f;
    float g = ((0x0000FF00 & argb8888) >>> 8) / 255f;
    float b = ((0x000000FF & argb8888) >>> 0) / 255f;

    if (clear) {
      context.setClearColor(r, g, b, a);
    } else {
      context.setColor(r, g, b, a);
    }
  }

  /**
   * Turns touches into rotation and zoom. A drag sets the rotation directly and records its
   * velocity; after release the globe coasts on that velocity, which is damped every frame.
   */
  private final class PointerListener implements UaInputMechanism.TouchInputListener {

    /**
     * Maximum velocity of the globe in phi units per ms.
     */
    private static final double MAX_SPEED_PHI = 100;

    /**
     * Maximum velocity of the globe in theta units per ms.
     */
    private static final double MAX_SPEED_THETA = 10;

    /**
     * Velocity is divided by 1.5 once per coasting step, whatever the frame time. After 10 steps
     * the speed is about 1/57 of where it started.
     */
    private static final double FRICTION = 1.5;

    /**
     * This is compared with the squared speed, so coasting stops once the speed falls below 1e-4
     * per ms.
     */
    private static final double SPEED_THRESHOLD = 1e-8;

    private static final float MIN_ZOOM = 1.0f;
    private static final float MAX_ZOOM = 10.0f;

    /**
     * The grabbed point in globe coordinates, with the current rotation undone. It is replaced
     * only on pointer down or when a back-face drag is re-anchored.
     */
    private final double[] globeDragPoint = new double[3];

    /**
     * Velocity of globe rotation phi (in units of phi per ms).
     */
    private double dPhiDt = 0.0;

    /**
     * Velocity of globe rotation theta (in units of theta per ms).
     */
    private double dThetaDt = 0.0;

    /**
     * Both the drag velocity and each coasting step measure dt from this time.
     */
    private long lastTouchTime = 0;

    private boolean isDragging = false;

    private boolean isCoasting = false;

    /**
     * True when the grabbed point lies on the far side; such drags use the negative x root in
     * determineNewRotation.
     */
    private boolean isDraggingBackFace = false;

    /**
     * The squared finger distance when the pinch starts; zoom follows the ratio of squared
     * distances.
     */
    private int startDistSquared;

    private float startZoom;

    /**
     * Handles a touch event that corresponds to a single touch.
     * 
     * @param touchEventType The type of touch event.
     * @param x The screen x coordinate of the touch.
     * @param y The screen y coordinate of the touch.
     * @param timeMs The time in ms of the touch.
     */
    @Override
    public void handleTouchEvent(int touchEventType, int x, int y, long timeMs) {
      // Determine the gesture and take the appropriate action.
      switch (touchEventType) {
      // Any code not listed is ignored. Code 8 ends a pinch in both overloads.
      case 0:
        canceled();
        break;
      case 1:
        pointerDown(x, y);
        break;
      case 2:
        pointerUp(x, y);
        break;
      case 3:
        pointerMoved(x, y);
        break;
      case 8:
        endPinch();
        break;
      }
    }

    /**
     * Handles a touch event that corresponds to two simultaneous touches.
     * 
     * @param touchEventType The type of touch event.
     * @param x1 The screen x coordinate of the first touch.
     * @param y1 The screen y coordinate of the first touch.
     * @param x2 The screen x coordinate of the second touch.
     * @param y2 The screen y coordinate of the second touch.
     * @param timeMs The time in ms of the touch.
     */
    @Override
    public void handleTouchEvent(int touchEventType, int x1, int y1, int x2, int y2, long timeMs) {
      // Determine the gesture and take the appropriate action.
      switch (touchEventType) {
      // Any code other than 6, 7 and 8 is ignored.
      case 6:
        startPinch(x1, y1, x2, y2);
        break;
      case 7:
        pinchChanged(x1, y1, x2, y2);
        break;
      case 8:
        endPinch();
        break;
      }
    }

    private void startPinch(int x1, int y1, int x2, int y2) {
      int dX = x2 - x1;
      int dY = y2 - y1;
      startDistSquared = (dX * dX + dY * dY);
      startZoom = zoom;
      // Ends any drag, so the next move re-anchors through pointerDown instead of rotating from a
      // stale point.
      isDragging = false;
    }

    private void pinchChanged(int x1, int y1, int x2, int y2) {
      int dX = x2 - x1;
      int dY = y2 - y1;
      int newDistSquared = (dX * dX + dY * dY);

      // Doubling the finger spread from 100 to 200 px gives 40000 / 10000 = 4 times startZoom,
      // which is then clamped to [1, 10].
      zoom = startZoom * ((float) newDistSquared / startDistSquared);
      if (zoom > MAX_ZOOM) {
        zoom = MAX_ZOOM;
      }
      if (zoom < MIN_ZOOM) {
        zoom = MIN_ZOOM;
      }

      canvas.requestRender();
    }

    private void endPinch() {
      // Nothing to do.
    }

    /**
     * Maps the touch onto the visible hemisphere, then undoes the current rotation to store the
     * point in globe coordinates.
     */
    private void pointerDown(int x, int y) {
      // The radius of the globe is half of the height of the canvas.
      // The radius of the displayed globe is also scaled by the current zoom.
      double globeXOnScreen = (x * 2.0 - displayWidth) / (displayHeight * zoom);
      // On an 800x400 canvas at zoom 1, the touch (600, 200) maps to (1, 0), the right edge of the
      // globe.
      double globeYOnScreen = ((y * 2.0) / displayHeight - 1.0) / zoom;

      // Screen x and y become the sphere's y and z. The depth toward the viewer is the sphere's x,
      // taken from x² + y² + z² = 1.
      double xOnSphereSquared = 1.0 - globeXOnScreen * globeXOnScreen - globeYOnScreen * globeYOnScreen;
      // A touch off the disc leaves every field as it was, including isDragging.
      if (xOnSphereSquared < 0) {
        // Outside the sphere - do nothing.
        return;
      }
      double xOnSphere = Math.sqrt(xOnSphereSquared);
      double yOnSphere = globeXOnScreen;
      double zOnSphere = globeYOnScreen;

      // Obtain grabbed point by reverse rotation.
      double cosTheta = Math.cos(-globeRotationTheta);
      double sinTheta = Math.sin(-globeRotationTheta);
      double cosPhi = Math.cos(-globeRotationPhi);
      double sinPhi = Math.sin(-globeRotationPhi);
      double yTheta = xOnSphere * cosTheta + zOnSphere * sinTheta;
      // A negative depth after undoing theta means the grabbed point is on the back face.
      isDraggingBackFace = (yTheta < 0);
      double zTheta = zOnSphere * cosTheta - xOnSphere * sinTheta;
      double xNew = yTheta * cosPhi - yOnSphere * sinPhi;
      double yNew = yOnSphere * cosPhi + yTheta * sinPhi;

      globeDragPoint[0] = xNew;
      globeDragPoint[1] = yNew;
      globeDragPoint[2] = zTheta;

      // Stop coasting.
      dPhiDt = 0;
      dThetaDt = 0;

      // The drag has started at 0 velocity.
      lastTouchTime = System.currentTimeMillis();

      // With isCoasting false, rotateGlobeIfCoasting no longer moves the globe under the finger.
      isDragging = true;
      isCoasting = false;

     }

    /**
     * Turns the globe so that globeDragPoint ends up under the finger.
     */
    private void pointerMoved(int x, int y) {
      if (isDragging == false) {
        // A move with no grab in progress, for example one right after a pinch, starts a grab
        // here.
        pointerDown(x, y);
      }

      double globeXOnScreen = (x * 2.0 - displayWidth) / (displayHeight * zoom);
      double globeYOnScreen = ((y * 2.0) / displayHeight - 1.0) / zoom;

      double xOnSphereSquared = 1.0 - globeXOnScreen * globeXOnScreen - globeYOnScreen * globeYOnScreen;
      // A move off the disc is dropped, and the drag keeps its anchor.
      if (xOnSphereSquared < 0.0) {
        // Outside the sphere - do nothing.
        return;
      }

      double xOnSphere = Math.sqrt(xOnSphereSquared);
      double yOnSphere = globeXOnScreen;
      double zOnSphere = globeYOnScreen;

      // Now figure out the projection of the globe onto a theta=zTheta
      // plane with centered origin, so that the new phi plane and the new
      // theta plane both have the origin at the center (0,0,0).
      // The x,y,z are now in the frame of the globe.
      double xOnSpunGlobeSquared = 1.0 - globeDragPoint[2] * globeDragPoint[2] - yOnSphere * yOnSphere;
      // When the finger's y is beyond the anchor's latitude circle, y is moved to the circle's
      // edge and z is scaled by the same factor. For example, an anchor z of 0.6 gives a circle of
      // radius 0.8, so a finger y of 0.9 becomes 0.8 and z is multiplied by 0.8/0.9.
      if (xOnSpunGlobeSquared < 0) {
        // We are in the new theta plane, but outside the theta=zTheta
        // globe, which must be a pole since the globe is a sphere.
        double yNew = (yOnSphere < 0 ? -1 : 1) * Math.sqrt(1.0 - globeDragPoint[2] * globeDragPoint[2]);
        zOnSphere *= yNew / yOnSphere;
        yOnSphere = yNew;
        xOnSphere = Math.sqrt(1.0 - yOnSphere * yOnSphere - zOnSphere * zOnSphere);
        xOnSpunGlobeSquared = 0;
      }

      double xOnSpunGlobe = Math.sqrt(xOnSpunGlobeSquared);

      // The negative root keeps the anchor on the far side of the sphere.
      if (isDraggingBackFace) {
        // Rotate while keeping the drag point on the back face.
        boolean hitBottom = determineNewRotation(xOnSphere, yOnSphere, zOnSphere, -xOnSpunGlobe);

        // A clamped theta means the drag reached the tilt limit at the top or bottom.
        if (hitBottom) {
          // Check if theta has really flipped. If so, we crossed the bottom (front)
          // of the globe. Otherwise the flip shouldn't happen.
          if ((globeRotationTheta > 0) == (zOnSphere < 0)) {
            // No longer dragging the back face.
            isDraggingBackFace = false;
            // Redone with the front-face root now that the anchor has come round to the front.
            determineNewRotation(xOnSphere, yOnSphere, zOnSphere, xOnSpunGlobe);
          } else {
            // Don't flip to the new theta. Instead update the drag point
            // by reverse rotation.
            double cosTheta = Math.cos(-globeRotationTheta);
            double sinTheta = Math.sin(-globeRotationTheta);
            double cosPhi = Math.cos(-globeRotationPhi);
            double sinPhi = Math.sin(-globeRotationPhi);
            double yTheta = xOnSphere * cosTheta + zOnSphere * sinTheta;
            double zTheta = zOnSphere * cosTheta - xOnSphere * sinTheta;
            double xNew = yTheta * cosPhi - yOnSphere * sinPhi;
            double yNew = yOnSphere * cosPhi + yTheta * sinPhi;

            globeDragPoint[0] = xNew;
            globeDragPoint[1] = yNew;
            globeDragPoint[2] = zTheta;
          }
        }
      } else {
        determineNewRotation(xOnSphere, yOnSphere, zOnSphere, xOnSpunGlobe);
      }

      canvas.requestRender();
    }

    /**
     * Releasing hands the last drag velocity over to coasting.
     */
    private void pointerUp(int x, int y) {
      canvas.requestRender();
      lastTouchTime = System.currentTimeMillis();

      isDragging = false;
      isCoasting = true;
    }

    private void canceled() {
      // Treat a drag in progress like a pointer up.
      if (isDragging) {
        isDragging = false;
        isCoasting = true;
        lastTouchTime = System.currentTimeMillis();
        canvas.requestRender();
      }
    }

    /**
     * Called once per draw. Each call turns the globe by velocity times the time since the last
     * update, then damps the velocity. For example, a dPhiDt of 0.002 over 16 ms turns the globe
     * by 0.032 radians.
     */
    public void rotateGlobeIfCoasting() {
      if (isCoasting) {
        // Update the rotations by the amount that we have coasted
        // since the last update.
        long t = System.currentTimeMillis();
        long dt = t - lastTouchTime;
        lastTouchTime = t;
        double newPhi = globeRotationPhi + dPhiDt * dt;
        double newTheta = globeRotationTheta + dThetaDt * dt;

        // Stop theta when it hits the top or bottom.
        if (newTheta > Math.PI / 2) {
          newTheta = Math.PI / 2;
        } else if (newTheta < -Math.PI / 2) {
          newTheta = -Math.PI / 2;
        }

        // Phi is not wrapped into any range; only theta is clamped.
        globeRotationPhi = newPhi;
        globeRotationTheta = newTheta;

        // Apply friction to the coasting.
        dPhiDt /= FRICTION;
        dThetaDt /= FRICTION;

        // Shut off coasting if the speed is too slow.
        if (dPhiDt * dPhiDt + dThetaDt * dThetaDt < SPEED_THRESHOLD) {
          isCoasting = false;
          dPhiDt = 0;
          dThetaDt = 0;
        }

        // Keeps frames coming until coasting stops.
        canvas.requestRender();
      }
    }

    /**
     * Finds the phi and theta that bring globeDragPoint under the finger, stores them as the
     * rotation and records the velocity from the change. Returns true if theta had to be clamped
     * to plus or minus pi/2.
     */
    private boolean determineNewRotation(double xOnSphere, double yOnSphere, double zOnSphere, double xOnSpunGlobe) {
      // Now we need to rotate the entire globe back to where the sphere is.
      // First figure out the phi necessary to get the globe and the sphere
      // point into the same phi plane, rotating about the z axis. The
      // globe is in a theta=zTheta plane so the z components are the same.
      // Using the components of these points in the phi plane, we get
      // the x,y components of the unit vectors in each plane.
      double[] phiPlaneGlobeDragPoint = new double[3];
      phiPlaneGlobeDragPoint[0] = globeDragPoint[0];
      phiPlaneGlobeDragPoint[1] = globeDragPoint[1];
      phiPlaneGlobeDragPoint[2] = 0.0;
      Vector3dUtils.normalize(phiPlaneGlobeDragPoint);
      double[] phiPlaneSpunGlobePoint = new double[3];
      phiPlaneSpunGlobePoint[0] = xOnSpunGlobe;
      phiPlaneSpunGlobePoint[1] = yOnSphere;
      phiPlaneSpunGlobePoint[2] = 0.0;
      Vector3dUtils.normalize(phiPlaneSpunGlobePoint);

      // Now figure out the theta rotation necessary to get the globe and the
      // sphere point into the same theta plane, rotating about the y axis. The
      // globe is in the current phi plane. The y-components are the same, so
      // this time we use the x,z components to get the unit vectors in the
      // respective theta planes.
      double[] thetaPlanePointerSpherePoint = new double[3];
      thetaPlanePointerSpherePoint[0] = xOnSphere;
      thetaPlanePointerSpherePoint[1] = 0.0;
      thetaPlanePointerSpherePoint[2] = zOnSphere;
      Vector3dUtils.normalize(thetaPlanePointerSpherePoint);

      double[] thetaPlaneSpunGlobePoint = new double[3];
      thetaPlaneSpunGlobePoint[0] = xOnSpunGlobe;
      thetaPlaneSpunGlobePoint[1] = 0.0;
      thetaPlaneSpunGlobePoint[2] = globeDragPoint[2];
      Vector3dUtils.normalize(thetaPlaneSpunGlobePoint);

      // These are the whole new angles, not increments, because the anchor is held in unrotated
      // globe coordinates.
      double phi = uaMathUtils.acos(Vector3dUtils.dot(phiPlaneGlobeDragPoint, phiPlaneSpunGlobePoint));
      // acos only returns values from 0 to pi, so the sign comes from the 2D cross product of the
      // two vectors. For example, (1, 0) to (0, 1) gives +1, so phi = +pi/2.
      double sinPhi = phiPlaneGlobeDragPoint[0] * yOnSphere - phiPlaneGlobeDragPoint[1] * xOnSpunGlobe;

      // The sign of theta uses the same cross-product test in the x-z plane. Only the sign
      // matters, so the terms that were not normalized are enough.
      double theta = uaMathUtils.acos(Vector3dUtils.dot(thetaPlaneSpunGlobePoint, thetaPlanePointerSpherePoint));
      double sinTheta = globeDragPoint[2] * thetaPlanePointerSpherePoint[0] - thetaPlanePointerSpherePoint[2] *
          xOnSpunGlobe;

      if (sinPhi < 0) {
        phi = -phi;
      }
      if (sinTheta < 0) {
        theta = -theta;
      }

      // Stop theta when it hits the top or bottom.
      boolean hitBottom = false;
      // The returned flag tells a back-face drag that it may have crossed the bottom.
      if (theta > Math.PI / 2) {
        theta = Math.PI / 2;
        hitBottom = true;
      } else if (theta < -Math.PI / 2) {
        theta = -Math.PI / 2;
        hitBottom = true;
      }

      // Update the velocity.
      long t = System.currentTimeMillis();
      long dt = t - lastTouchTime;
      // Two updates in the same millisecond would divide by zero; a dt of 1 keeps the velocity
      // finite.
      if (dt == 0) {
        dt = 1;
      }
      lastTouchTime = t;
      // Velocity is in radians per ms. For example, phi changing by 0.1 over 20 ms gives 0.005.
      dPhiDt = (phi - globeRotationPhi) / dt;
      dThetaDt = (theta - globeRotationTheta) / dt;

      // Do not let the velocity exceed the max.
      if (dPhiDt > MAX_SPEED_PHI) {
        dPhiDt = MAX_SPEED_PHI;
      } else if (dPhiDt < -MAX_SPEED_PHI) {
        dPhiDt = -MAX_SPEED_PHI;
      }
      if (dThetaDt > MAX_SPEED_THETA) {
        dThetaDt = MAX_SPEED_THETA;
      } else if (dThetaDt < -MAX_SPEED_THETA) {
        dThetaDt = -MAX_SPEED_THETA;
      }

      // Update the globe rotation.
      globeRotationPhi = phi;
      globeRotationTheta = theta;

      return hitBottom;
    }
  }

}
