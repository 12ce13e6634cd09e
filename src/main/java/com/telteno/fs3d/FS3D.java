/*
 * Holds the library's static entry points: initialize loads the native library once and hands the
 * application context to FS3DUtils, and _uriRequestDelegate holds the handler for URI requests
 * described by UriTaskArgs, starting as a UriRequestDelegate whose handler returns null. Each
 * method advances the shared counters phaseA, phaseB, decodeRoundA and decodeRoundB, keeping step
 * % 128, and some branches throw depending on a step's parity. decodeString builds a string
 * through a per-character shift, a keyed DecoderForms.q call, a rotation and an optional reversal,
 * and the static initializer uses it to set LOG_TAG.
 */
package com.telteno.fs3d;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.ViewConfiguration;

import app.vpn.DecoderForms;

import java.util.HashMap;

import app.vpn.Advancer;
import app.vpn.DecodeState5;

public class FS3D {

	private static int decodeRoundA;
	private static int decodeRoundB = 1;
	private static int phaseB;
	private static int decodeKey;
	private static boolean isInitialized;
	private static final String LOG_TAG;
	protected static IUriRequestDelegate _uriRequestDelegate;
	private static int phaseA;

	static {
		phaseA = 1;
		// initKey must run before decodeString, because each character is passed through
		// DecoderForms.q with decodeKey.
		initKey();
		char[] encoded = {};
		int shift = 208 - (android.os.Process.myPid() >> 22);
		int rotation = Color.argb(0, 0, 0, 0) + 1;
		long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
		// The sign of the zoom controls timeout (-1, 0 or 1) plus three, so the length is 2, 3 or
		// 4.
		int length = (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) + 3;
		Object[] out = new Object[1];
		decodeString(true, encoded, shift, rotation, length, out);
		LOG_TAG = ((String) out[0]).intern();
		_uriRequestDelegate = new UriRequestDelegate();
		int step = phaseB + 59;
		phaseA = step % 128;
		int parity = step % 2;
	}

	public static class UriTaskArgs {
		public String uri;
		public FS3DLoadBitmapOptions opts;
	}

	public static class UriResponse {
		public Object data;
		public HashMap<String, String> headers = new HashMap<>();
	}

	public static class UriRequestDelegate implements IUriRequestDelegate {
		@Override
		public UriResponse onUriRequest(String uri, UriTaskArgs args) {
			return null;
		}
	}

	/**
	 * An AsyncTask that takes UriTaskArgs, reports Integer progress and produces a UriResponse;
	 * subclasses must supply doInBackground.
	 */
	public static abstract class UriTask extends AsyncTask<UriTaskArgs, Integer, UriResponse> {

	}

	public static class UriRequest {
		private String uri;
		public String uri() { return uri; }
	}

	public interface IUriRequestDelegate {
		UriResponse onUriRequest(String uri, UriTaskArgs args);
	}

	/**
	 * Replaces the delegate that the no-argument overload returns; a null argument is stored as
	 * is.
	 */
	public static void setUriRequestDelegate(IUriRequestDelegate requestDelegate) {
		int step = phaseB + 107;
		phaseA = step % 128;
		int parity = step % 2;
		_uriRequestDelegate = requestDelegate;
		step = phaseB + 103;
		phaseA = step % 128;
		parity = step % 2;
	}

	/**
	 * This overload returns the current delegate and stores phaseA + 99 % 128 in phaseB; it throws
	 * when that sum is odd, so phaseA = 1 gives step 100 and returns normally.
	 */
	public static IUriRequestDelegate setUriRequestDelegate() {
		int step = phaseA + 99;
		phaseB = step % 128;
		IUriRequestDelegate delegate = _uriRequestDelegate;
		if (step % 2 != 0) {
			// Deliberately throws a NullPointerException on this branch
			int length = ((Object[]) null).length;
		}
		return delegate;
	}

	public static void initialize(Context context) {
		// The throwing branch below runs whenever phaseB is odd, e.g. phaseB = 1 gives step 110.
		int step = phaseB + 109;
		phaseA = step % 128;
		if (step % 2 == 0) {
			// Deliberately throws a NullPointerException on this branch
			((Object) null).hashCode();
		}
		// Later calls return here, so the native library is loaded at most once.
		if (isInitialized) {
			step = phaseB + 23;
			phaseA = step % 128;
			int parity = step % 2;
			return;
		}
		System.loadLibrary("nativelib");
		FS3DUtils.initialize(context.getApplicationContext());
		// Set only after both the library load and FS3DUtils.initialize return, so if either
		// throws, a later call tries again.
		isInitialized = true;
	}

	// Shifts, rotates and optionally reverses the encoded characters; the result is stored in out[0]
	private static void decodeString(boolean reverse, char[] encoded, int shift, int rotation, int length, Object[] out) {
		// Returns early on empty input without using length; otherwise length must not exceed
		// encoded.length, or reading encoded throws ArrayIndexOutOfBoundsException.
		if (encoded.length == 0) { out[0] = ""; return; }
		int step;
		DecodeState5 state = new DecodeState5();
		char[] decoded = new char[length];
		state.position = 0;
		// Nothing in this loop but Advancer.advance changes state.position, so the loop ends only
		// if that call moves it forward.
		while (state.position < length) {
			state.current = encoded[state.position];
			decoded[state.position] = (char) (state.current + shift);
			decoded[state.position] = DecoderForms.q(decoded[state.position], decodeKey);
			Advancer.advance(state, state);
			step = decodeRoundA + 81;
			decodeRoundB = step % 128;
			int parity = step % 2;
		}
		// Rotates left by rotation: copy's first rotation characters go to the end, so "abcd" with
		// rotation 1 becomes "bcda"; rotation above length makes arraycopy throw.
		if (rotation > 0) {
			state.offset = rotation;
			char[] copy = new char[length];
			System.arraycopy(decoded, 0, copy, 0, length);
			System.arraycopy(copy, 0, decoded, length - state.offset, state.offset);
			System.arraycopy(copy, state.offset, decoded, 0, length - state.offset);
			step = decodeRoundA + 9;
			decodeRoundB = step % 128;
			int parity = step % 2;
		}
		// Fills reversed from the back of decoded, so "bcda" becomes "adcb"; this loop, too,
		// relies on Advancer.advance to move state.position.
		if (reverse) {
			char[] reversed = new char[length];
			state.position = 0;
			step = decodeRoundB + 15;
			decodeRoundA = step % 128;
			int parity = step % 2;
			while (state.position < length) {
				step = decodeRoundA + 17;
				decodeRoundB = step % 128;
				parity = step % 2;
				reversed[state.position] = decoded[length - state.position - 1];
				Advancer.advance(state, state);
			}
			decoded = reversed;
		}
		String str = new String(decoded);
		step = decodeRoundB + 33;
		decodeRoundA = step % 128;
		// This branch throws whenever decodeRoundB is even, since adding 33 makes step odd.
		if (step % 2 != 0) {
			// Deliberately throws an ArithmeticException on this branch
			int trap = 84 / 0;
		}
		out[0] = str;
	}

	static void initKey() {
		decodeKey = 1434181189;
	}

}
