/*
 * Models one collage item backed by an image file path or a content URI. Construction reads the
 * image's true dimensions, then decodes a thumbnail 384 pixels wide and records the
 * thumbnail-to-original ratio, which ImageSaver uses to redraw the item at full resolution. Two
 * time-based animations are driven by repeated updateAnimation calls: a spinning fly-in toward
 * originalPosition and a shrink-and-fade removal. The item can also serialize its placement to
 * JSON and copy its image into a cache file.
 */
package com.landaren.collage_base_lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo2 extends PhysicalPhoto2 {
    public String fileName = null;
    protected int borderSize = PhotoMix.DEFAULT_BORDER_SIZE;
    protected boolean doAnimate = false;
    protected boolean doRemove = false;
    /**
     * Holds the last stream opened by getInputStream; each call overwrites it.
     */
    private FileInputStream is = null;
    private Bitmap thumb = null;
    private int borderColor = Color.WHITE;
    private float scaleRatio = 1.0f; // thumbnail width / original width
    private boolean blocked = false;

	// modes...
    public static final int LANDSCAPE = 1;
    public static final int PORTRAIT  = 2;
    /**
     * Thumbnail width in pixels; the thumbnail height follows the image's aspect ratio.
     */
    private static final int DST_WIDTH = 384;
    
    private long animationStart = 0;
    /**
     * Fly-in and fade durations are in milliseconds.
     */
    private long animationDuration = 750L;
    
    private int originalWidth;
    private int originalHeight;
    private int alpha = 255;

    private Point animationStartPosition;
    /**
     * Total displacement from start to end; each frame multiplies it by the interpolated fraction,
     * so it is not a per-millisecond rate.
     */
    private Point animationSpeed;
    protected float animationStartRotation;
    
    private long fadeAnimationStart;
    private long fadeDuration = 750L;
	private float initialFadeScale;
	/**
	 * Rotation captured when the fly-in ends, and restored by reset().
	 */
	private float originalRotation = 0f;
    
	private Context mContext;

	private Point animationEndPosition;
	private Point originalPosition;
	/**
	 * A new photo is set up at this point, while its requested paste point is kept in
	 * originalPosition.
	 */
	private Point offScreenPosition;
    
    Interpolator rotationInterpolator, movementInterpolator, fadeInterpolator;
    
    /*
     * Constructor de la clase
     * 
     * Carga el nombre de archivo, borde, y calcula todos los atributos de tamaño y posicion
     */
    Photo2(Context context, String filename, int paste_x, int paste_y, boolean doAnimation) throws InvalidImageException, FileNotFoundException {
    	mContext = context;
        fileName = filename;
        
        // Make a copy of this in case we need it later
        originalPosition = new Point(paste_x, paste_y);
        
        offScreenPosition = new Point(-10, -10);            
        PhotoMix.Log("Collage", "Original position: " + originalPosition.toString());
        
        // Border size comes from the "imageBorderSize" preference.
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        setBorderSize(p.getInt("imageBorderSize",PhotoMix.DEFAULT_BORDER_SIZE));
        
		// The photo starts at offScreenPosition; originalPosition is the target for the fly-in and
		// for reset.
		setupPhoto(offScreenPosition);
    }
    
    Photo2(Context context, String filename, int paste_x, int paste_y) throws FileNotFoundException, InvalidImageException {
        this(context, filename, paste_x, paste_y, true);
    }
    
    public void cancelAnimation() {
    	doAnimate = false;
    }
    /**
     * Starts the fly-in toward originalPosition; updateAnimation must then be called repeatedly. A
     * random start rotation is a Gaussian sample times 15, so about 68% fall within ±15 degrees.
     */
    protected void startAnimation(boolean randomRotation, boolean fromCurrentPosition) {
    	animationStart = System.currentTimeMillis();
    	
        if (randomRotation) {
        	animationStartRotation = MathUtils.rand11() * 15;            
        }
        else {
        	animationStartRotation = getRotation();            	
        }
        
        if (fromCurrentPosition) {
        	animationStartPosition = new Point(getPosition());
        }
        else {
        	animationStartPosition = new Point(-10, -10);
        }
        animationEndPosition = originalPosition;
        animationSpeed = new Point(animationEndPosition.x - animationStartPosition.x, animationEndPosition.y - animationStartPosition.y);        
        rotationInterpolator = new OvershootInterpolator();
        movementInterpolator = new DecelerateInterpolator();
        doAnimate = true;
    }

    
	/*
	 * Recalcula los atributos de tamano y posicion
	 */
	private void setupPhoto(Point paste) throws InvalidImageException, OutOfMemoryError, FileNotFoundException {
        // Order matters: dimensions are read before the thumbnail is built, because the thumbnail
        // height and scaleRatio divide by originalWidth.
        fillWidthAndHeight();
    	loadImageFromFilename();

        setupValues(paste.x, paste.y, getThumb().getWidth());
    }

	private void loadImageFromFilename() throws OutOfMemoryError, InvalidImageException {
		createThumbnailFromUri();
	}

	protected Bitmap getThumb() { return thumb; }

	/**
	 * Advances both animations from the wall-clock time since each began. During the fly-in,
	 * rotation is the start value plus the overshoot fraction times 360, a full spin that
	 * overshoots and settles; after 750 ms the photo snaps to the end position and start rotation.
	 * The fade shrinks scale linearly from initialFadeScale and sets alpha to (1-f)*255; e.g. at
	 * 375 ms scale is halved and alpha is 127. At the end alpha is 0.
	 */
	public void updateAnimation() {
		long now = System.currentTimeMillis();
		
		if (doAnimate) {
			if (animationStart + animationDuration < now) {
				doAnimate = false;
				setPosition(animationEndPosition.x, animationEndPosition.y);
				setRotation(animationStartRotation);
				updateAll();
				originalRotation = getRotation();
			}
			else {
				float animationFinished = (now - animationStart)/ (float)animationDuration;
				
				float r = rotationInterpolator.getInterpolation(animationFinished);
				setRotation(animationStartRotation + r * 360);
				
				float m = movementInterpolator.getInterpolation(animationFinished);
				setPosition((int)(animationStartPosition.x + m * animationSpeed.x), (int)(animationStartPosition.y + m * animationSpeed.y));				
				updateAll();
			}
		}
		if (doRemove) {
			if (fadeAnimationStart + fadeDuration < now) {
				doRemove = false;
				alpha = 0;
			}
			else {
				float animationFinished = (now - fadeAnimationStart)/ (float)fadeDuration;
				float f = 1 - animationFinished;
				setScale(initialFadeScale * f);
				
				alpha = (int)(f * 255);
				updateAll();
			}
		}
	}

	/**
	 * Opens a new stream on each call, trying fileName first as a file path and then as a content
	 * URI through the ContentResolver; a null result means neither opened.
	 */
	public FileInputStream getInputStream() {
		if (fileName != null) {
			try {
				is = new FileInputStream(fileName);				
			}
			catch (FileNotFoundException e) {
				is = null;
			}			
			if (is == null) {
				PhotoMix.Log("Collage", "ERROR - No se pudo abrir el archivo de la imagen... " + fileName);
				
				try {
					is = (FileInputStream) mContext.getContentResolver().openInputStream(Uri.parse(fileName));
				}
				catch (FileNotFoundException e) {
					is = null;
					PhotoMix.Log("No se pudo abrir el URI: " + fileName);
				}
			}
		}
		return is;
	}
	
	/*
	 * Guarda el ancho y alto de la imagen original
	 */
    private void fillWidthAndHeight() throws InvalidImageException, FileNotFoundException {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the size without allocating pixels; BitmapFactory leaves
        // outWidth and outHeight at -1 when it can't decode the stream.
        options.inJustDecodeBounds = true;
        
      FileInputStream in = getInputStream();
      if (in == null)
    	  throw new FileNotFoundException("Missing image file: " + fileName);
      
      BitmapFactory.decodeStream(in, null, options);
      closeStream(in);

        originalWidth  = options.outWidth;
        originalHeight = options.outHeight;

        if (originalWidth == -1 || originalHeight == -1) {
        	throw new InvalidImageException("Invalid image file format");
        }
        // Zero sizes are rejected too, because later code divides by originalWidth.
        if (originalWidth == 0 || originalHeight == 0) {
        	throw new InvalidImageException("Could not open the image file. Please try again later.");
        }        
    }

    /**
     * Close failures are only printed, so callers carry on.
     */
    private static void closeStream(FileInputStream in) {
    	try {
    		if (in != null) in.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }

    /*
     * Decodes a downsampled copy of the image and scales it to DST_WIDTH pixels wide
     */
    private void createThumbnailFromUri() throws OutOfMemoryError, InvalidImageException
    {
        // The height keeps the aspect ratio: a 4000x3000 original gives 384x288 and scaleRatio
        // 0.096. Sample size 8 decodes it 500 wide, at least 384, before the exact resize.
        int dstWidth = DST_WIDTH;

        scaleRatio = (float)dstWidth / originalWidth;

        int dstHeight = (int) (dstWidth / ((float)originalWidth/(float)originalHeight));
        
		Bitmap tmpBitmap;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = ImageSaver.getCorrectSampleSize(dstWidth, originalWidth);
            if ( !(this instanceof Stamp) && !(this instanceof TextImage) ) options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            FileInputStream in = getInputStream();
            tmpBitmap = BitmapFactory.decodeStream(in, null, options);
            closeStream(in);
        }
        catch (OutOfMemoryError e) {
        	throw new OutOfMemoryError();        	
        }
        catch (NullPointerException e) {
        	throw new InvalidImageException("There was an error decoding this image. Please contact the developer.");
        }

        if (tmpBitmap == null) {
        	throw new InvalidImageException("There was an error decoding this image. Please contact the developer.");
        }
            
        thumb = Bitmap.createScaledBitmap(tmpBitmap, dstWidth, dstHeight, true);


        // createScaledBitmap may return the same bitmap when no resize is needed, so the source is
        // recycled only if a new one was made.
        if (thumb != tmpBitmap) {
        	tmpBitmap.recycle();
        	System.gc();		
        }

        // The item's width and height are in thumbnail pixels, which is why scaleRatio is needed
        // to reach full size.
        width  = thumb.getWidth();
        height = thumb.getHeight();
    }
    
    public int getBorderColor() {
    	return borderColor;
    }
    public void setBorderColor(int color) {
    	borderColor = color;
    }
    public int getBorderSize() {
		return borderSize;
	}
	public void setBorderSize(int size) {
		this.borderSize = size;
	}
	
	public float getScaleRatio() {
		return scaleRatio;
	}

	public int getOriginalWidth() {
		return originalWidth;
	}

	public int getOriginalHeight() {
		return originalHeight;
	}


	@Override
	public String toString() {
		return String.format("Pos: %dx%d\nScale: %f\nRotation: %f", getPosition().x, getPosition().y, getScale(), getRotation());
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	/**
	 * is_stamp is false for any TextImage, so the two flags are never both true. Returns null if a
	 * put fails.
	 */
	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();

		boolean isText = this instanceof TextImage;
		boolean isStamp = this instanceof Stamp && !isText;
		
		try {
			obj.put("filename", fileName)
				.put("pos_x", getPosition().x)
				.put("pos_y", getPosition().y)
        		.put("rotation", getRotation())
        		.put("scale", getScale())
        		.put("border_size", getBorderSize())
        		.put("border_color", getBorderColor())
        		.put("is_stamp", isStamp)
        		.put("is_text", isText)
        		.put("is_blocked", isBlocked());
		}
		catch (JSONException e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}

	/**
	 * Swaps the image file but keeps the item's placement: setupPhoto reruns at the current
	 * position and the old rotation is restored afterwards. Load failures are only printed, and
	 * fileName still points at the new file.
	 */
	public void updateBitmap(String imageFile) {
		float oldRotation = getRotation();
		fileName = imageFile;
		
		try {
			setupPhoto(getPosition());
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (InvalidImageException e) {			
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		setRotation(oldRotation);
		updateRotationPoint();
	}

	public boolean needAutoUpdate() {
		return doAnimate || doRemove;
	}

	/**
	 * Starts the fade-out; updateAnimation drives it, and needAutoUpdate stays true until it ends.
	 */
	public void remove() {
		alpha  = 255;
		doRemove = true;
		initialFadeScale = getScale();
		fadeInterpolator = new OvershootInterpolator();
		fadeAnimationStart = System.currentTimeMillis();
	}

	public int getAlpha() {
		return alpha;
	}

	/**
	 * Restores the state after the fly-in: MOVE mode, the rotation captured when the fly-in ended,
	 * scale 1 and originalPosition.
	 */
	public void reset() {
		MODE = MOVE;
		setRotation(originalRotation);
		setScale(1.0f);
		setPosition(originalPosition);
		updateAll();
	}

	public void setOriginalPosition(int x, int y) {
		originalPosition = new Point(x, y);
	}
	
	public Point getScreenCenter() {
		Point p = new Point(getPastePoint());		
		p.x += getPosition().x; 
		p.y += getPosition().y;
		return p;
	}

	/**
	 * Copies the image bytes into a cache file from PhotoMix.getZipCacheFilename, then points
	 * fileName at the copy so later reads use it. Both channels are closed in finally. If the copy
	 * throws, fileName is left unchanged.
	 */
	public void generateCacheFile() throws IOException {
		PhotoMix.Log("Src image: " + fileName);
		File f = PhotoMix.getZipCacheFilename();
		PhotoMix.Log("Saving cache file to " + f.toString());
		if (!f.exists())
			f.createNewFile();
		
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;

		try {
		    inputChannel = getInputStream().getChannel();
		    outputChannel = new FileOutputStream(f).getChannel();
		    outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
		} finally {
		    if(inputChannel != null)
		        inputChannel.close();
		    if(outputChannel != null)
		        outputChannel.close();
		}
		fileName = f.getAbsolutePath();
		PhotoMix.Log("Saving cache DONE");
	}

}
