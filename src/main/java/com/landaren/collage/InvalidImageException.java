/*
 * A checked exception type whose four constructors pass an optional message and cause straight to
 * Exception, adding no state of their own.
 */
package com.landaren.collage;

public class InvalidImageException extends Exception {
	private static final long serialVersionUID = 188283540142064428L;

	public InvalidImageException() {
		super();
	}

	public InvalidImageException(String detailMessage) {
		super(detailMessage);
	}

	public InvalidImageException(Throwable throwable) {
		super(throwable);
	}

	public InvalidImageException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
