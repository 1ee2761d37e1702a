/*
 * Holds the largest bitmap size as two shared static fields, which stay 0 until the first
 * hardware-accelerated draw sets them.
 */
package com.mivorio.dev245803.app667319;

/**
 * The largest bitmap a hardware-accelerated canvas takes, recorded by MaxTextureSizeLinearLayout
 * on its first draw; 0 until then.
 */
public final class TextureLimits {
	public static int maxWidth;
	public static int maxHeight;
}
