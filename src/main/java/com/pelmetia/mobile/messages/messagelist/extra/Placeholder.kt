/*
 * Declares an empty class that holds no state and has no behavior.
 */
package com.pelmetia.mobile.messages.messagelist.extra

class Placeholder
