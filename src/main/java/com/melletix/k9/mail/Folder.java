/*
 * Abstract folder whose server id, name and open, close, exists and create operations are left to
 * subclasses. toString returns the server id.
 */
package com.melletix.k9.mail;

/**
 * A mail folder, remote or local.
 */
public abstract class Folder {
    /**
     * Mode value passed to open(int); read-write is the only mode defined here.
     */
    public static final int OPEN_MODE_RW = 0;

    /**
     * Display, sync, push and notify classes of a folder. Account modes decide which classes
     * take part.
     */
    public enum FolderClass {
        NONE, NO_CLASS, INHERITED, FIRST_CLASS, SECOND_CLASS
    }

    public abstract String getServerId();

    public abstract String getName();

    public abstract void open(int mode) throws MessagingException;

    public abstract void close();

    public abstract boolean exists() throws MessagingException;

    public abstract boolean create() throws MessagingException;

    @Override
    public String toString() {
        return getServerId();
    }
}
