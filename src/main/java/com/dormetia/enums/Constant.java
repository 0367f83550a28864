package com.dormetia.enums;

/**
 * Implemented by BaseActivity, ShareController, InventoryController and SelectTemplateDialog. No
 * member is read through it.
 */
public interface Constant {
}
