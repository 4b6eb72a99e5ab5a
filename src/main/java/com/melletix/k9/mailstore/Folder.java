/*
 * An immutable value describing one folder for the folder list: its database id, server id, name
 * and role.
 */
package com.melletix.k9.mailstore;

/**
 * A folder as the folder list shows it.
 */
public class Folder {
    private final long id;
    private final String serverId;
    private final String name;
    private final FolderType type;

    public Folder(long id, String serverId, String name, FolderType type) {
        this.id = id;
        this.serverId = serverId;
        this.name = name;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public String getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    public FolderType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Folder)) {
            return false;
        }
        Folder other = (Folder) o;
        // Equality compares all four fields, with null-aware checks for server id and name. Two
        // Folders with the same id but different names are therefore not equal. hashCode uses the
        // same four fields to stay consistent.
        return id == other.id && eq(serverId, other.serverId) && eq(name, other.name) && type == other.type;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] { id, serverId, name, type });
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        // The database id is left out of the text form.
        return "Folder(" + serverId + ", " + name + ", " + type + ")";
    }
}
