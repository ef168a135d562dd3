/*
 * Builds floating text labels for a tree of globe chart regions and draws them above a unit-radius
 * sphere. The public constructor creates one shared BoxModel and runs a RegionVisitor: composite
 * regions build child labels recursively, and atomic regions yield an outline area and summed
 * phi/theta for a centroid. On the first draw each named label renders its name and value string
 * into a texture. Then every frame it fades alpha in or out by scale and elapsed time, recurses
 * into its children and draws a textured front face plus coloured box sides. draw returns true
 * while any alpha in the tree is still moving.
 */
package com.raltelin.up.ua.common.chart.globe.ui;

import com.raltelin.up.ua.common.chart.globe.model.GlobeChartRegion;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dByteBufferFactory;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dCanvas;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dContext;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dTexture;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dTextureFactoryDrawable;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dTextureHandle;
import com.raltelin.up.ua.common.platform.ll3d.framework.Ll3dBuffer;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.util.UaNumberUtils;

public final class SphereChartViewRegionLabel {
	/**
	 * Cube geometry from -1 to 1, shared by every label in one tree: the textured face is the z =
	 * 1 side, and the box strip reuses the same eight vertices for the untextured sides.
	 */
	private static final class BoxModel {
		private static final int FONT_SIZE = 20;
		private static final float[] LABEL_COLOR = {.25f,.30f,.35f};
		/**
		 * Guards the one-time upload of the three buffers; because the model is shared, the first
		 * label drawn uploads it for all.
		 */
		private boolean pushedToServer = false;
		
		private final Ll3dBuffer vertexBuffer;
		private final Ll3dBuffer labelIndexBuffer;
		private final Ll3dBuffer boxIndexBuffer;
		private final UaLlUiPlatform.Font font;
		
		public BoxModel(Ll3dCanvas canvas) {
			Ll3dByteBufferFactory factory = canvas.getByteBufferFactory();
			this.vertexBuffer = new Ll3dBuffer(factory);
			this.labelIndexBuffer = new Ll3dBuffer(factory);
			this.boxIndexBuffer = new Ll3dBuffer(factory);
			this.vertexBuffer.setData(new float[] {-1, -1,  1, /*  0:  label quad 0 */
													1, -1,  1, /*  1:                */
													-1,  1,  1, /*  2:                */
													1,  1,  1, /*  3:                */
													-1, -1, -1, /*  4:  label quad 1 */
													1, -1, -1, /*  5:                */
													-1,  1, -1, /*  6:                */
													1,  1, -1, /*  7:                */});
			
			// A four-index triangle strip covering the z = 1 face as two triangles.
			this.labelIndexBuffer.setData(new short[] {0, 1, 2, 3});
			this.boxIndexBuffer.setData(new short[] {6, 7, 4, 5,
											1, 7, 3, 6,
											2, 4, 0, 1});
			
			UaLlUiPlatform platform = canvas.getLowLevelUiPlatform();
			this.font = platform.getDefaultFontFamily().getFont(FONT_SIZE, 0);
		}
		
		/**
		 * Expects the caller to have bound the label texture, texture coordinates and a white
		 * colour with alpha. It draws the face textured, then switches to LABEL_COLOR with the
		 * same alpha and disables texturing so the sides come out flat.
		 */
		public void draw(Ll3dContext context, float alpha) throws Ll3dContext.Ll3dException {
			if(!this.pushedToServer) {
				vertexBuffer.pushToServer(context);
				labelIndexBuffer.pushToServer(context);
				boxIndexBuffer.pushToServer(context);
				this.pushedToServer = true;
			}
			
			context.enableFeature(3553); // GL_TEXTURE_2D
			context.bindVertices(vertexBuffer.getHandle(), 3, 5126 /* GL_FLOAT */, 0, 0);
			
			context.bindIndices(labelIndexBuffer.getHandle(), 5123 /* GL_UNSIGNED_SHORT */, 4);
			context.drawElements(5); // GL_TRIANGLE_STRIP
			// Set before the box strip so the sides match the background colour baked into each
			// label texture.
			context.setColor(LABEL_COLOR[0], LABEL_COLOR[1], LABEL_COLOR[2], alpha);
			context.disableFeature(3553); // GL_TEXTURE_2D
			context.bindIndices(boxIndexBuffer.getHandle(), 5123 /* GL_UNSIGNED_SHORT */, 12);
			context.drawElements(5); // GL_TRIANGLE_STRIP
		}
		
