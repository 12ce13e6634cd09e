/*
 * Holds one int in a public field that callers change in place.
 */
package com.telteno.fs3d;

public class MutableInteger {
	public int value;

	public MutableInteger(int value) {
		this.value = value;
	}
}
