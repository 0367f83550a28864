/*
 * Two activity modes, SHOW and MODAL, with no other members.
 */
package com.dormetia.support;

public enum ActivityMode {SHOW, MODAL}