		int getFontHeight() {
			return this.font.getHeight();
		}
		
		int getFontTextWidth(String text) {
			return this.font.getTextWidth(text);
		}
	}
	
	/**
	 * Phi sums are split at PI so that an outline straddling the 0/2*PI seam can be averaged
	 * correctly; the high-phi count is derived as total minus low.
	 */
	private static final class LocationAccumulator {
		private float totalLowPhi = 0.0f;
		private float totalHighPhi = 0.0f;
		private float totalTheta = 0.0f;
		private int numVertices = 0;
		private int numLowPhiVertices = 0;
		
		private LocationAccumulator() { }
		public void addLowPhi(float lowPhi) { this.totalLowPhi += lowPhi; }
		public float getTotalLowPhi() { return this.totalLowPhi; }
		public void addHighPhi(float highPhi) { this.totalHighPhi += (highPhi); }
		public float getTotalHighPhi() { return this.totalHighPhi; }
		public void addTheta(float theta) { this.totalTheta += theta; }
		public float getTotalTheta() { return this.totalTheta; }
		public void addNumVertices(int numVertices) { this.numVertices += numVertices; }
		public int getNumVertices() { return this.numVertices; }
		public void addNumLowPhiVertices(int numLowPhiVertices) { this.numLowPhiVertices += numLowPhiVertices; }
		public int getNumLowPhiVertices() { return this.numLowPhiVertices; }
		public int getNumHighPhiVertices() { return this.numVertices - this.numLowPhiVertices; }
		
		/**
		 * Merges another accumulator's sums and counts into this one.
		 */
		public void accumulate(LocationAccumulator other) {
			this.totalHighPhi += other.totalHighPhi;
			this.totalLowPhi += other.totalLowPhi;
			this.totalTheta += other.totalTheta;
			this.numVertices += other.numVertices;
			this.numLowPhiVertices += other.numLowPhiVertices;
		}
	}
	
	/**
	 * Inner visitor that writes straight into the enclosing label's subRegionLabels, area and
	 * location fields, so it must run before the constructor reads them.
	 */
	private final class RegionVisitor implements GlobeChartRegion.Visitor {
		private final LocationAccumulator locationAccumulator = new LocationAccumulator();
		
		@Override
		public void visitCompositeRegion(GlobeChartRegion.Composite region) {
			double maxAreaSoFar = Double.NEGATIVE_INFINITY;
			float bestLocationPhiSoFar = 0;
			float bestLocationThetaSoFar = 0;
			
			final int numSubRegions = region.getNumSubregions();
			subRegionLabels = new SphereChartViewRegionLabel[numSubRegions];
			for(int i = 0; i < numSubRegions; ++i) {
				GlobeChartRegion subregion = region.getSubregion(i);
				subRegionLabels[i] = new SphereChartViewRegionLabel(canvas, subregion, locationAccumulator, box);
				// The strict comparison keeps the first child on ties, and the infinite start
				// value makes the first child always win. With no subregions the location stays at
				// 0,0 and area is unchanged.
				if(maxAreaSoFar < subRegionLabels[i].area) {
					maxAreaSoFar = subRegionLabels[i].area;
					bestLocationPhiSoFar = subRegionLabels[i].locationPhi;
					bestLocationThetaSoFar = subRegionLabels[i].locationTheta;
				}
				// A composite's area is the sum of its children's areas, starting from the field's
				// default of zero.
				area += subRegionLabels[i].area;
			}
			locationPhi = bestLocationPhiSoFar;
			locationTheta = bestLocationThetaSoFar;
		}
		
