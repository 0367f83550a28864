/*
 * Declares a two-value enumeration, SHOW and MODAL, with no fields or behavior of its own.
 */
package com.jaltelix.activity;

public enum ActivityMode {
    SHOW,
    MODAL
}
