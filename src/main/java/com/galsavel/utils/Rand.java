package com.galsavel.utils;

/**
 * The name the scenery and the match draw random numbers under; ImageLoader.random is the source.
 */
public final class Rand {
	public static final int nextInt(int n) {
		return ImageLoader.random(n);
	}
}
