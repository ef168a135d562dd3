package com.raltelin.up.ua.android.platform;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.text.TextPaint;
import android.util.FloatMath;
import android.util.Log;

import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.common.platform.Device;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.widget.theme.ImageGraphicsContext;
import com.raltelin.util.j2me.collections.J2meIntArrayList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Android implementation of the low-level UI platform. It provides fonts backed by cached
 * TextPaints, images loaded from drawable resources or bytes and cached by name, and drawables
 * that render onto a Canvas.
 */
public final class AndroidUaLlUiPlatform implements UaLlUiPlatform {
    /*================================== Static Properties ===================================*/
    
    public final static String LLUI_TAG="LLUI";
	private final static String ANDROID_DEFAULT_FONT_FAMILY="DroidSans";
    private final static Paint.Align[] ALIGN_VALUES=Paint.Align.values();
    
	/**
	 * These constants read ALIGN_VALUES, so they must stay below it. Static fields are initialized
	 * in textual order, and above it the array would still be null. Each value is the enum
	 * constant's index in Paint.Align.values().
	 */
	private final static int TEXT_ANCHOR__TOP_LEFT=findTextAlignment(Paint.Align.LEFT);
	private final static int TEXT_ANCHOR__TOP_RIGHT=findTextAlignment(Paint.Align.RIGHT);
	
	/**
	 * Built once when the class loads. If the application is not available at that moment, the
	 * table stays empty.
	 */
	private final static Hashtable<String,Integer> idHashtable=buildIdHashtable();
    
    /*================================== Member Properties ===================================*/
	
    private final AbstractMainApplication mainApplication;
    private final Resources resources;

   /*================================== Constructors ===================================*/
    
    public AndroidUaLlUiPlatform(AbstractMainApplication mainApplication) {
        // A null application is rejected at once, since resources and fonts come from it.
        if (mainApplication == null) {
            throw new IllegalArgumentException();
        }
        this.mainApplication=mainApplication;
        resources=mainApplication.getResources();
    }
    
    
    /*================================== UaLlUiPlatform Implementation ===================================*/
    
    public FontFamily getDefaultFontFamily() {
        return new AndroidFontFamily(mainApplication);
    }
    
    public String getDefaultFontFamilyName() {
        return ANDROID_DEFAULT_FONT_FAMILY;
    }
    
	public FontFamily getFontFamilyForName(String fontFamilyName) throws Exception {
		return new AndroidFontFamily(mainApplication, fontFamilyName);
	}
	
    public int getTextAnchorTopLeft() {
        return TEXT_ANCHOR__TOP_LEFT;
    }

    public int getTextAnchorTopRight() {
        return TEXT_ANCHOR__TOP_RIGHT;
    }
	
	public Image loadImage(String name) {
		String imageName=name;
		// Only the last path segment is used, and '-' becomes '_' because the lookup key is a Java
		// field name, which cannot contain '-'. For example, "images/btn-ok.png" becomes
		// "btn_ok.png". The extension is stripped later, in loadImageIfAny.
		int slashIndex=imageName.lastIndexOf('/');
		if (slashIndex!=-1)
			imageName=imageName.substring(slashIndex+1);
		imageName=imageName.replace('-', '_');
	    
	    Image imageToReturnIfAny=new AndroidImage(imageName, resources);
	    BitmapDrawable imageBitmapDrawableIfAny=((AndroidImage)imageToReturnIfAny).getImageBitmapDrawableIfAny();
	    // A name with no matching resource yields an AndroidImage without a drawable, so callers
	    // get null instead.
	    if (imageBitmapDrawableIfAny==null) imageToReturnIfAny=null;
	    return imageToReturnIfAny;
	}
	
	/**
	 * The image is cached under urlString. If that key is already cached, imageBytes are not
	 * decoded.
	 */
	public Image loadImage(String urlString, byte[] imageBytes) {
	    Image imageToReturnIfAny=new AndroidImage(urlString, resources, imageBytes);
	    BitmapDrawable imageBitmapDrawableIfAny=((AndroidImage)imageToReturnIfAny).getImageBitmapDrawableIfAny();
	    if (imageBitmapDrawableIfAny==null) imageToReturnIfAny=null;
	    return imageToReturnIfAny;
	}

    /**
     * Any failure, including a malformed URL, is logged and reported as null.
     */
    public Image loadImageFromUrl(String urlString) {
        Image imageToReturnIfAny;
        try {
            imageToReturnIfAny=AndroidImage.loadImage(new URL(urlString), resources);
        } catch (Exception ex) {
            Log.w(AndroidUaLlUiPlatform.class.getSimpleName()+".loadImageFromUrl", "Failed to construct new ImageImpl.", ex);
            imageToReturnIfAny=null;
        }
        return imageToReturnIfAny;
    }
	
	public ImageGraphicsContext getImageGraphicsContext(int width, int height) {
	    return new AndroidImageGraphicsContext(width, height, mainApplication);
	}
	
	/*================================== Inner Classes ===================================*/
	
	private final static class AndroidImage implements Image {
	    /*================================== Static Methods ======================================*/
	    
	    private static BitmapDrawable getImageBitmapDrawableIfAny(String imageName, Resources resources) {
	        // Only successful loads are cached, so a missing resource is looked up again on every
	        // call. The LRU cache may evict entries at any time, after which the image is
	        // reloaded.
	        BitmapDrawable valueToReturnIfAny=imageBitmapDrawableCacheMap.get(imageName);
	        if (valueToReturnIfAny==null) {
	            valueToReturnIfAny=loadImageIfAny(imageName, resources);
	            if (valueToReturnIfAny!=null) {
	                imageBitmapDrawableCacheMap.put(imageName, valueToReturnIfAny);
	            }
	        }
	        return valueToReturnIfAny;
	    }
	    
        /**
         * The cache is keyed by URL string only. When an entry already exists, urlContent is not
         * decoded at all, so different bytes under the same URL return the cached image.
         */
        private static BitmapDrawable getImageBitmapDrawableIfAny(String urlString, byte[] urlContent, Resources resources) {
            BitmapDrawable valueToReturnIfAny=imageBitmapDrawableCacheMap.get(urlString);
            if (valueToReturnIfAny==null) {
                valueToReturnIfAny=readUrlBitmapDrawableFromByteArray(urlContent, resources);
                if (valueToReturnIfAny!=null) {
                    imageBitmapDrawableCacheMap.put(urlString, valueToReturnIfAny);
                }
            }
            return valueToReturnIfAny;
        }
	    