		@Override
		public void visitAtomicRegion(GlobeChartRegion.Atomic region) {
			// An empty child array makes draw skip recursion for atomic regions.
			subRegionLabels = new SphereChartViewRegionLabel[0];
			final int numVertices = region.getNumVertices();
			int numLowPhiVertices = 0;
			
			float totalHighPhi = 0.0f;
			float totalLowPhi = 0.0f;
			float totalTheta = 0.0f;
			
			double previousPhi = Double.NaN;
			double previousTheta = Double.NaN;
			
			for(int i = 0; i < numVertices; ++i) {
				double phi = region.getPhi(i);
				double theta = region.getTheta(i);
				// Trapezoid sum over consecutive vertex pairs: average theta times the phi step.
				// No edge from the last vertex back to the first is added.
				if(!Double.isNaN(previousTheta)) {
					// edges crossing the 0/2*PI seam get their phi difference wrapped
					if(phi > (3.0 * (Math.PI/2.0)) && previousPhi < (Math.PI/2.0)) {
						// Example: previous phi 0.1 and phi 6.2 gives 6.2 - 0.1 - 6.283 = -0.183,
						// the short step across the seam rather than 6.1.
						area += (previousTheta+theta)/2 * (phi - previousPhi - (2.0 * Math.PI));
					} else if(phi < (Math.PI/2.0) && previousPhi > (3.0 * Math.PI/2.0)) {
						area += (previousTheta+theta)/2 * (phi - previousPhi + (Math.PI * 2.0));
					} else {
						area += (previousTheta+theta)/2 * (phi - previousPhi);
					}
				}
				// A phi of exactly PI is counted as low.
				if (phi > Math.PI) {
					totalHighPhi += phi;
				} else {
					totalLowPhi += phi;
					++numLowPhiVertices;
				}
				totalTheta += theta;
				previousPhi = phi;
				previousTheta = theta;
			}
			// The sign depends on the winding direction of the outline, so the absolute value
			// makes area independent of orientation.
			if(area < 0) {
				area = -area;
			}
			
			this.locationAccumulator.addNumVertices(numVertices);
			this.locationAccumulator.addNumLowPhiVertices(numLowPhiVertices);
			this.locationAccumulator.addTheta(totalTheta);
			this.locationAccumulator.addHighPhi(totalHighPhi);
			this.locationAccumulator.addLowPhi(totalLowPhi);
		}
		
		public LocationAccumulator getAccumulator() {
			return this.locationAccumulator;
		}
	}
	
	private final float minScale = 3;
	private final float maxScale = 5;
	
	private final BoxModel box;
	
	private SphereChartViewRegionLabel[] subRegionLabels;
	private final float viewThreshold;
	private final Ll3dCanvas canvas;
	private Ll3dTextureHandle textureHandleIfAny;
	private final Ll3dBuffer textureCoordinateBuffer;
	private final String textIfAny;
	private final String populationString;
	private final long population;
	private final int textWidthLine1, textWidthLine2;
	private final int textHeight;
	private double area;
	private boolean initialized = false;
	private long previousUpdateTime;
	private float previousAlpha = 0;
	private float locationPhi = Float.NEGATIVE_INFINITY;
	private float locationTheta = Float.NEGATIVE_INFINITY;
	private final int width;
	private final int height;
	private final int textureWidth, textureHeight;
	
	private static final int PADDING__VERTICAL = 20;
	private static final int PADDING__HORIZONTAL = 80;
	private static final float HEIGHT = .1f;
	private static final float THICKNESS = .005f;
	private static final float ALTITUDE = .1f;
	private static final float FADE_RATE = 4.0f;
	
