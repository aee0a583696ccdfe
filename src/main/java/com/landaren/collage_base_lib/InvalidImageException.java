/*
 * Checked exception raised when an image can't be measured or decoded, with the usual message and
 * cause constructors.
 */
package com.landaren.collage_base_lib;

public class InvalidImageException extends Exception {

	private static final long serialVersionUID = 188283540142064428L;

	public InvalidImageException() {
		super();
	}
	
	public InvalidImageException(String s) {
		super(s);
	}
	
	public InvalidImageException(Throwable e) {
		super(e);
	}

	public InvalidImageException(String s, Throwable e) {
		super(s, e);
	}	
}