	    /**
	     * Decodes the URL content, re-encodes it as PNG, and builds the image from those bytes,
	     * which puts it in the cache under url.toString(). Returns null when the content is not a
	     * stream, an IOException occurs, or nothing could be decoded.
	     */
	    private static Image loadImage(URL url, Resources resources) {
	        if (url==null) {
	            throw new IllegalArgumentException();
	        }
	        Image imageToReturnIfAny=null;
	        InputStream urlIs=null;
	        BitmapDrawable imageBitmapDrawable;
	        Bitmap bmp=null;
	        try {
	            Object objUrlContent = url.getContent();
	            // Any non-stream content, including null, is turned into an IOException, so it is
	            // logged and null is returned.
	            if (objUrlContent==null || !(objUrlContent instanceof InputStream)) {
	                throw new IOException("url content not an instance of InputStream");
	            }
	            urlIs=(InputStream)objUrlContent;
	            imageBitmapDrawable=new BitmapDrawable(resources, urlIs);
	            bmp=imageBitmapDrawable.getBitmap();
	            if (bmp!=null) {
	                // Target density equals bitmap density, so the intrinsic size is the pixel
	                // size.
	                imageBitmapDrawable.setTargetDensity(bmp.getDensity());
    	            ByteArrayOutputStream bmpByteOs=null;
    	            try {
    	                bmpByteOs=new ByteArrayOutputStream();
    	                // The quality argument is ignored for PNG, which is lossless.
    	                bmp.compress(Bitmap.CompressFormat.PNG, 100, bmpByteOs);
    	                bmpByteOs.flush();
    	                imageToReturnIfAny=new AndroidImage(url.toString(), resources, bmpByteOs.toByteArray());
                    } catch (IOException ex1) {
                        Log.w(LLUI_TAG, "Failed to write url:"+url.toString(), ex1);
                    } finally {
                        if (bmpByteOs!=null) {
                            try {
                                bmpByteOs.close();
                            } catch (IOException ex2) {
                                Log.w(LLUI_TAG, "Failed to close output file.", ex2);
                            }
                        }
                    }
	            }
	        } catch (IOException ex) {
                Log.w(LLUI_TAG, "Failed to read url:"+url.toString(), ex);
            } finally {
                // bmp belongs only to the temporary decode. The returned image holds a drawable
                // decoded separately from the PNG bytes, so recycling bmp here leaves that image
                // intact.
                if (bmp!=null) {
                    bmp.recycle();
                    System.gc();
                }
                if (urlIs!=null) {
	                try {
                        urlIs.close();
                    } catch (IOException ex) {
                        Log.w(LLUI_TAG, "Failed to close input file.", ex);
                    }
	            }
	        }
	        
	        return imageToReturnIfAny;
	    }
	    
	    private static BitmapDrawable loadImageIfAny(String imageFile, Resources resources) {
	        // Everything from the last '.' on is dropped, so "btn_ok.png" looks up "btn_ok". The
	        // name needs a '.'; without one, null is returned.
	        int lastPeriodIndex=imageFile.lastIndexOf('.');
	        if (lastPeriodIndex==-1) return null;
	        String drawableFieldName=imageFile.substring(0, lastPeriodIndex);
	        Integer id=idHashtable.get(drawableFieldName);
	        
            BitmapDrawable drawableToReturnIfAny;
            if (id==null) {
                drawableToReturnIfAny=null;
            } else {
                InputStream rawIs=resources.openRawResource(id);
                try {
                    drawableToReturnIfAny=new BitmapDrawable(resources, rawIs);
                } finally {
                    try {
                        rawIs.close();
                    } catch (IOException ex) {
                        Log.w(LLUI_TAG, "Failed to close input file.", ex);
                    }
                }
                Bitmap bmp=drawableToReturnIfAny.getBitmap();
                // Setting the target density to the bitmap's own density makes the intrinsic size
                // equal the bitmap's pixel size, so no density scaling happens when drawing.
                drawableToReturnIfAny.setTargetDensity(bmp.getDensity());
            }
            
            return drawableToReturnIfAny;
	    }
	    
	    private static BitmapDrawable readUrlBitmapDrawableFromByteArray(byte[] urlBytes, Resources resources) {
            InputStream urlIs=new ByteArrayInputStream(urlBytes);
            BitmapDrawable bitmapDrawable=new BitmapDrawable(resources, urlIs);
            Bitmap bitmap=bitmapDrawable.getBitmap();
            if (bitmap==null) {
                bitmapDrawable=null;
            } else {
                // Same density rule as for resource images: the intrinsic size equals the bitmap's
                // pixel size.
                bitmapDrawable.setTargetDensity(bitmap.getDensity());
            }
            return bitmapDrawable;
	    }
	    
	    /*================================== Member Properties ===================================*/
	    
	    private final String name;
	    private final BitmapDrawable bitmapDrawable;
	    private final int width;
	    private final int height;
	    
	    /*================================== Constructors ========================================*/
	    
	    private AndroidImage(String imageFile, Resources resources, byte[] imageBytes) {
            this(imageFile, getImageBitmapDrawableIfAny(imageFile, imageBytes, resources));
	    }
	    
	    private AndroidImage(String name, Resources resources) {
            this(name, getImageBitmapDrawableIfAny(name, resources));
	    }
	    
        /**
         * Width and height are fixed from the drawable's intrinsic size at construction; without a
         * drawable the image reports 0 x 0.
         */
        private AndroidImage(String name, BitmapDrawable bitmapDrawableIfAny) {
            this.name=name;
            this.bitmapDrawable=bitmapDrawableIfAny;
            if (bitmapDrawableIfAny!=null) {
                width=bitmapDrawable.getIntrinsicWidth();
                height=bitmapDrawable.getIntrinsicHeight();
            } else {
                width=0;
                height=0;
            }
        }      
	    
        /*================================== Image Implementation ================================*/
        
        public int getWidth() {
            return width;
        }
        
        public int getHeight() {
            return height;
        }
        
        /*================================== Other Methods =======================================*/
        
        public String toString() {
        	return name+"["+width+"x"+height+"]";
        }
        
	    private BitmapDrawable getImageBitmapDrawableIfAny() {
	        return bitmapDrawable;
	    }
	    
        /*================================== Static Properties ===================================*/
	    
		private static int IMAGE_CACHE_SIZE=8388608;
	    private static LruCache<String,BitmapDrawable> imageBitmapDrawableCacheMap=new LruCache<String,BitmapDrawable>(AndroidImage.IMAGE_CACHE_SIZE) {
	        protected int sizeOf(String key, BitmapDrawable value) {
                // getByteCount exists from API 12 (HONEYCOMB_MR1) on. Below that, rowBytes *
                // height gives the same count, for example 400 * 100 = 40000 for the bitmap above.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ?
	                    value.getBitmap().getByteCount() :
	                    value.getBitmap().getRowBytes()*value.getBitmap().getHeight();
	        }
	    };
	}
	
	private final static class AndroidFont implements Font {
        /*================================== Static Methods ======================================*/
	    
	    private static TextPaint createTextPaint(String familyName, int style, int size, ShadowParameters shadowParamsIfAny) {
	        /*
	         * Checks the cache for a given font, returning it if it exists,
	         * creating a new instance otherwise.
	         */
	        Typeface typeface;
	        // Rotation is not part of the key because drawText applies it by rotating the canvas.
	        // Fonts that differ only in angle therefore share one TextPaint.
	        TextPaintKey paintKey=new TextPaintKey(familyName, style, size, shadowParamsIfAny);
	        // Soft references let the paints be reclaimed under memory pressure. A cleared
	        // reference is simply recreated and its entry replaced; keys are never removed from
	        // the map.
	        SoftReference<TextPaint> paintRef=paintCache.get(paintKey);
	        TextPaint textPaintIfAny;
	        if (paintRef!=null && (textPaintIfAny=paintRef.get())!=null) {
	            return textPaintIfAny;
	        }
	        if (familyName==null) {
	            typeface=Typeface.defaultFromStyle(style);
	        } else {
	            typeface=Typeface.create(familyName, style);
	        }
	        
	        textPaintIfAny=new TextPaint();
	        textPaintIfAny.setStyle(Paint.Style.FILL);
	        textPaintIfAny.setAntiAlias(true);
	        textPaintIfAny.setTypeface(typeface);
	        textPaintIfAny.setTextSize(size);
	        if (shadowParamsIfAny!=null) {
	            textPaintIfAny.setShadowLayer(shadowParamsIfAny.getRadius(),
	                shadowParamsIfAny.getXOffset(), shadowParamsIfAny.getYOffset(), 
	                shadowParamsIfAny.getColor());
	        }
	        
	        paintCache.put(paintKey, new SoftReference<TextPaint>(textPaintIfAny));
	        return textPaintIfAny;
	    }
	    
