/*
 * Linear interpolation: lerp(2, 6, 0.25) gives 2 + 4 × 0.25 = 3.
 */
package com.velteno.liboffers.gui.maths;

public final class Interpolation {

	private Interpolation() {
	}

	public static float lerp(float from, float to, float t) {
		return from + (to - from) * t;
	}
}
