/*
 * Models one part inside a multipart: its own header store plus a replaceable body; header access
 * and serialization come from the MimePart default methods.
 */
package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.BodyPart;

/**
 * A body part of a MIME multipart.
 */
public class MimeBodyPart extends BodyPart implements MimePart {
    /**
     * Created once with the part and never replaced, so header changes always go to this same
     * store.
     */
    private final MimeHeader header = new MimeHeader();
    private Body body;

    @Override
    public MimeHeader getMimeHeader() {
        return header;
    }

    @Override
    public Body getBody() {
        return body;
    }

    @Override
    public void setBody(Body body) {
        this.body = body;
    }
}
