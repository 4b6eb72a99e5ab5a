/*
 * Checked exception for cryptographic failures, built from a message, a cause, or both.
 */
package com.pelmetia.tdf.core.exception;

public class CryptoException extends Exception{
	public CryptoException(final String message){
		super(message);
	}
	public CryptoException(final Exception cause){
		// Reuses the cause's message; a null cause throws NullPointerException here.
		super(cause.getMessage(),cause);
	}
	public CryptoException(final String message, final Throwable cause) { super (message, cause); }
}
