/*
 * Controls an app's VPN features and forwards events between a background service, session items
 * and app callbacks. SessionHooks passes service callbacks on to the newest entry in its session
 * deque, and the controller's own validate and reportLatestState methods hand data to that same
 * newest entry. Nested callback classes translate dispatcher results and app lifecycle events for
 * other listeners. MainThreadAction moves monitor refreshes onto the main looper. LogSettings
 * reads logging fields from JSON. Several methods update the shared static step counters as they
 * run.
 */
package app.vpn;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import androidx.preference.PreferenceScreen;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import org.json.JSONObject;

public final class VpnController2 extends AppController implements Host, Dispatcher.Client, Lifecycle.Observer, Scheduler.Client, Receiver.Client, Listener.ConfigListener, Listener.PackagesListener, Listener.ContextProvider, SharedPreferences.OnSharedPreferenceChangeListener, AppOpsManager.OnOpChangedListener
{
	/**
	 * Filled only by initKeys and stays null until that method has been called.
	 */
	private static char[] keyChars4;
	// Step counters; the parity of each step picks the branch a call takes.
	static int flowState;
	static int flowSeed;
	/**
	 * A copy-on-write set lets iteration run over a snapshot, so observers can be added or removed
	 * while events are being delivered.
	 */
	private final Set<Events.Observer> observers = new CopyOnWriteArraySet<>();
	/**
	 * Storage receives this controller during field initialization, which runs before any
	 * constructor body.
	 */
	private final Storage storage = new Storage(this);
	private final Tracking.Tracker tracker;
	
	/**
	 * Passes service callbacks to the last element of sessions only; when the deque is empty, each
	 * callback does nothing beyond the superclass call.
	 */
	static final class SessionHooks extends ServiceBase.Callbacks
	{
		/**
		 * The newest session is at the tail, and getLast is the only element that receives events.
		 */
		final Deque<Events.Item> sessions = new ArrayDeque<>();
		/**
		 * Starts at 0, and a code of 0 is always forwarded, so the first zero is never dropped as
		 * a repeat.
		 */
		int lastStateCode = 0;
		final Context context;
		private final SessionHandler handler;
		
		SessionHooks(final VpnController2 owner, final Events.Options options, final Storage storage) {
			// Assigning the owner directly works because VpnController2 is itself a Context.
			this.context = owner;
			this.handler = new SessionHandler(owner, options, storage);
		}
		
		@Override
		public final ServiceBase.Callbacks.Handler getHandler() {
			return this.handler;
		}
		
		@Override
		public final void onRevoked() {
			if (!this.sessions.isEmpty()) {
				this.sessions.getLast().onRevoked();
			}
		}
		
		@Override
		public final void onStatus(final Events.Item.Status status) {
			if (!this.sessions.isEmpty()) {
				this.sessions.getLast().onStatus(status);
			}
		}
		
		@Override
		public final void onStateChanged(final int code) {
			super.onStateChanged(code);
			// Only forwarded on API 29+; a repeated code is skipped unless it is 0.
			if (Build.VERSION.SDK_INT >= 29) {
				// For example, the codes 2, 2, 0, 0 forward 2, skip the second 2, and forward both
				// zeros.
				if (!this.sessions.isEmpty() && (code != this.lastStateCode || code == 0)) {
					this.sessions.getLast().onStateChanged(code);
				}
				// Updated even when no session is queued, so a code received while the deque was
				// empty still counts as the previous one.
				this.lastStateCode = code;
			}
		}
	}

	/**
	 * Attaches the current site event to the newest session as a server. A null event is ignored,
	 * and so is a non-empty event when no session exists.
	 */
	private void reportLatestState() {
		final boolean empty = getSessionQueue().isEmpty();
		if (!empty) {
			int step = VpnController2.flowSeed + 3;
			VpnController2.flowState = step % 128;
			final Events.SiteEvent siteEvent = this.getSiteEvent();
			if (step % 2 != 0) {
				final int length = ((Object[]) null).length;
			}
			if (siteEvent != null) {
				this.getSessionQueue().getLast().addServer(siteEvent);
			}
		}
		int step = VpnController2.flowSeed + 121;
		VpnController2.flowState = step % 128;
	}
	