	/**
	 * Rejects any null argument. The visitor runs before text measuring and placement because it
	 * sets area, children and, for composites, the location. Averaged placement happens only when
	 * the location is still at its infinite sentinel.
	 */
	private SphereChartViewRegionLabel(Ll3dCanvas canvas, 
	                                   GlobeChartRegion region, 
	                                   LocationAccumulator locationAccumulator,
	                                   BoxModel box) {
		if(canvas == null || region == null || locationAccumulator == null || box == null) {
			throw new IllegalArgumentException();
		}
		this.box = box;
		
		final Ll3dByteBufferFactory factory = canvas.getByteBufferFactory();
		this.textIfAny = region.getName();
		this.viewThreshold = region.getMaxScaleAtWhichToShow();
		this.canvas = canvas;
		this.textureCoordinateBuffer = new Ll3dBuffer(factory);
		
		// The region value is truncated to a long and shown as the second text line.
		this.population = (long) region.getValue();
		RegionVisitor visitor = new RegionVisitor();
		region.accept(visitor);
		
		this.populationString = UaNumberUtils.getHRStringWithShortScalePostfixes(this.population, 3, false);
		int numLines = 0;
		if(this.textIfAny != null) {
			this.textWidthLine1 = this.box.getFontTextWidth(this.textIfAny);
			++numLines;
		} else {
			this.textWidthLine1 = 0;
		}
		// Only a positive value is measured and counted as a line.
		if(this.population > 0) {
			this.textWidthLine2 = this.box.getFontTextWidth(this.populationString);
			++numLines;
		} else {
			this.textWidthLine2 = 0;
		}
		// Zero lines gives a text height of zero.
		this.textHeight = this.box.getFontHeight() * numLines;
		
		if(Float.isInfinite(this.locationPhi)) {
			final LocationAccumulator accumulator = visitor.getAccumulator();
			// This label's sums are also merged into the accumulator handed in by the parent.
			locationAccumulator.accumulate(accumulator);
			int numVertices = accumulator.getNumVertices();
			// A region with no vertices makes this 0/0, which is NaN in float arithmetic.
			float locationTheta = accumulator.getTotalTheta() / numVertices;
			float locationPhi = 0;
			
			final int numHighPhiVertices = accumulator.getNumHighPhiVertices();
			final int numLowPhiVertices = accumulator.getNumLowPhiVertices();
			
			if(numHighPhiVertices == 0) {
				locationPhi = accumulator.getTotalLowPhi() / accumulator.getNumLowPhiVertices();
			} else if(numLowPhiVertices == 0) {
				locationPhi = accumulator.getTotalHighPhi() / accumulator.getNumHighPhiVertices();
			} else {
				boolean spansMeridian = false;
				final float avgLowPhi = accumulator.getTotalLowPhi() / accumulator.getNumLowPhiVertices(); 
				final float avgHighPhi = accumulator.getTotalHighPhi() / accumulator.getNumHighPhiVertices(); 
				// The outline is treated as crossing the seam when high vertices average above
				// 3*PI/2 and low ones below PI/2.
				if(avgHighPhi > (3.0 * (Math.PI/2.0)) && avgLowPhi < (Math.PI/2.0)) {
					spansMeridian = true;
				}
				
				// Example: phis 0.1 and 6.1 give a shifted low total of 6.383, so (6.383 + 6.1) /
				// 2 = 6.24 sits at the seam instead of 3.1 on the far side.
				final float normalizedLowPhiTotal = (float) (spansMeridian ? (avgLowPhi + (2.0 * Math.PI)) * accumulator.getNumLowPhiVertices() 
																				: accumulator.getTotalLowPhi());
				locationPhi = (normalizedLowPhiTotal + accumulator.getTotalHighPhi()) / accumulator.getNumVertices();
			}
			this.locationPhi = locationPhi;
			this.locationTheta = locationTheta;
			
		}
		// Pixel size is the wider text line plus 80 px each side, and the text height plus 20 px
		// top and bottom.
		this.width = ((this.textWidthLine1 > this.textWidthLine2 ? this.textWidthLine1 : this.textWidthLine2) + 
										(2 * PADDING__HORIZONTAL));
		this.height = this.textHeight + (2 * PADDING__VERTICAL);
		this.textureWidth = (int) UaNumberUtils.nextPowerOf2(this.width);
		this.textureHeight = (int) UaNumberUtils.nextPowerOf2(this.height);
		
		// maxU and maxV are the fractions of the texture the label actually fills, so the face
		// samples only the drawn area.
		float maxU = (float) (this.width / ((double)this.textureWidth));
		float maxV = (float) (this.height / ((double)this.textureHeight));
		
		// V runs from maxV at the bottom vertices to 0 at the top, so image rows drawn from the
		// top appear upright. Back vertices get zeros because the box is drawn untextured.
		this.textureCoordinateBuffer.setData(new float[] {0, maxV, //  0:  label quad 0
									maxU, maxV, //  1:                
									0, 0, //  2:                
									maxU, 0, //  3:                
									0, 0, //  4:  label quad 1 
									0, 0, //  5:                
									0, 0, //  6:                
									0, 0, //  7:                
		});
	}
	
