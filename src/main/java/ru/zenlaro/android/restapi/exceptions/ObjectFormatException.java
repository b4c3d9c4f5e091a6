package ru.zenlaro.android.restapi.exceptions;

/**
 * Exception occurs if classes that are presented
 * as request data were formatted in incorrect
 * way
 * 
 * */
public class ObjectFormatException extends RuntimeException {
	
	private static final long serialVersionUID = -987865942407292367L;

	public ObjectFormatException(String detailMessage) {
		super(detailMessage);
	}
	
	/**
	 * Protected, so code outside the package must supply a message.
	 */
	protected ObjectFormatException() {
		super();
	}
}
