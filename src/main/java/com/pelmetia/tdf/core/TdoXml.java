/*
 * Converts TrustedDataObject to and from XML with the Simple XML framework's Persister. toXml
 * serializes into an Okio buffer with an indent of 0 and a fixed UTF-8 XML prolog, then reads the
 * buffer back as UTF-8, wrapping any failure in RuntimeException. fromXml rejects text containing
 * a document type declaration before parsing and wraps parser errors in InvalidTdfXmlException.
 */
package com.pelmetia.tdf.core;

import com.pelmetia.tdf.core.exception.InvalidTdfXmlException;
import com.pelmetia.tdf.core.model.TrustedDataObject;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

/**
 * This class provides methods to convert a Trusted Data Object into XML
 *
 */
public final class TdoXml {

    /**
     * Gets the Trusted Data Object as Xml.
     * @param tdo the tdo
     * @return the Trusted Data Object as Xml
     */
    static String toXml(TrustedDataObject tdo) {
        Preconditions.checkNotNull(tdo, "tdo == null");
        try {

            final okio.Buffer buffer = new okio.Buffer();
            Serializer ser = new Persister(new Format(0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
            ser.write(tdo, buffer.outputStream());
            // readUtf8 drains the buffer using the same encoding the prolog declares.
            return buffer.readUtf8();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Returns the tdo object as specified by the the XML
     * @param xml the XML text
     * @return the trusted data object instance
     * @throws InvalidTdfXmlException if the XML cannot be converted
     */
    public static TrustedDataObject fromXml(String xml) throws InvalidTdfXmlException {
        Preconditions.checkNotNull(xml, "xml == null");
        // A TDF has no document type; refusing one keeps the parser from resolving its entities.
        if (xml.contains("<!DOCTYPE")) {
            throw new InvalidTdfXmlException("TDF XML must not contain a document type declaration");
        }
        Serializer serializer = new Persister();
        try {
            // A fresh Persister with default settings maps the XML onto TrustedDataObject, and any
            // mapping or syntax failure is caught below.
            return serializer.read(TrustedDataObject.class, xml);
        } catch (Exception e) {
            throw new InvalidTdfXmlException("Unable to convert XML to TrustedDataObject", e);
        }
    }

}