	/**
	 * Returns false unless both the key and the value read from the JSON are non-empty. On success
	 * the newest session, if any, receives the parsed fields, and the result is true whether or
	 * not a session was present.
	 */
	@Override
	public final boolean validate(final JSONObject jsonObject) {
		final JsonFields jsonFields = new JsonFields(jsonObject);
		boolean complete = false;
		// The value is checked only after the key is non-empty, so an empty key leaves complete
		// false without reading the value.
		if (!TextUtils.isEmpty(jsonFields.getKey())) {
			int step = VpnController2.flowSeed + 79;
			VpnController2.flowState = step % 128;
			complete = !TextUtils.isEmpty(jsonFields.getValue());
		}
		if (!complete) {
			int step = VpnController2.flowSeed + 43;
			VpnController2.flowState = step % 128;
			return false;
		}
		if (!this.getSessionQueue().isEmpty()) {
			int step = VpnController2.flowSeed + 81;
			VpnController2.flowState = step % 128;
			this.getSessionQueue().getLast().applyFields(jsonFields);
			if (step % 2 != 0) {
				((Object) null).hashCode();
			}
		}
		return true;
	}

	/**
	 * Stores the package set under AppVpnOffPackages only when it differs from the stored one,
	 * which avoids an unneeded write and any change listeners it would trigger. The argument must
	 * not be null, since equals is called on it.
	 */
	@Override
	public final void saveVpnOffPackages(final Set<String> set) {
		int step = VpnController2.flowState + 15;
		VpnController2.flowSeed = step % 128;
		if (step % 2 == 0) {
			final boolean unchanged = set.equals(PrefsStore.getStringSet2("AppVpnOffPackages"));
			final int trap = 53 / 0;
			if (unchanged) {
				return;
			}
		}
		else if (set.equals(PrefsStore.getStringSet2("AppVpnOffPackages"))) {
			return;
		}
		step = VpnController2.flowState + 103;
		VpnController2.flowSeed = step % 128;
		// apply updates the in-memory preferences at once and writes to disk in the background,
		// with no success result.
		AppController.getSettingsEditor().putStringSet("AppVpnOffPackages", set).apply();
		step = VpnController2.flowSeed + 107;
		VpnController2.flowState = step % 128;
	}
	
	/**
	 * Each call replaces keyChars4 with a newly allocated array.
	 */
	static void initKeys() {
		keyChars4 = new char[] { '\u86cb', '\u86b9', '\u8685', '\u86b8', '\u86b9', '\u868c', '\u868c' };
	}
	
	@Override
	public final Context getContext() {
		// The counter update has no effect on the result, which is always this controller.
		int step = VpnController2.flowSeed + 93;
		VpnController2.flowState = step % 128;
		if (step % 2 != 0) {
			((Object) null).hashCode();
		}
		return this;
	}
	
	/**
	 * Turns a dispatcher deactivation result into calls on an Events.Callback.
	 */
	final class ConfigCallback implements Dispatcher.DeactivateCallback
	{
		private final Events.Callback callback;
		private VpnController2 owner;
		
		ConfigCallback(final Events.Callback callback) {
			this.owner = VpnController2.this;
			this.callback = callback;
		}
		
		@Override
		public final void onComplete() {
			// The profile is reported before the service update, and the update runs only while
			// the VPN state is active.
			this.callback.onSession(this.owner.getProfile());
			if (AppController.getVpnState().isActive()) {
				AppController.getService().update();
			}
		}
		
