package com.sydeZa;

/**
 * Largest bitmap size the GPU accepts, as recorded by MaxTextureSizeLinearLayout from a hardware
 * canvas; 0 until a hardware canvas has been drawn.
 */
public final class TextureLimits {
	public static int maxWidth;
	public static int maxHeight;

	private TextureLimits() {
	}
}
