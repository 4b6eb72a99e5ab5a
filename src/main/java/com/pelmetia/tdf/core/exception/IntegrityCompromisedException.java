/*
 * A CryptoException subtype, so callers can catch it on its own or with other crypto errors.
 */
package com.pelmetia.tdf.core.exception;

public class IntegrityCompromisedException extends CryptoException{
	public IntegrityCompromisedException(final Exception cause){
		super(cause);
	}
	public IntegrityCompromisedException(final String message){
		super(message);
	}
}
