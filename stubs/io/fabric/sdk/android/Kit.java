/*
 * Small stand-in for the unserved Fabric SDK: a kit is one feature registered with Fabric.with.
 */
package io.fabric.sdk.android;

/**
 * Empty here, unlike Fabric's generic Kit, which has abstract methods.
 */
public abstract class Kit {
}
