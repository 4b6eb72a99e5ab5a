/*
 * Polled by discovery steps so they stop early once the request is cancelled.
 */
package com.pelmetia.mobile.setup.imap.discover;

interface CancellationCheck {
    boolean isCancelled();
}
