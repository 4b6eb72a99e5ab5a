/*
 * A Simple XML mapping of two attributes in the tdf namespace. The reader creates the object
 * through the no-argument constructor and fills the fields directly, while the getters and setters
 * give code access to them.
 */
package com.pelmetia.tdf.core.model.keyinfo;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;

/**
 * A key kept on a remote server, found at its uri and fetched with the given protocol.
 */
public class RemoteStoredKey extends KeyBase {

    /**
     * Optional when reading, so that a missing protocol reaches the readers' own check.
     */
    @Attribute(name = "protocol", required = false)
    @Namespace(reference = "urn:pelmetia:tdf", prefix = "tdf")
    private String protocol;

    /**
     * Required, unlike protocol, so reading an element without a uri attribute fails.
     */
    @Attribute(name = "uri")
    @Namespace(reference = "urn:pelmetia:tdf", prefix = "tdf")
    private String uri;

    // The no-argument constructor lets the XML reader create instances.
    public RemoteStoredKey() {
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
