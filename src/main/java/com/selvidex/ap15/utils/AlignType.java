package com.selvidex.ap15.utils;

/**
 * Supported alignment types.
 */
public enum AlignType {
	/**
	 * Rule parsing maps any align value other than CENTER or LEFT to RIGHT.
	 */
	CENTER, LEFT, RIGHT
}