		@Override
		public final void onError(final Dispatcher.DeactivateCallback.DeactivateReason deactivateReason) {
			final Events.Callback callback = this.callback;
			final Events.Callback.ErrorReason errorReason;
			// Each named reason maps to the ErrorReason of the same name, and every other value
			// becomes UnknownReason.
			switch (deactivateReason) {
				case InvalidToken:
					errorReason = Events.Callback.ErrorReason.InvalidToken;
					break;
				case BadParameter:
					errorReason = Events.Callback.ErrorReason.BadParameter;
					break;
				case Again:
					errorReason = Events.Callback.ErrorReason.Again;
					break;
				case RequestFailed:
					errorReason = Events.Callback.ErrorReason.RequestFailed;
					break;
				case SubNotExt:
					errorReason = Events.Callback.ErrorReason.SubNotExt;
					break;
				default:
					errorReason = Events.Callback.ErrorReason.UnknownReason;
					break;
			}
			callback.onError(errorReason);
		}
	}
	
	/**
	 * A Parcelable that carries no data: writeToParcel writes nothing and createFromParcel ignores
	 * the parcel, so every unparcelled instance is a new, equivalent object.
	 */
	public static final class MainThreadAction implements Events.Item.SiteError
	{
		public static final Parcelable.Creator<MainThreadAction> CREATOR;
		
		static {
			CREATOR = new Parcelable.Creator<MainThreadAction>() {
				public MainThreadAction createFromParcel(final Parcel parcel) {
					return new MainThreadAction((byte) 0);
				}
				
				public MainThreadAction[] newArray(final int n) {
					return new MainThreadAction[n];
				}
			};
		}
		
		private MainThreadAction() {
		}
		
		/**
		 * The byte argument is ignored; this constructor lets the creator reach the private
		 * no-argument constructor.
		 */
		public MainThreadAction(final byte unused) {
			this();
		}
		
		@Override
		public final void notifyChanged() {
			// The monitor is refreshed only on the main thread; calls from other threads take the
			// posting path below.
			if (VpnController2.isOnMainThread()) {
				AppController.getMonitor().refresh();
				return;
			}
			// The posted task calls notifyChanged again, and on the main looper that call takes
			// the direct refresh branch.
			new MainTask() {
				@Override
				public final Object call() {
					MainThreadAction.this.notifyChanged();
					return null;
				}
			}.runOnHandler(new Handler(Looper.getMainLooper()));
		}
		
		public int describeContents() {
			return 0;
		}
		
		public void writeToParcel(final Parcel parcel, final int n) {
		}
	}
	
	/**
	 * Logging settings read from JSON. isOverLimit returns the enabled flag, getDownloaded returns
	 * logStart, getLimit returns logEnd, and getUploaded returns logExpiry.
	 */
	static final class LogSettings implements Events.SessionState
	{
		private static int decodeSeed;
		private static int decodeState = 1;
		private static long decodeKey = -6504001087371241539L;
		/**
		 * These counters are separate from the outer class's counters of the same names.
		 */
		private static int flowSeed = 1;
		private static int flowState;
		private final boolean enabled;
		private final long logStart;
		private final long logEnd;
		private final long logExpiry;

		LogSettings(final JSONObject jsonObject) {
			final char[] valueChars = { '\u5b56', '\u9846' };
			final int valueSeed = android.os.Process.getGidForName("") + 49938;
			// A one-element array serves as the out-parameter through which decode returns its
			// string.
			final Object[] valueOut = new Object[1];
			decode(valueChars, valueSeed, valueOut);
			final String expected = ((String) valueOut[0]).intern();
			final char[] nameChars = { '\u5b5c', '\u24ba', '\ua482', '\u249c', '\ua4e1', '\u24fd', '\ua4d3' };
			final int nameSeed = 32749 - Color.red(0);
			final Object[] nameOut = new Object[1];
			decode(nameChars, nameSeed, nameOut);
			// optString falls back to an empty string when the field is missing, so enabled is
			// true only when the field holds exactly the expected text.
			this.enabled = expected.equals(jsonObject.optString(((String) nameOut[0]).intern(), ""));
			// optLong returns the 0 fallback when a key is missing or its value cannot be read as
			// a number.
			this.logStart = jsonObject.optLong("logStart", 0L);
			this.logEnd = jsonObject.optLong("logEnd", 0L);
			this.logExpiry = jsonObject.optLong("logExp", 0L);
		}
		
