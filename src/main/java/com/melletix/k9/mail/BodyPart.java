package com.melletix.k9.mail;

/**
 * A part inside a {@link Multipart}.
 */
public abstract class BodyPart implements Part {
}
