package com.dormetia.push;

/**
 * Google Play services, which delivers push messages, is missing or out of date on the device.
 */
public class GooglePlayServicesNotFound extends Exception {
}