	    /*================================== Member Properties ===================================*/
	    
		private final AbstractMainApplication mainApplication;
		private final String familyName;
		private final int style;
		private final int rotationAngle;
		private final int size;
		
		private final Paint textPaint;
        private final ShadowParameters shadowParamsIfAny;
		
		/*================================== Constructors ========================================*/
		
	    private AndroidFont(AbstractMainApplication mainApplication, String familyName, int style, int sizePixels, int rotationAngleDegrees) {
	        this(mainApplication, familyName, style, sizePixels, rotationAngleDegrees, null);
	    }
		
		/**
		 * familyName must be non-null; TextPaintKey rejects null as well.
		 */
		private AndroidFont(AbstractMainApplication mainApplication, String familyName, int style, int sizePixels, int rotationAngleDegrees, ShadowParameters shadowParamsIfAny) {
		    if (mainApplication==null || familyName==null) {
		        throw new IllegalArgumentException();
		    }
		    
			this.mainApplication=mainApplication;
			this.familyName=familyName;
			this.style=style;
			this.rotationAngle=rotationAngleDegrees;
			this.size=sizePixels;
			
			this.textPaint=createTextPaint(familyName, style, sizePixels, shadowParamsIfAny);
			this.shadowParamsIfAny=shadowParamsIfAny;
		}
		
        /*================================== Font Implementation =================================*/
		
        public int getHeight() {
            // getFontMetricsInt(null) returns the recommended line spacing in whole pixels. That
            // value serves as the font height, for example as the clip height in drawAndClipText.
            return textPaint.getFontMetricsInt(null);
        }
        
        public int getTextWidth(String text) {
            // measureText returns a float and the cast truncates, so 12.9 px reports as 12.
            return (int)textPaint.measureText(text);
        }

        /**
         * end is exclusive.
         */
        public int getTextWidth(String text, int start, int end) {
            return (int)textPaint.measureText(text, start, end);
        }
        
        public ShadowParameters getShadowParamsIfAny() {
            return shadowParamsIfAny;
        }
        
		/**
		 * height is used as the new pixel size. The derived font is created without shadow
		 * parameters, whatever this font has.
		 */
		public Font deriveByHeight(int height) {
			return new AndroidFont(mainApplication, this.familyName, this.style, height, this.rotationAngle);
		}
		
		/*================================== Accessor Methods ====================================*/
		
		public String getFamilyName() {
			return familyName;
		}
		
		public int getStyle() {
			return style;
		}
		
		public int getRotationAngle() {
		    return rotationAngle;
		}
		
		public int getSize() {
			return size;
		}
		
		/*================================== Object Implementation ===============================*/
		
		@Override
		public boolean equals(Object obj) {
			boolean isEqual=false;
			if (obj instanceof AndroidFont) {
				AndroidFont other=(AndroidFont)obj;
				isEqual=this.style==other.style
				    && this.size==other.size
				    && this.rotationAngle==other.rotationAngle
					&& this.familyName.equals(other.familyName);
			}
			return isEqual;
		}
		
		@Override
		public int hashCode() {
			int hashcode=10009*style
			    + 31*size
			    + 7*rotationAngle
				+ familyName.hashCode();
			return hashcode;
		}

		public String toString() {
			StringBuilder fontDesc=new StringBuilder();
			fontDesc.append(getFamilyName());
			fontDesc.append(", style=").append(getStyle());
			fontDesc.append(", size=").append(getSize());
			fontDesc.append(", shadow=[").append(shadowParamsIfAny).append("]");
			return fontDesc.toString();
		}
		
		/*================================== Other Methods =======================================*/
        
		private Paint getTextPaint() {
			return this.textPaint;
		}
		
		/*================================== Static Properties ===================================*/
		
		private final static Map<TextPaintKey,SoftReference<TextPaint>> paintCache=new HashMap<TextPaintKey,SoftReference<TextPaint>>(32);
		
	     /*================================== Nested Classes ======================================*/
        
        private final static class TextPaintKey {
            private final String fontFamilyName;
            private final int style;
            private final int size;
            private final ShadowParameters shadowParamsIfAny;
            
            public TextPaintKey(String fontFamilyName, int style, int size, ShadowParameters shadowParamsIfAny) {
                if (fontFamilyName==null) {
                    throw new IllegalArgumentException("Null fontFamilyName.");
                }
                this.fontFamilyName=fontFamilyName;
                this.style=style;
                this.size=size;
                this.shadowParamsIfAny=shadowParamsIfAny;
            }

            public int hashCode() {
                int hash=31+this.fontFamilyName.hashCode();
                hash=(31*hash)+this.size;
                hash=(31*hash)+this.style;
                if (this.shadowParamsIfAny!=null) {
                    hash=(31*hash)+this.shadowParamsIfAny.hashCode();
                }
                return hash;
            }

            public boolean equals(Object obj) {
                boolean isEqual=false;
                if (obj instanceof TextPaintKey) {
                    TextPaintKey other=(TextPaintKey)obj;
                    isEqual=(this==obj || (
                        this.size==other.size &&
                        this.style==other.style &&
                        ObjectUtil.refEquals(this.fontFamilyName, other.fontFamilyName) &&
                        ObjectUtil.refEquals(this.shadowParamsIfAny, other.shadowParamsIfAny)
                    ));
                }
                return isEqual;
            }
        }
	}
	
	private final static class AndroidFontFamily implements FontFamily {
		private final AbstractMainApplication mainApplication;
		private final String familyName;
		private final double pointsToPixelsFactor;
		
		public AndroidFontFamily(AbstractMainApplication mainApplication, String familyName) {
		    if (mainApplication==null || familyName==null) {
		        throw new IllegalArgumentException();
		    }
		    
			this.mainApplication=mainApplication;
			this.familyName=familyName;
			
			Device device=Platform.getInstance().getDevice();
			// Points are 1/72 inch, so pixels per point equal dpi / 72. At 240 dpi the factor is
			// 3.333; at 160 dpi it is 2.222.
			pointsToPixelsFactor=((double)device.getDensityDpi())/72.0d;
		}
		
		public AndroidFontFamily(AbstractMainApplication mainApplication) {
			this(mainApplication, ANDROID_DEFAULT_FONT_FAMILY);
		}
		
		public Font getBoldFont(int sizeInPixels, int rotationAngle) {
			return new AndroidFont(mainApplication, familyName, Typeface.BOLD, sizeInPixels, rotationAngle);
		}
		
		public Font getBoldFont(int sizeInPixels, int rotationAngle, ShadowParameters shadowParamsIfAny) {
			return new AndroidFont(mainApplication, familyName, Typeface.BOLD, sizeInPixels, rotationAngle, shadowParamsIfAny);
		}
		
		public Font getPlainFont(int sizeInPixels, int rotationAngle) {
			return new AndroidFont(mainApplication, familyName, Typeface.NORMAL, sizeInPixels, rotationAngle);
		}
		
