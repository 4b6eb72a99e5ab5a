package com.melletix.k9.protocol.eas;

/**
 * The device administration that enforces EAS policies, as seen by the protocol.
 */
public interface DevicePolicy extends EasSettings {
}
