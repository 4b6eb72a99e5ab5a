/*
 * Declares an empty class that carries no fields or behaviour of its own.
 */
package com.pelmetia.mobile.events

class MailWipeEvent