	/**
	 * Root constructor: a fresh accumulator and a new BoxModel that every descendant label shares.
	 */
	public SphereChartViewRegionLabel(Ll3dCanvas canvas, GlobeChartRegion region) {
		this(canvas, region, new LocationAccumulator(), new BoxModel(canvas));
	}

	
	/**
	 * Uploads texture coordinates and, when the texture has height, paints background and centred
	 * text into a drawable and buffers it as a texture. The intermediate texture is disposed once
	 * buffered, and the label is marked initialized even if no texture is made.
	 */
	public void initialize(Ll3dContext context) throws Ll3dContext.Ll3dException {
		this.textureCoordinateBuffer.pushToServer(context);
		if(this.textureHeight > 0) {
			final Ll3dTextureFactoryDrawable textureFactory = this.canvas.createTextureFactoryDrawable(this.textureWidth, this.textureHeight);
			
			final UaGraphicsContext drawable = textureFactory.getDrawable();
			final int versHalfWidth = this.width / 2;
			final int versHalfHeight = this.height / 2;
			
			// draw the background
			int labelColor = 0;
			// Packs LABEL_COLOR as opaque ARGB, truncating each channel, so the texture background
			// matches the box sides; for example .25 becomes 63.
			labelColor = 0xff000000 | ((int)(BoxModel.LABEL_COLOR[0] * 255) << 16);  // red byte
			labelColor = labelColor | ((int)(BoxModel.LABEL_COLOR[1] * 255) << 8); // green byte
			labelColor = labelColor | ((int)(BoxModel.LABEL_COLOR[2] * 255)); 			// blue byte
			drawable.setColor(labelColor);
			drawable.fillRect(0, 0, this.width, this.height);
			
			// draw the text
			drawable.setColor(0xffffffff);
			drawable.setFont(this.box.font);
			
			// Centres the text block vertically; the value line sits one font height below the
			// name.
			int topOfFont = versHalfHeight - (this.textHeight / 2);
			
			if(this.textIfAny != null) {
				final int v1XyOfFont = versHalfWidth - (this.textWidthLine1 / 2);
				drawable.drawText(this.textIfAny, v1XyOfFont, topOfFont, drawable.getLowLevelUiPlatform().getTextAnchorTopLeft());
			}
			
			if(this.population != 0) {
				final int v2XyOfFont = versHalfWidth - (this.textWidthLine2 / 2);
				drawable.drawText(this.populationString, v2XyOfFont, topOfFont + this.box.getFontHeight(), drawable.getLowLevelUiPlatform().getTextAnchorTopLeft());
			}
			
			// Creates the handle that draw later binds.
			this.textureHandleIfAny = context.createTextureHandles(1)[0];
			final Ll3dTexture texture = textureFactory.createTexture();
			context.bufferTexture(this.textureHandleIfAny, texture);
			texture.dispose();
		}
		this.initialized = true;
	}
	
	public boolean draw(Ll3dContext context, float currentScale, long time) throws Ll3dContext.Ll3dException {
		return draw(context, currentScale, time, false);
	}
	