		public Font getPlainFont(int sizeInPixels, int rotationAngle, ShadowParameters shadowParamsIfAny) {
			return new AndroidFont(mainApplication, familyName, Typeface.NORMAL, sizeInPixels, rotationAngle, shadowParamsIfAny);
		}
		
		public Font getFont(int sizeInPoints, int style) {
			int style2;
			// Only NORMAL stays plain; every other style value, italic included, becomes BOLD.
			if (style==Typeface.NORMAL) {
				style2=Typeface.NORMAL;
			} else {
				style2=Typeface.BOLD;
			}
			
			// The cast truncates. 12 pt at 240 dpi gives exactly 40 px, while 10 pt at 160 dpi
			// gives 22.2 and becomes 22.
			int size=(int)(sizeInPoints*pointsToPixelsFactor);
			return new AndroidFont(mainApplication, familyName, style2, size, 0);
		}
		
		public Font getFont(int sizeInPoints, int style, ShadowParameters shadowParamsIfAny) {
			int style2;
			if (style==Typeface.NORMAL) {
				style2=Typeface.NORMAL;
			} else {
				style2=Typeface.BOLD;
			}
			
			int size=(int)(sizeInPoints*pointsToPixelsFactor);
			return new AndroidFont(mainApplication, familyName, style2, size, 0, shadowParamsIfAny);
		}
	}
	
    /**
     * Renders into an off-screen ARGB bitmap that can be exported as PNG bytes.
     */
    public final class AndroidImageGraphicsContext implements ImageGraphicsContext {
        /*================================== Member Properties ===================================*/
        
        private final AndroidDrawable drawable;
        private final Bitmap bitmap;
        
        /*================================== Constructors ========================================*/
        
        public AndroidImageGraphicsContext(int width, int height, AbstractMainApplication mainApplication) {
            // Dimensions must be positive here, even though AndroidDrawable itself would accept 0
            // and fall back to the screen size.
            if (width<=0 || height<=0 || mainApplication==null) {
                throw new IllegalArgumentException();
            }
            drawable=new AndroidDrawable.Default(width, height, mainApplication);
            // With alpha enabled, setColor keeps the caller's alpha byte. The bitmap starts fully
            // transparent (eraseColor(0)), so the PNG output keeps transparency.
            drawable.setUsesAlpha(true);
            bitmap=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0);
            Canvas drawingCanvas=new Canvas(bitmap);
            drawable.setDrawingCanvas(drawingCanvas);
        }
        
        /*================================== ImageGraphicsContext Implementation =================*/
        
        public byte[] getBytes() {
            ByteArrayOutputStream bmpByteOs=new ByteArrayOutputStream();
            // Quality is ignored for PNG, and the whole bitmap is encoded again on each call.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bmpByteOs);
            byte[] imageBytes=bmpByteOs.toByteArray();
            return imageBytes;
        }
        