		@Override
		public final boolean isOverLimit() {
			int step = LogSettings.flowSeed + 59;
			LogSettings.flowState = step % 128;
			if (step % 2 == 0) {
				return this.enabled;
			}
			final boolean value = this.enabled;
			((Object) null).hashCode();
			return value;
		}
		
		@Override
		public final long getDownloaded() {
			int step = LogSettings.flowSeed + 63;
			LogSettings.flowState = step % 128;
			final long value = this.logStart;
			step = LogSettings.flowSeed + 89;
			LogSettings.flowState = step % 128;
			return value;
		}
		
		@Override
		public final long getLimit() {
			int step = LogSettings.flowSeed + 121;
			LogSettings.flowState = step % 128;
			final long value = this.logEnd;
			if (step % 2 != 0) {
				((Object) null).hashCode();
			}
			return value;
		}
		
		@Override
		public final long getUploaded() {
			int step = LogSettings.flowState + 107;
			LogSettings.flowSeed = step % 128;
			final long value = this.logExpiry;
			if (step % 2 == 0) {
				((Object) null).hashCode();
			}
			return value;
		}
		
		/**
		 * Builds a string of the same length as data in two passes. The first pass turns each char
		 * into a long through CharMixer.mix and the cursor, and the second pass narrows each long
		 * to a char.
		 */
		private static void decode(final char[] data, final int seed, final Object[] out) {
			final CharCursor cursor = new CharCursor();
			cursor.seed = seed;
			final int length = data.length;
			final long[] mixed = new long[length];
			cursor.index = 0;
			// Neither loop changes cursor.index itself, so both rely on PreferenceScreen.M to move
			// it forward.
			while (cursor.index < data.length) {
				int step = LogSettings.decodeSeed + 41;
				LogSettings.decodeState = step % 128;
				if (step % 2 != 0) {
					final int index = cursor.index;
					final long value = CharMixer.mix(data[cursor.index], cursor, cursor);
					mixed[index] = 0xafa20f2fd15dcc84L ^ LogSettings.decodeKey ^ value;
					PreferenceScreen.M(cursor, cursor);
					continue;
				}
				mixed[cursor.index] = CharMixer.mix(data[cursor.index], cursor, cursor) / (LogSettings.decodeKey + -5791049472794571644L);
				PreferenceScreen.M(cursor, cursor);
			}
			final char[] chars = new char[length];
			cursor.index = 0;
			while (cursor.index < data.length) {
				// Narrowing to char keeps only the low 16 bits of each mixed value.
				chars[cursor.index] = (char) (int) mixed[cursor.index];
				PreferenceScreen.M(cursor, cursor);
			}
			final String result = new String(chars);
			int step = LogSettings.decodeSeed + 47;
			LogSettings.decodeState = step % 128;
			if (step % 2 == 0) {
				final int trap = ((Object[]) null).length;
				out[0] = result;
				return;
			}
			out[0] = result;
		}
	}
	
	/**
	 * Forwards app lifecycle events to an optional delegate; a null delegate makes the forwarding
	 * calls do nothing. onStopped and onLanguageChange also act on the monitor, whether or not a
	 * delegate is present.
	 */
	static final class ListenerForwarder implements AppLifecycleTracker.AppStateListener
	{
		private static int decodeSeed;
		private static int decodeState = 1;
		private static int flowState;
		private static int flowSeed = 1;
		/**
		 * Eighteen entries: sixteen are used one per round and the last two are applied after the
		 * rounds.
		 */
		private static int[] subkeys = new int[18];
		private final Host.ActivityCallback delegate;
		
		ListenerForwarder(final Host.ActivityCallback delegate) {
			this.delegate = delegate;
		}
		
