/*
 * List of Item values naming what a fetch should load. Being an ArrayList, it keeps insertion
 * order and allows the same item more than once.
 */
package com.melletix.k9.mail;

import java.util.ArrayList;

/**
 * The parts of a message that a fetch has to load.
 */
public class FetchProfile extends ArrayList<FetchProfile.Item> {
    private static final long serialVersionUID = 1L;

    public enum Item {
        /** Headers: subject, addresses, dates. */
        ENVELOPE,
        /** The structure of the message without the content. */
        STRUCTURE,
        /** The complete message, headers and content. */
        BODY,
        /** A limited amount of the content. */
        BODY_SANE
    }
}
