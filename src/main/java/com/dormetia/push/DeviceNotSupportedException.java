package com.dormetia.push;

/**
 * The device cannot receive push messages.
 */
public class DeviceNotSupportedException extends Exception {
}