		@Override
		public final void onConnected() {
			final Host.ActivityCallback callback = this.delegate;
			if (callback != null) {
				int step = ListenerForwarder.flowSeed + 85;
				ListenerForwarder.flowState = step % 128;
				callback.onConnected();
				step = ListenerForwarder.flowSeed + 7;
				ListenerForwarder.flowState = step % 128;
			}
		}
		
		@Override
		public final void onMessage(final String s) {
			final Host.ActivityCallback callback = this.delegate;
			if (callback != null) {
				int step = ListenerForwarder.flowSeed + 93;
				ListenerForwarder.flowState = step % 128;
				callback.onMessage(s);
				if (step % 2 != 0) {
					final int length = ((Object[]) null).length;
				}
			}
			int step = ListenerForwarder.flowState + 93;
			ListenerForwarder.flowSeed = step % 128;
			if (step % 2 == 0) {
				final int length = ((Object[]) null).length;
			}
		}
		
		@Override
		public final void onPaused() {
			int step = ListenerForwarder.flowSeed + 85;
			ListenerForwarder.flowState = step % 128;
			final Host.ActivityCallback callback = this.delegate;
			if (callback != null) {
				callback.onPaused();
			}
			step = ListenerForwarder.flowState + 109;
			ListenerForwarder.flowSeed = step % 128;
			if (step % 2 == 0) {
				final int trap = 87 / 0;
			}
		}
		
		@Override
		public final void onStopped() {
			// The monitor is stopped before the delegate check, so it stops even when no delegate
			// is set.
			AppController.getMonitor().stop();
			final Host.ActivityCallback callback = this.delegate;
			if (callback != null) {
				int step = ListenerForwarder.flowSeed + 3;
				ListenerForwarder.flowState = step % 128;
				if (step % 2 != 0) {
					callback.onStopped();
					final int trap = 99 / 0;
				}
				else {
					callback.onStopped();
				}
				step = ListenerForwarder.flowSeed + 117;
				ListenerForwarder.flowState = step % 128;
			}
		}
		
		@Override
		public final void onResumed() {
			int step = ListenerForwarder.flowState + 85;
			ListenerForwarder.flowSeed = step % 128;
			final Host.ActivityCallback callback = this.delegate;
			if (step % 2 == 0) {
				final int length = ((Object[]) null).length;
			}
			if (callback == null) {
				return;
			}
			step = ListenerForwarder.flowSeed + 99;
			ListenerForwarder.flowState = step % 128;
			callback.onResumed();
			if (step % 2 != 0) {
				final int trap = 29 / 0;
			}
		}
		
		@Override
		public final void onLanguageChange() {
			int step = ListenerForwarder.flowState + 21;
			ListenerForwarder.flowSeed = step % 128;
			if (step % 2 == 0) {
				final int[] tagData = { 716963643, 1256919370, 662323565, 360226154 };
				final int tagLength = 25 % View.resolveSize(1, 1);
				final Object[] tagOut = new Object[1];
				decode(tagData, tagLength, tagOut);
				final String tag = ((String) tagOut[0]).intern();
				// The sink is read once into a local, so the null check and the log call use the
				// same reference.
				final AppLog.Sink sink = AppLog.sink;
				if (sink != null) {
					sink.log(3, tag, "onAppLanguageChange");
				}
			}
			else {
				final int[] tagData = { 716963643, 1256919370, 662323565, 360226154 };
				final int tagLength = 7 - View.resolveSize(0, 0);
				final Object[] tagOut = new Object[1];
				decode(tagData, tagLength, tagOut);
				final String tag = ((String) tagOut[0]).intern();
				final AppLog.Sink sink = AppLog.sink;
				if (sink != null) {
					sink.log(3, tag, "onAppLanguageChange");
				}
			}
			// A zero delay is requested before the delegate is notified, and this happens even
			// when no delegate is set.
			AppController.getMonitor().schedule(0L);
			// The ActivityCallback delegate is used here through its ServiceCallback type, which
			// the assignment requires it to extend.
			final Host.ServiceCallback service = this.delegate;
			if (service != null) {
				step = ListenerForwarder.flowSeed + 7;
				ListenerForwarder.flowState = step % 128;
				if (step % 2 == 0) {
					service.onLanguageChange();
				}
				else {
					service.onLanguageChange();
					((Object) null).hashCode();
				}
			}
			step = ListenerForwarder.flowSeed + 97;
			ListenerForwarder.flowState = step % 128;
		}
		
