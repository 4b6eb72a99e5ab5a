/*
 * Resolves cid: references in message HTML to content URIs through a lookup table fixed at
 * construction.
 */
package com.melletix.k9.mailstore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import android.net.Uri;

/**
 * Maps the content ids of inline parts ("cid:" links in the HTML) to their content URIs.
 */
public class AttachmentResolver {
    private final Map<String, Uri> contentIdToAttachmentUriMap;

    public AttachmentResolver(Map<String, Uri> contentIdToAttachmentUriMap) {
        // The map is copied and wrapped read-only, so later changes to the caller's map do not
        // affect lookups.
        this.contentIdToAttachmentUriMap = Collections.unmodifiableMap(new HashMap<>(contentIdToAttachmentUriMap));
    }

    /** The URI of the part with this content id; null when there is none. */
    public Uri getAttachmentUriForContentId(String cid) {
        return contentIdToAttachmentUriMap.get(cid);
    }
}
