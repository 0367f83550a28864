/*
 * Intent extra key "type" and its three values selecting video, selfie video or photo.
 */
package com.dormetia.support;

public interface AOVCamera {
    String INTENT_EXTRA_TYPE_KEY = "type";
    int INTENT_EXTRA_TYPE_VIDEO = 1;
    int INTENT_EXTRA_TYPE_VIDEO_SELFIE = 2;
    int INTENT_EXTRA_TYPE_PHOTO = 3;
}
