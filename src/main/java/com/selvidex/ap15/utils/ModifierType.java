package com.selvidex.ap15.utils;

/**
 * Supported Modifiers types.
 */
public enum ModifierType {
	/**
	 * These names are written verbatim into Rule strings and matched back when parsing.
	 */
	SORT, SIZE, COLOR, FONT, NAME, ALIGN, SHADOW
}