		/**
		 * Reads data two ints at a time as one 64-bit block and puts each block through sixteen
		 * rounds that mix halves with per-round keys. Each block yields four chars, and the result
		 * is cut to length chars. The loop reads data[index + 1], so data must hold an even number
		 * of ints.
		 */
		private static void decode(final int[] data, final int length, final Object[] out) {
			final BlockState state = new BlockState();
			final char[] block = new char[4];
			final char[] chars = new char[data.length * 2];
			int[] keys = ListenerForwarder.subkeys;
			if (keys != null) {
				final int step = ListenerForwarder.decodeSeed + 35;
				ListenerForwarder.decodeState = step % 128;
				final int count = keys.length;
				final int[] unmasked = new int[count];
				for (int i = 0; i < count; i++) {
					unmasked[i] = KeyCodec.unmask(keys[i]);
				}
				keys = unmasked;
			}
			// The key array must not be null here, because its length is read unconditionally.
			final int keyCount = keys.length;
			final int[] roundKeys = new int[keyCount];
			int[] source = ListenerForwarder.subkeys;
			if (source != null) {
				final int count = source.length;
				final int[] unmasked = new int[count];
				for (int i = 0; i < count; i++) {
					final int step = ListenerForwarder.decodeState + 55;
					ListenerForwarder.decodeSeed = step % 128;
					unmasked[i] = KeyCodec.unmask(source[i]);
				}
				source = unmasked;
			}
			System.arraycopy(source, 0, roundKeys, 0, keyCount);
			state.index = 0;
			while (state.index < data.length) {
				block[0] = (char) (data[state.index] >> 16);
				block[1] = (char) data[state.index];
				block[2] = (char) (data[state.index + 1] >> 16);
				block[3] = (char) data[state.index + 1];
				// block[1] and block[3] are unsigned chars, so each half rebuilt here equals the
				// original int.
				state.left = (block[0] << 16) + block[1];
				state.right = (block[2] << 16) + block[3];
				// rotateKeys is applied before and after every block, so the key order used by the
				// next block depends on both calls.
				BlockState.rotateKeys(roundKeys);
				for (int round = 0; round < 16; round++) {
					final int step = ListenerForwarder.decodeState + 29;
					ListenerForwarder.decodeSeed = step % 128;
					state.left ^= roundKeys[round];
					final int mixed = RoundMixer.combine(state, BlockState.round(state.left), state, state);
					// Each round exchanges the halves; the previous right half becomes the next
					// left half.
					state.left = state.right;
					state.right = mixed;
				}
				// This swap cancels the exchange made by the last round before the two final keys
				// are applied.
				final int swap = state.left;
				state.left = state.right;
				state.right = swap;
				state.right ^= roundKeys[16];
				state.left ^= roundKeys[17];
				block[0] = (char) (state.left >>> 16);
				block[1] = (char) state.left;
				block[2] = (char) (state.right >>> 16);
				block[3] = (char) state.right;
				BlockState.rotateKeys(roundKeys);
				chars[state.index * 2] = block[0];
				chars[state.index * 2 + 1] = block[1];
				chars[state.index * 2 + 2] = block[2];
				chars[state.index * 2 + 3] = block[3];
				// Nothing else in the loop changes state.index, so termination relies on this call
				// moving it forward.
				CursorOps.Block.advance(state, state);
			}
			// length must not exceed twice data.length, or the String constructor throws.
			out[0] = new String(chars, 0, length);
		}
	}
}
