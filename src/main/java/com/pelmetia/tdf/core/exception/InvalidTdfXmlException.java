/*
 * Checked exception unrelated to CryptoException, carrying a message and optionally an underlying
 * cause.
 */
package com.pelmetia.tdf.core.exception;

public class InvalidTdfXmlException extends Exception{
	public InvalidTdfXmlException(final String message){
		super(message);
	}

	public InvalidTdfXmlException(final String message, final Throwable cause) { super (message, cause); }
}
