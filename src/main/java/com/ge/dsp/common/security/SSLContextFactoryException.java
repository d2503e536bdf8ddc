/*
 * Checked exception for failures while building an SSL context, optionally wrapping the underlying
 * cause.
 */
package com.ge.dsp.common.security;

public class SSLContextFactoryException extends Exception {

	private static final long serialVersionUID = 1662871669863949707L;

	public SSLContextFactoryException(String message) {
		super(message);
	}

	public SSLContextFactoryException(String message, Exception e) {
		super(message, e);
	}
}
