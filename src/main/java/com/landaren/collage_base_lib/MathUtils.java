/*
 * Static geometry and random-number helpers used for photo hit-testing and animation.
 */
package com.landaren.collage_base_lib;

import android.graphics.Matrix;
import android.graphics.Point;

import java.util.Random;

public class MathUtils {
    private static final Random random = new Random();	

	// a point is in global coords.  map from global coordinate system to local (where
	// origin is at photos center)
	public static final void globalToLocal(Point origin, Point op) {
		// Y is negated so local y grows upward; e.g. origin (100,100) and point (110,90) give
		// (10,10).
		op.set(op.x - origin.x, -(op.y - origin.y));
	}	
	
	/**
	 * Inverse of globalToLocal: (10,10) about origin (100,100) maps back to (110,90).
	 */
	public static final void LocalToGlobal(Point origin, Point op) {
		op.set(origin.x + op.x, origin.y - op.y);
	}	
	
	/**
	 * Rotates the point about (0,0) by -rotation degrees, then scales it; the results are
	 * truncated to ints.
	 */
	public static void transformPoint(Point p, float rotation, float scale) {

	    float[] pts = {p.x, p.y};
	    Matrix trans = new Matrix();

	    trans.setRotate(-rotation);
	    trans.postScale(scale, scale);
	    trans.mapPoints(pts);

	    p.set((int)pts[0],(int)pts[1]);
	}

	public static final float length(float x, float y) {
	    return (float)Math.sqrt(x * x + y * y);
	}

	// Even-odd ray casting test
	public static boolean pointInPolygon(Point point, Point[] polygon) {
	    int i, j;
	    boolean c = false;
	    int y = point.y;
	    int x = point.x;
	    int nvert = polygon.length;
	    
	    // j trails i, so each edge is visited once, including the closing edge from the last
	    // vertex to the first. The first test skips horizontal edges, so the division never has a
	    // zero denominator. Each edge crossed to the right of the point flips c.
	    for (i = 0, j = nvert-1; i < nvert; j = i++) {
	        if ((polygon[i].y > y) != (polygon[j].y > y)
	                && x < (polygon[j].x - polygon[i].x) * (y - polygon[i].y)
	                        / (polygon[j].y - polygon[i].y) + polygon[i].x) {
	            c = !c;
	        }
	    }
	    return c;
	}	
	
    /**
     * get a normally-distributed random number (mean 0, standard deviation 1)
     */
    public static float rand11() {
        return (float)random.nextGaussian();
    }

    /**
     * Returns a value from 0 to x-1; x must be positive, or Random throws
     * IllegalArgumentException.
     */
    public static int getRand(int x) {
    	return random.nextInt(x);
    }
}