        public UaGraphicsContext getDrawable() {
            return drawable;
        }
    }
	
	/**
	 * Base class for drawing onto an Android Canvas. The canvas is supplied after construction, so
	 * setDrawingCanvas (or beginRecording) must come before any drawing call.
	 */
	public static abstract class AndroidDrawable implements UaGraphicsContext {
        /*================================= Static Properties ====================================*/
		
        private final static float DEGREES_TO_RADIANS=0.017453292f;
		
		/**
		 * Shared counter that only feeds drawableImplId, which is used in toString.
		 */
		private static int id=0;

        private final static int MAX_DRAWN_CHARACTERS=4000;
		
		/*================================= Member Properties ====================================*/

		private final Paint linePaint=createPaint(Paint.Style.STROKE);
		private final Paint fillPaint=createPaint(Paint.Style.FILL);
		private final Paint tilePaint=createPaint(Paint.Style.FILL);

		private final Rect tempRect=new Rect();
		private final RectF tempRectF=new RectF();
        private final Path tempPath=new Path();
		private boolean usesAlpha=false;
		
		private J2meIntArrayList xStack=new J2meIntArrayList(10);
		private J2meIntArrayList yStack=new J2meIntArrayList(10);
		private J2meIntArrayList wStack=new J2meIntArrayList(10);
		private J2meIntArrayList hStack=new J2meIntArrayList(10);
        
		private Canvas drawingCanvas;
		private final UaLlUiPlatform lowLevelUiPlatform;
		
		private int width;
		private int height;
		private final int drawableImplId;
		
		private int clipStackDepth=0;
		
		private AndroidFont currentFont;
		
		/*================================= Constructors =========================================*/
		
		public AndroidDrawable(int width, int height, AbstractMainApplication mainApplication) {
		    if (mainApplication==null) {
		        throw new IllegalArgumentException();
		    }
			id++;
			this.drawableImplId=id;
			// Non-positive sizes fall back to the screen size. PictureDrawable relies on this
			// until beginRecording sets the real size.
			this.width=width<=0 ? getScreenWidth() : width;
			this.height=height<=0 ? getScreenHeight() : height;
            lowLevelUiPlatform=new AndroidUaLlUiPlatform(mainApplication);
			// The default font is DroidSans, plain, 10 px, with no rotation.
			currentFont=new AndroidFont(mainApplication, ANDROID_DEFAULT_FONT_FAMILY, Typeface.NORMAL, 10, 0);
		}
		
		/*================================= GraphicsContext Implementation =======================*/
		
        public UaLlUiPlatform.Font getFont() {
            return currentFont;
        }

        public UaLlUiPlatform getLowLevelUiPlatform() {
            return lowLevelUiPlatform;
        }

		/**
         * Draws the outline of the specified arc (of a circle or ellipse) in the color of the 'paint' of the drawing canvas.
         * @param x the x coordinate of the top corner of the enclosing rectangle whose region is used to draw the arc.
         * @param y the y coordinate of the top corner of the enclosing rectangle whose region is used to draw the arc.
         * @param w the width of the enclosing rectangle whose region is used to draw the arc.
         * @param h the height of the enclosing rectangle whose region is used to draw the arc.
         * @param startAngle the starting angle for the arc, in degrees
         * @param arcAngle the arc angle (angle swept, relative to the start angle), in degrees
         */
        public void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
            if (Log.isLoggable(LLUI_TAG, Log.DEBUG)) {
                Log.d(AndroidDrawable.class.getSimpleName()+".drawArc", "["+x+","+y+","+w+","+h+","+startAngle+","+arcAngle+"]");
            }
			tempRectF.set(x, y, x+w, y+h);
			// Canvas measures angles clockwise from 3 o'clock, while startAngle and arcAngle count
			// counter-clockwise, so both are negated. For example, 0 and 90 give the upper-right
			// quarter.
			drawingCanvas.drawArc(tempRectF, startAngle*-1, arcAngle*-1, false, linePaint);
        }
		
		/**
		 * Strokes a line between the two given end points using the
		 * current color.
		 * @param x1 The x value for the line start point.
		 * @param y1 The y value for the line start point.
		 * @param x2 The x value for the line end point.
		 * @param y2 The y value for the line end point.
		 */
        public void drawLine(int x1, int y1, int x2, int y2) {
            if (Log.isLoggable(LLUI_TAG, Log.DEBUG)) {
                Log.d(AndroidDrawable.class.getSimpleName()+".drawLine", "["+x1+","+y1+","+x2+","+y2+"]");
            }
			drawingCanvas.drawLine(x1, y1, x2, y2, linePaint);
		}
        
        /**
         * Draws a path using the 'paint' of the drawing canvas.
         * @param xs The vertex x-values of the path outline.
         * @param ys The vertex y-values of the path outline.
         * @param isClosed True if the path outline is to be closed.
         */
        public void drawPathOutline(int[] xs, int[] ys, boolean isClosed) {
            drawOrFillPathOutline(xs, ys, isClosed, linePaint);
        }
		
		/**
		 * Draws a border around the given rectangle using the current
		 * color.
		 * @param x The x value for the upper left corner of the rect to be outlined.
		 * @param y The y value for the upper left corner of the rect to be outlined.
		 * @param w The width of the rect to be outlined.
		 * @param h The height of the rect to be outlined.
		 */
        public void drawRect(int x, int y, int w, int h) {
            if (Log.isLoggable(LLUI_TAG, Log.DEBUG)) {
                Log.d(AndroidDrawable.class.getSimpleName()+".drawRect", "["+x+","+y+","+w+","+h+"]");
            }
			tempRect.set(x, y, x+w, y+h);
			drawingCanvas.drawRect(tempRect, linePaint);
		}
		
		/**
		 * Draws the outline of the specified round-cornered rectangle in the current color.
		 * @param x the x coordinate of the round-cornered rectangle.
		 * @param y the y coordinate of the round-cornered rectangle.
		 * @param w the width of the round-cornered rectangle.
		 * @param h the height of the round-cornered rectangle.
		 * @param arcWidth the horizontal diameter of the arc at the four corners
		 * @param arcHeight the vertical diameter of the arc at the four corners
		 */
		public void drawRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
            if (Log.isLoggable(LLUI_TAG, Log.DEBUG)) {
                Log.d(AndroidDrawable.class.getSimpleName()+".drawRoundRect",
                    "["+x+","+y+","+w+","+h+","+arcWidth+","+arcHeight+"]");
            }
			tempRectF.set(x, y, x+w, y+h);
			// arcWidth and arcHeight are diameters, but Canvas wants radii, hence the halving: 20
			// becomes 10.
			drawingCanvas.drawRoundRect(tempRectF, arcWidth*0.5f, arcHeight*0.5f, linePaint);
		}
		
		/**
		 * Draws the string with its top left corner at (x, y) using the
		 * current color and font, clipped to the given width.
		 * @param str The string to be drawn.
		 * @param x The x value for the top left corner of the string
		 * @param y The y value for the top left corner of the string.
		 * @param w The width of the clip area
		 */
		public void drawAndClipText(String str, int x, int y, int w) {
			if (Log.isLoggable(LLUI_TAG, Log.DEBUG)) {
                Log.d(AndroidDrawable.class.getSimpleName()+".drawAndClipText", "["+str+","+x+","+y+","+w+"]");
            }
			// The clip height is the font height. pushClip and popClip bracket the draw, so the
			// clip depth returns to its previous value.
			pushClip(x, y, w, getFont().getHeight());
			drawText(str, x, y, TEXT_ANCHOR__TOP_LEFT);
			popClip();
		}
		
		/**
		 * Draws the given font string with the an anchor at (x,y).
		 * The alignment value defines how the text is drawn relative to the
		 * anchor.
		 * @param text The String to be drawn
		 * @param x The x value of the anchor point
		 * @param y The y value of the anchor point
		 * @param alignment An index into the Paint.Align values signalling the
		 * alignment of the text relative to the anchor point.
		 */
		public void drawText(String text, int x, int y, int alignment) {
			drawText(text, 0, text.length(), x, y, alignment);
		}
		
		/**
		 * Draws the characters of the given string from fromIndex up to toIndex
		 * with the top left corner at (x, y).
		 * @param text The string from which the characters are being drawn
		 * @param fromIndex The index of the first character to draw
		 * @param toIndex The index after the last character to draw
		 * @param x The x value of the top left corner of the text to be drawn
		 * @param y The y value of the top left corner of the text to be drawn
		 */
		public void drawText(String text, int fromIndex, int toIndex, int x, int y) {
			drawText(text, fromIndex, toIndex, x, y, TEXT_ANCHOR__TOP_LEFT);
		}

		/**
		 * Fills the specified arc (of a circle or ellipse) in the color of the 'paint' of the drawing canvas.
		 * @param x the x coordinate of the top corner of the enclosing rectangle whose region is used to draw the arc.
		 * @param y the y coordinate of the top corner of the enclosing rectangle whose region is used to draw the arc.
		 * @param w the width of the enclosing rectangle whose region is used to draw the arc.
		 * @param h the height of the enclosing rectangle whose region is used to draw the arc.
		 * @param startAngle the starting angle for the arc, in degrees
		 * @param arcAngle the arc angle (angle swept, relative to the start angle), in degrees
		 */
        public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
            if (Log.isLoggable(LLUI_TAG, Log.DEBUG)) {
                Log.d(AndroidDrawable.class.getSimpleName()+".fillArc",
                    "["+x+","+y+","+w+","+h+","+startAngle+","+arcAngle+"]");
            }
            tempRectF.set(x, y, x+w, y+h);
            // Same angle negation as in drawArc; useCenter is true, so the fill is a pie slice.
            drawingCanvas.drawArc(tempRectF, startAngle*-1, arcAngle*-1, true, fillPaint);
        }
        
        /**
         * Fills a Path using the 'paint' of the drawing canvas.
         * @param xs The vertex x-values of the path outline.
         * @param ys The vertex y-values of the path outline.
         */
        public void fillPathOutline(int[] xs, int[] ys) {
            drawOrFillPathOutline(xs, ys, true, fillPaint);
        }
		
		/**
		 * Fills the interior of the given rect with the current
		 * color. If the height param is 1, a line of the given width is drawn.
		 * @param x The x value for the upper left corner of the rect to be filled.
		 * @param y The y value for the upper left corner of the rect to be filled.
		 * @param w The width of the rect to be filled.
		 * @param h The height of the rect to be filled.
		 */
        public void fillRect(int x, int y, int w, int h) {
            if (Log.isLoggable(LLUI_TAG, Log.DEBUG)) {
                Log.d(AndroidDrawable.class.getSimpleName()+".fillRect", "["+x+","+y+","+w+","+h+"]");
            }
			// One-pixel-high fills are drawn as a line with linePaint. They take the stroke width
			// and the current color, but not the fill gradient set by setLinearGradient.
			if (h==1) {
				drawingCanvas.drawLine(x, y, x+w, y, linePaint);
			} else {
				tempRect.set(x, y, x+w, y+h);
				drawingCanvas.drawRect(tempRect, fillPaint);
			}
		}
		
		/**
		 * Fills the specified round-cornered rectangle in the current
		 * color.
		 * @param x the x coordinate of the round-cornered rectangle.
		 * @param y the y coordinate of the round-cornered rectangle.
		 * @param w the width of the round-cornered rectangle.
		 * @param h the height of the round-cornered rectangle.
		 * @param arcWidth the horizontal diameter of the arc at the four corners
		 * @param arcHeight the vertical diameter of the arc at the four corners
		 */
		public void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
            if (Log.isLoggable(LLUI_TAG, Log.DEBUG)) {
                Log.d(AndroidDrawable.class.getSimpleName()+".fillRoundRect",
                    "["+x+","+y+","+w+","+h+","+arcWidth+","+arcHeight+"]");
            }
			tempRectF.set(x, y, x+w, y+h);
			drawingCanvas.drawRoundRect(tempRectF, arcWidth*0.5f, arcHeight*0.5f, fillPaint);
		}
		
		/**
		 * Fills the specified triangle using the current color and pixel(s) of
		 * the triangle's perimeter with (x1,y1), (x2,y2), and (x3,y3)
		 * defining the vertices of the triangle.
		 * @param x1 the x coordinate of the first vertex of the triangle.
		 * @param y1 the y coordinate of the first vertex of the triangle.
		 * @param x2 the x coordinate of the second vertex of the triangle.
		 * @param y2 the y coordinate of the second vertex of the triangle.
		 * @param x3 the x coordinate of the third vertex of the triangle.
		 * @param y3 the y coordinate of the third vertex of the triangle.
		 */
		public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
            Path path=new Path();
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
            path.lineTo(x3, y3);
            // Returning to the first vertex closes the outline explicitly.
            path.lineTo(x1, y1);
			drawingCanvas.drawPath(path, fillPaint);
		}
		
		/**
		 * Gets an integer value expressing the height of the current graphics element.
		 * @return The height of the graphics element.
		 */
        public int getHeight() {
            return height;
        }
        
		/**
		 * Gets an integer value expressing the width of the current graphics element.
		 * @return The width of the graphics element.
		 */
        public int getWidth() {
            return width;
        }
		
        /**
         * Pops the top value on the clip rect stack.
         */
        public void popClip() {
            if (Log.isLoggable(LLUI_TAG, Log.DEBUG)) {
                Log.d(AndroidDrawable.class.getSimpleName()+".popClip", "Popping clip.");
            }
            // Each pop must match an earlier pushClip. An extra pop throws Error before the canvas
            // is touched.
            if (clipStackDepth==0) {
                throw new Error("Android clip stack underflow");
            }
            clipStackDepth--;

            // Canvas doesn't offer a way to pop the clip, so popping is done
            // by restoring the last save point.
            drawingCanvas.restore();
        }

        /**
         * Pushes a new value on the clip rect stack such that the given area and
         * the area currently most recently pushed on the stack will be the 
         * clipped areas.
         * @param x The x value of the upper left corner of the clip area.
         * @param y The y value of the upper left corner of the clip area.
         * @param w The width of the clip area
         * @param h The height of the clip area.
         */
        public void pushClip(int x, int y, int w, int h) {
            if (Log.isLoggable(LLUI_TAG, Log.DEBUG)) {
                Log.d(AndroidDrawable.class.getSimpleName()+".pushClip", "Pushing clip.");
            }
            clipStackDepth++;
            // Save the current clip so that popClip can restore it, as there
            // isn't otherwise a way to pop clip areas.
            drawingCanvas.save(Canvas.CLIP_SAVE_FLAG);
            drawingCanvas.clipRect(x, y, x+w, y+h);
        }
        
        public int getClipStackDepth() {
        	return this.clipStackDepth;
        }

        /**
         * Pushes a new value on the clip rect stack such that the given area and
         * the area currently most recently pushed on the stack will be the 
         * clipped areas.
         * @param x The x value of the upper left corner of the clip area.
         * @param y The y value of the upper left corner of the clip area.
         * @param w The width of the clip area
         * @param h The height of the clip area.
         * @param topCornerRadius the radius of the top corner
		 *   points of the rounded corners.
         * @param bottomCornerRadius the radius of the bottom corner
		 *   points of the rounded corners.
         */
        public void pushRoundedClip(int x, int y, int w, int h,
				int topCornerRadius, int bottomCornerRadius) {
        	if (Log.isLoggable(LLUI_TAG, Log.DEBUG)) {
                Log.d(AndroidDrawable.class.getSimpleName()+".pushRoundedClip", "Pushing clip.");
            }
        	
            clipStackDepth++;
            // Save the current clip so that it can be restored, as there
            // isn't otherwise a way to pop clip areas.
            drawingCanvas.save(Canvas.CLIP_SAVE_FLAG);
            
            // Radii are x/y pairs per corner, going clockwise from top-left. Indices 0-3 cover the
            // two top corners, and 4-7 cover bottom-right and bottom-left.
            float[] roundClipRectRadii=new float[8];
            roundClipRectRadii[0]=topCornerRadius;
            roundClipRectRadii[1]=topCornerRadius;
            
            roundClipRectRadii[2]=topCornerRadius;
            roundClipRectRadii[3]=topCornerRadius;
            
            roundClipRectRadii[4]=bottomCornerRadius;
            roundClipRectRadii[5]=bottomCornerRadius;
            
            roundClipRectRadii[6]=bottomCornerRadius;
            roundClipRectRadii[7]=bottomCornerRadius;
            
            // Map the rect through the Canvas transformation, as the region is
            // applied in device coordinates.
            tempRectF.set(x, y, x+w, y+h);
            Matrix matrix=drawingCanvas.getMatrix();
            matrix.mapRect(tempRectF);
            
            tempPath.reset();
            tempPath.addRoundRect(tempRectF, roundClipRectRadii, Path.Direction.CW);
            Region region=new Region();
            tempRectF.roundOut(tempRect);
            region.setPath(tempPath, new Region(tempRect));
             
            drawingCanvas.clipRegion(region, Region.Op.INTERSECT);
		}

        /**
         * Sets the color to be used by the graphics object. Unless the drawable
         * uses alpha, the color is made fully opaque.
         * @param rgbcolorBytes The color for the graphics object.
         */
        public void setColor(int rgbcolorBytes) {
            if (Log.isLoggable(LLUI_TAG, Log.DEBUG)) {
                Log.d(AndroidDrawable.class.getSimpleName()+".setColor", "["+Integer.toHexString(rgbcolorBytes)+"]");
            }
			if (usesAlpha) {
				linePaint.setColor(rgbcolorBytes);
				fillPaint.setColor(rgbcolorBytes);
			} else {
				// Without alpha the top byte is forced to 0xff, so 0x336699 becomes 0xff336699.
				// With alpha the value is used as is, so a color given without an alpha byte is
				// fully transparent.
				linePaint.setColor(0xff000000|rgbcolorBytes);
				fillPaint.setColor(0xff000000|rgbcolorBytes);
			}
			// Clearing the shader makes fills use the solid color again. A gradient set earlier
			// lasts only until the next setColor.
			fillPaint.setShader(null);
        }

		/**
		 * Sets a linear gradient for filling from point <code>(x1, y1)</code> to 
		 * <code>(x2, y2)</code> and from color <code>startColor</code>
		 * to <code>endColor</code>.
		 * @param x1 The x coordinate of the gradient's starting point.
		 * @param y1 The y coordinate of the gradient's starting point.
		 * @param x2 The x coordinate of the gradient's ending point.
		 * @param y2 The y coordinate of the gradient's ending point.
		 * @param startColor The color at the gradient's starting point.
		 * @param endColor The color at the gradient's ending point.
		 */
		public void setLinearGradient(int x1, int y1, int x2, int y2,
				int startColor, int endColor) {
			Shader gradientShader;
			
			if (usesAlpha) {
				gradientShader=new LinearGradient(x1, y1, x2, y2, startColor, endColor, Shader.TileMode.CLAMP);
			} else {
				startColor|=0xFF000000;
				endColor|=0xFF000000;
				
				gradientShader=new LinearGradient(x1, y1, x2, y2, startColor, endColor, Shader.TileMode.CLAMP);
			}
			
			// Only fills use the gradient; lines and text keep the solid color.
			fillPaint.setShader(gradientShader);
		}

		/**
		 * Sets the font used for drawing text.
		 * @see Font
		 * @param font An instance of Font.
		 */
		public void setFont(UaLlUiPlatform.Font font) {
			if (Log.isLoggable(LLUI_TAG, Log.DEBUG)) {
                Log.d(AndroidDrawable.class.getSimpleName()+".setFont", "["+font+"]");
            }
			// Only AndroidFont instances are accepted; any other Font type fails the cast.
			currentFont=(AndroidFont)font;
		}
		
		/**
		 * Sets the stroke width for drawing lines and line work.
		 * @param width The width of the stroke to be drawn.
		 */
        public void setStrokeWidth(float width) {
            linePaint.setStrokeWidth(width);
        }
        
        /**
         * Push forward a translation of this Graphics object's origin by the 
         * given (x, y) values and the given bounds.
         * @param x The x-value to use in setting the graphics translation.
         * @param y The y-value to use in setting the graphics translation.
         * @param width The width to use in setting the graphics bounds.
         * @param height The height to use in setting the graphics bounds.
         */
        public void pushBounds(int x, int y, int width, int height) {
            // The previous width and height are pushed so popBounds can restore them. The
            // translation is only undone by popBounds translating back by the same offset.
            drawingCanvas.translate((float)x, (float)y);
            xStack.add(x);
            yStack.add(y);
            wStack.add(this.width);
            hStack.add(this.height);
            this.width=width;
            this.height=height;
        }
        
        /**
         * Pop a translation of this Graphics object's origin off the top
         * of the stack.
         */
        public void popBounds() {
            // Each popBounds must match an earlier pushBounds; the four stacks always grow and
            // shrink together.
            int x=xStack.remove(xStack.getSize()-1);
            int y=yStack.remove(yStack.getSize()-1);
            drawingCanvas.translate((float)-x, (float)-y);
            
            width=wStack.remove(wStack.getSize()-1);
            height=hStack.remove(hStack.getSize()-1);
        }
        
        /**
         * Push forward a scaling of this Graphics object.
         * @param scaleX The scale in the x axis.
         * @param scaleY The scale in the y axis.
         */
        public void pushScale(float scaleX, float scaleY) {
            // pushScale, pushClip and drawText all use the canvas save stack, so their pushes and
            // pops must nest strictly. A popScale while a clip is pushed would restore the clip's
            // save point instead. popBounds undoes its translation with a reverse translate, not a
            // restore. A bounds push made after pushScale must therefore be popped before
            // popScale; otherwise the restore drops the translation and popBounds then undoes it a
            // second time.
            drawingCanvas.save();
            drawingCanvas.scale(scaleX, scaleY);
        }
        
        /**
         * Pop the current stored transformation off the drawing canvas.
         */
        public void popScale() {
            drawingCanvas.restore();
        }
        
		/*================================= Accessor Methods =====================================*/
		
        public Canvas getDrawingCanvas() {
            return drawingCanvas;
        }
        
		public void setDrawingCanvas(Canvas drawingCanvas) {
			this.drawingCanvas=drawingCanvas;
		}
		
		public void setWidth(int width) {
			this.width=width;
		}
		
		public void setHeight(int height) {
			this.height=height;
		}

		public void setUsesAlpha(boolean usesAlpha) {
			this.usesAlpha=usesAlpha;
		}
		
		/*================================= Object Implementation ================================*/
		
		@Override
		public String toString() {
			return AndroidDrawable.class.getSimpleName()+" - id: "+drawableImplId;
		}
		
		/*================================== Other Methods =======================================*/
		
		public void clear() {
			// Without alpha the background is opaque white (0xffffffff); with alpha it is the same
			// color with alpha 0.
			int bgColor=usesAlpha ? 0x00ffffff : 0x00ffffff|0xff000000;
			drawingCanvas.drawColor(bgColor, PorterDuff.Mode.SRC);
		}
		
		private void drawImageImpl(Image imageImpl, int x, int y) {
            if (Log.isLoggable(LLUI_TAG, Log.DEBUG)) {
                Log.d(AndroidDrawable.class.getSimpleName()+".drawImage", "["+x+","+y+"]");
            }
            // Only AndroidImage instances are accepted; any other Image type fails the cast.
            AndroidImage androidImage=(AndroidImage)imageImpl;
            BitmapDrawable bitmapDrawableIfAny=androidImage.getImageBitmapDrawableIfAny();
            
            if(bitmapDrawableIfAny!=null){
            	// The drawable comes from the shared cache, so its bounds are reset before every
            	// draw. The image is drawn at its intrinsic size, with no scaling.
            	tempRect.set(x,y,(imageImpl.getWidth()+x),(imageImpl.getHeight()+y));
            	bitmapDrawableIfAny.setBounds(tempRect);
            	
            	bitmapDrawableIfAny.draw(drawingCanvas);
            }
		}
		
        private void tileImageImpl(Image imageImpl, int x, int y, int w, int h) {
            AndroidImage androidImpl=(AndroidImage)imageImpl;
			if (Log.isLoggable(LLUI_TAG, Log.DEBUG)) {
                Log.d(AndroidDrawable.class.getSimpleName()+".tileImage", "("+x+","+y+") ["+w+"x"+h+"]");
            }
	        
	        // Empty or negative areas draw nothing.
	        if (w<=0 || h<=0) return;
            
            final BitmapDrawable bitmapDrawableIfAny=androidImpl.getImageBitmapDrawableIfAny();
            
	        // A 1 x 1 image is tiled by filling the area with its single pixel color. tilePaint is
	        // used so the current line and fill colors stay unchanged.
	        if (androidImpl.getHeight()==1 && androidImpl.getWidth()==1) {
	        	if (bitmapDrawableIfAny!=null) {
	        		int color=bitmapDrawableIfAny.getBitmap().getPixel(0, 0);
                    tilePaint.setColor(color);
                    tempRect.set(x, y, x+w, y+h);
                    drawingCanvas.drawRect(tempRect, tilePaint);
		        }
		    } else {
		        /*
		         * Use the tileModeXY functionality that is built into
		         * BitmapDrawable, translating the canvas so that the tiles
		         * start at (x, y).
		         */
		        if (Log.isLoggable(LLUI_TAG, Log.DEBUG)) {
	                Log.d(AndroidDrawable.class.getSimpleName()+".tileImage", "Tiling "+imageImpl+" using android tile modeXY.");
	            }
		        drawingCanvas.translate(x, y);
		        if (bitmapDrawableIfAny!=null){
		        	tempRect.set(0, 0, w, h);
	        		bitmapDrawableIfAny.setBounds(tempRect);
	        		// The tile mode stays set on the shared cached drawable after this call.
	        		bitmapDrawableIfAny.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		        	bitmapDrawableIfAny.draw(drawingCanvas);
		        }
		        // This reverse translate runs whether or not there is a drawable, so the canvas
		        // origin is always left as it was.
		        drawingCanvas.translate(-x, -y);
	        }
		}
		
        private void drawText(String text, int fromIndex, int toIndex, int x, int y,
			int align) {
	        if (Log.isLoggable(LLUI_TAG, Log.DEBUG)) {
                Log.d(AndroidDrawable.class.getSimpleName()+".drawText", "["+text+","+x+","+y+","+align+"]");
            }
	        // At most 4000 characters are drawn. For example, fromIndex 10 and toIndex 5000 draw
	        // only up to index 4010.
	        if ((toIndex-fromIndex)>MAX_DRAWN_CHARACTERS) {
                toIndex=fromIndex+MAX_DRAWN_CHARACTERS;
	        }
            Paint paint=currentFont.getTextPaint();
			// The TextPaint is shared by every font with the same family, style, size and shadow
			// (see paintCache), so color and alignment are set on it before every draw rather than
			// once. The color comes from linePaint, so text follows setColor but never the fill
			// gradient.
			paint.setColor(linePaint.getColor());
			// align is an index into Paint.Align.values(). A value outside that range throws
			// ArrayIndexOutOfBoundsException.
			paint.setTextAlign(ALIGN_VALUES[align]);
			
	        float xOffset, yOffset;
	        int intRotationAngle=currentFont.getRotationAngle();
	        // ascent() is negative (above the baseline), so a is the positive distance from the
	        // top of the glyphs down to the baseline.
	        float a=-paint.ascent();
	        // Text is drawn on its baseline, so the anchor is moved by the ascent along the
	        // rotated vertical axis to put the top of the glyphs at (x, y). For an ascent of 12 px
	        // the offset is (0, 12) at 0 degrees and about (12, 0) at 90 degrees.
	        xOffset=a*FloatMath.sin(DEGREES_TO_RADIANS*intRotationAngle);
	        yOffset=a*FloatMath.cos(DEGREES_TO_RADIANS*intRotationAngle);
	        
	        // Any alignment other than top-left takes the horizontal offset with the opposite
	        // sign. At 0 degrees the offset is 0 and x is used unchanged.
	        float x2=(float)x+(align==TEXT_ANCHOR__TOP_LEFT?xOffset:-xOffset);
	        float y2=(float)y+yOffset;
	        // The save/restore pair keeps the rotation inside this call, so later drawing on the
	        // canvas is not rotated. The angle is negated because Canvas rotates clockwise for
	        // positive degrees.
	        drawingCanvas.save();
	        if (intRotationAngle!=0) {
	            // Rotate about the baseline origin of the text so that the
	            // rotated text starts at the anchor point.
	            drawingCanvas.rotate(-intRotationAngle, x2, y2);
	        }
	        drawingCanvas.drawText(text, fromIndex, toIndex, x2, y2, paint);
	        drawingCanvas.restore();
	    }
		
        private void drawOrFillPathOutline(int[] xs, int[] ys, boolean isClosed, Paint paint) {
            // xs and ys must be non-null and of equal length; an empty outline draws nothing.
            if (xs==null || ys==null || xs.length!=ys.length) {
                throw new IllegalArgumentException("Invalid path outline.");
            }
            
            if (xs.length==0) {
                return;
            }
            
            // A closed outline gets one segment per vertex, the last wrapping back to index 0; an
            // open one gets one fewer. With 3 vertices, a closed outline draws to 1, 2 and 0, and
            // an open one to 1 and 2. A single open vertex gives an empty path.
            int len=isClosed ? xs.length : xs.length-1;
            Path path=new Path();
            path.moveTo(xs[0], ys[0]);
            for (int i=0; i<len; i++) {
                path.lineTo(xs[(i+1)%xs.length], ys[(i+1)%xs.length]);
            }
            drawingCanvas.drawPath(path, paint);
        }
		
		/**
		 * Creates a Paint object with the Paint.Style of style and
		 * anti-aliasing enabled.
		 * @param style The Android Paint.Style value to be set in
		 * the return Paint object.
		 * @return An android.graphics.Paint object with anti-aliasing
		 * enabled and the Paint.Style passed in as a function parameter.
		 */
		private static Paint createPaint(Paint.Style style) {
			Paint newPaint=new Paint();
			newPaint.setStyle(style);
			newPaint.setAntiAlias(true);
			return newPaint;
		}
		
		private int getScreenWidth(){
	        return ((AndroidDevice)Platform.getInstance().getDevice()).getScreenWidth();
	    }
	    
	    private int getScreenHeight(){
	        return ((AndroidDevice)Platform.getInstance().getDevice()).getScreenHeight();
	    }
		
		/*================================= Nested Classes =======================================*/

	    /**
	     * Drawable that draws and tiles images directly onto its canvas.
	     */
	    public static final class Default extends
	    AndroidDrawable {
	
	        public Default(int width, int height, AbstractMainApplication mainApplication) {
	            super(width, height, mainApplication);
	        }
	        
	        @Override
	        public void drawImage(Image imageImpl, int x, int y) {
	            super.drawImageImpl(imageImpl, x, y);
	        }
	        
	        @Override
	        public void tileImage(Image imageImpl, int x, int y, int w, int h) {
	            super.tileImageImpl(imageImpl, x, y, w, h);
	        }
	
	    }
		
	    public static final class PictureDrawable extends
	        AndroidDrawable {
	        
	        /**
	         * Holds every image drawn since the last beginRecording, which clears it.
	         */
	        private ArrayList<Image> pictureImages=new ArrayList<Image>();
	        private Picture picture;
	        
	        public PictureDrawable(AbstractMainApplication mainApplication) {
	            super(0, 0, mainApplication);
	            picture=new Picture();
	        }
	        
	        @Override
	        public void drawImage(Image imageImpl, int x, int y) {
	            super.drawImageImpl(imageImpl, x, y);
	            pictureImages.add(imageImpl);
	        }
	        
	        @Override
	        public void tileImage(Image imageImpl, int x, int y, int w, int h) {
	            super.tileImageImpl(imageImpl, x, y, w, h);
	            pictureImages.add(imageImpl);
	        }
	        
	        /**
	         * Must be called before any drawing, since until then the drawing canvas is null. It
	         * sets the size and redirects all drawing into the picture's recording canvas.
	         */
	        public void beginRecording(int width, int height) {
	        	pictureImages.clear();
	            setWidth(width);
	            setHeight(height);
	            Canvas canvas=picture.beginRecording(width, height);
	            setDrawingCanvas(canvas);
	        }
	        
	        public void endRecording() {
	            picture.endRecording();
	        }
	        
	        /**
	         * Plays back what was recorded between beginRecording and endRecording.
	         */
	        public void drawPicture(Canvas canvas) {
	            picture.draw(canvas);
	        }
	
	    }
	}

    /**
     * Returns the enum constant's index in values(), the form drawText expects for alignment.
     * Every constant is found, so the throw is reached only for null.
     */
    private static int findTextAlignment(Paint.Align val) {
        for (int i=0; i<ALIGN_VALUES.length; i++) {
            if (ALIGN_VALUES[i]==val) {
                return i;
            }
        }
        throw new IllegalArgumentException();
    }
    
    private static Hashtable<String, Integer> buildIdHashtable() {
        Hashtable<String, Integer> idHashtable=new Hashtable<String, Integer>();
        try{
            // If no application exists yet, the null dereference is caught below and the table
            // stays empty. Every resource-name image lookup then returns null for as long as this
            // class is loaded.
            AbstractMainApplication mainApplication=AbstractMainApplication.getMainApplicatinoIfAny();
            Field[] declaredDrawables=mainApplication.getDrawableResourceFields();
            
            for (int i=0; i<declaredDrawables.length; i++) {
                String fileName=declaredDrawables[i].getName();
                // The fields are read as static ones, so getInt gets no receiver. Keys are field
                // names without an extension, such as btn_ok.
                idHashtable.put(fileName, declaredDrawables[i].getInt(null));
            }
        } catch (Exception ex) {
            // Drawables that can't be looked up are left out of the table.
        }
    
        return idHashtable;
    }
}
