/*
 * Supplies an Okio source for content to be read, such as an attachment file.
 */
package com.pelmetia.mobile.secure;

import java.io.FileNotFoundException;

import okio.Source;

public interface SourceProvider {
    Source openSource() throws FileNotFoundException;
}
