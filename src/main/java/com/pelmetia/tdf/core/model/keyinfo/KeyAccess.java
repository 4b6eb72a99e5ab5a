package com.pelmetia.tdf.core.model.keyinfo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Namespace;

/**
 * Key Access allows us to attach one of several different types of keys, depending on how we access the TDF.
 */
public class KeyAccess {

    /**
     * The element name written depends on the runtime class of key. The key is required, so
     * writing with null fails.
     */
    @Namespace(reference = "urn:pelmetia:tdf", prefix = "tdf")
    @ElementUnion( {
            @Element (name = "RemoteStoredKey", type = RemoteStoredKey.class),
            @Element (name = "WrappedKey", type = WrappedKey.class)})
    protected KeyBase key;

    public KeyBase getKey() {
        return key;
    }
    /**
     * These overloads limit the key to the two types the union can write.
     */
    public void setKey(RemoteStoredKey key) {
        this.key = key;
    }

    public void setKey(WrappedKey key) { this.key = key; }
}