	/**
	 * Unnamed regions return false at once, which also means their children are never drawn.
	 */
	private boolean draw(Ll3dContext context, float currentScale, long time, boolean parentVisible) throws Ll3dContext.Ll3dException {
		if(this.textIfAny == null) { return false; }
		if(!this.initialized) {
			initialize(context);
		}
		boolean changed = false;

		
		// Clamps the scale to between 3 and 5, so the label stops growing or shrinking outside
		// that range.
		final float effectiveScale = (currentScale > this.maxScale) ? this.maxScale : ((currentScale < this.minScale) ? this.minScale : currentScale);
		
		// Example: with viewThreshold 10, a scale of 4 shows the label unless an ancestor should
		// already be visible. Both bounds are exclusive.
		final boolean shouldBeVisible = !parentVisible && (currentScale > this.minScale) && (currentScale < this.viewThreshold);
		
		// Alpha moves 4 units per second, so a full fade takes 250 ms; for example, 100 ms at
		// alpha 0 gives 0.4. On the first call previousUpdateTime is 0, so the step spans the
		// whole time value and is clamped.
		float alpha = this.previousAlpha;
		if(shouldBeVisible && alpha < 1) {
			alpha += FADE_RATE * (time - this.previousUpdateTime) / 1000.0f;
			if(alpha > 1) {
				alpha = 1;
			}
		} else if(!shouldBeVisible && alpha > 0) {
			alpha -= FADE_RATE * (time - this.previousUpdateTime) / 1000.0f;
			if(alpha < 0 ) {
				alpha = 0;
			}
		}
		 
		if(this.subRegionLabels.length > 0) {
			for(int i = 0; i < this.subRegionLabels.length; ++i) {
				// Children are told an ancestor is visible based on shouldBeVisible rather than
				// alpha, so a child fades out while its parent fades in.
				changed |= this.subRegionLabels[i].draw(context, currentScale, time, shouldBeVisible || parentVisible);
			}
		}
		if(alpha > 0) {
			context.pushMatrix();
			try {
				
				// Rotates to the region's longitude, offset by 90 degrees, and latitude, then
				// moves out along z to 1 + ALTITUDE from the origin.
				context.applyRotation((float) ((this.locationPhi * 180.0f / Math.PI) + 90), 0, 1, 0);
				context.applyRotation((float) (-this.locationTheta * 180.0f / Math.PI), 1, 0, 0);
				context.applyTranslation(0, 0, 1 + ALTITUDE);
				
				// The x scale is widened by the pixel aspect ratio so the text is not stretched.
				float scaleAdjustment = (float) this.width / this.height;
				context.applyScale((ALTITUDE * scaleAdjustment) / effectiveScale, ALTITUDE / effectiveScale, THICKNESS);
				// The fourth root of area makes larger regions get larger labels; for example, an
				// area of 16 gives a factor of 2.
				float regionElevation = (float) Math.sqrt(Math.sqrt(this.area)); 
				context.applyScale(regionElevation, regionElevation, regionElevation);
				// White combined with GL_MODULATE passes the texture colours through, scaled by
				// alpha.
				context.setColor(1.0f, 1.0f, 1.0f, alpha);
				context.enableFeature(3553); // GL_TEXTURE_2D
				context.enableFeature(3042); // GL_BLEND
				context.setBlendFunction(770, 771); // GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA
				context.enableArray(32888); // GL_TEXTURE_COORD_ARRAY
				context.bindTexture(this.textureHandleIfAny);
				context.bindTextureCoordinates(this.textureCoordinateBuffer.getHandle(), 2, 5126 /* GL_FLOAT */, 0, 0);
				context.setTextureEnvironmentMode(8448); // GL_MODULATE
				this.box.draw(context, alpha);
			} finally {
				// Popping in finally keeps the matrix stack balanced if drawing throws.
				context.popMatrix();
			}
		}
		
		// Returns true while this alpha moved this frame or any child changed, so the caller keeps
		// redrawing until every fade settles at 0 or 1.
		final boolean stillChanging = this.previousAlpha != alpha;
		this.previousAlpha = alpha;
		this.previousUpdateTime = time;
		return stillChanging || changed;
	}
}
