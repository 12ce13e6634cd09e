/*
 * Keeps the VPN service's foreground notification in step with VPN state, subscription, locale and
 * notification-block changes, and turns deactivate results into error-callback reasons.
 * EventDispatcher, built from the controller, a notification provider and a Tracker, creates a
 * ForegroundNotifier and returns it as the tunnel listener. The notifier learns the bound Service
 * through onServiceBound, then rebuilds or removes the foreground notification on each change
 * event. Its shared state is the bound service, the last notification channel id and whether
 * foreground was started; nothing is shown until a service is bound. MainThreadAction moves a
 * monitor update onto the main thread.
 */
package app.vpn;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.google.android.gms.common.api.GoogleApiActivity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class VpnController2 extends AppController implements VpnClient, Dispatcher.SessionListener,
		JsonRequest.Validator, Scheduler.SubscriptionDetailListener,
		Receiver.TimerListener, Listener.BrowsingListener, Listener.TrackingListener,
		Listener.GatewayListener, SharedPreferences.OnSharedPreferenceChangeListener,
		AppOpsManager.OnOpChangedListener {

	private static char[] charTable;
	/**
	 * Copy-on-write sets let listeners be added or removed while another thread is iterating them,
	 * at the cost of copying on every change.
	 */
	private final Set<Events.BaseListener> listeners = new CopyOnWriteArraySet<>();
	private final Tracker handler = new Tracker(this);
	private final Set<Events.ActionListener> clientListeners = new CopyOnWriteArraySet<>();
	private final WatchdogService2.Callback settings;
	private final Events.TrafficStats2 config;

	/**
	 * Carries no state, so parcelling writes nothing and unparcelling just builds a fresh
	 * instance.
	 */
	public static final class MainThreadAction implements Events.SplitTunnelController.ExclusionListener {

		@Override
		public final void notifyChanged() {
			// On the main thread the monitor is updated at once; otherwise the method re-enters
			// itself through a task run on a main-looper Handler, where this first branch is
			// taken.
			if (VpnController2.isOnMainThread()) {
				AppController.getMonitor().update();
				return;
			}

			MainThreadAction self = this;
			new HandlerBlockingTask() {
				@Override
				public final Object call() {
					self.notifyChanged();
					return null;
				}
			}.runOnHandler(new Handler(Looper.getMainLooper()));
		}

		public static final Parcelable.Creator<MainThreadAction> CREATOR = new Parcelable.Creator() {
			@Override
			public Object createFromParcel(Parcel parcel) {
				return new MainThreadAction((byte) 0);
			}

			@Override public Object[] newArray(int size) {
				return new MainThreadAction[size];
			}
		};

		@Override public final int describeContents() { return 0; }

		@Override public final void writeToParcel(Parcel parcel, int flags) {}

		private MainThreadAction() {
		}

		public MainThreadAction(byte flag) {
			this();
		}

	}

	/**
	 * Bridges a deactivate request to an ErrorCallback: success reports the current profile,
	 * failure reports a translated reason.
	 */
	final class ConfigCallback implements Dispatcher.DeactivateCallback {
		private final Events.ErrorCallback callback;

		ConfigCallback(Events.ErrorCallback callback1) {
			callback = callback1;
		}

		@Override
		public final void onComplete() {
			callback.onSession(getProfile());
			// The service is refreshed only while the VPN state is active, so an inactive tunnel
			// is not touched after a profile change.
			if (getVpnState().isActive()) {
				AppController.getService().refresh();
			}

		}

		@Override
		public final void onError(Dispatcher.DeactivateCallback.DeactivateReason reason) {
			Events.ErrorCallback callback2 = this.callback;
			Events.ErrorCallback.ErrorReason reason2;
			// Reasons map one-to-one by name; any reason not listed here becomes UnknownReason
			// rather than failing.
			switch(reason) {
				case InvalidToken:
					reason2 = Events.ErrorCallback.ErrorReason.InvalidToken;
					break;
				case BadParameter:
					reason2 = Events.ErrorCallback.ErrorReason.BadParameter;
					break;
				case Again:
					reason2 = Events.ErrorCallback.ErrorReason.Again;
					break;
				case RequestFailed:
					reason2 = Events.ErrorCallback.ErrorReason.RequestFailed;
					break;
				case SubNotExt:
					reason2 = Events.ErrorCallback.ErrorReason.SubNotExt;
					break;
				default:
					reason2 = Events.ErrorCallback.ErrorReason.UnknownReason;
			}

			callback2.onError(reason2);
		}
	}

	/**
	 * Every event it subscribes to calls onTunnelChanged(false), so those events only refresh a
	 * notification that is already in the foreground and never start one.
	 */
	static final class ForegroundNotifier implements VpnControlService.TunnelController.TunnelListener {
		private static boolean useByteInput = true;
		private static boolean useCharInput = true;
		private static char[] table = {'\u2148', '\u2159', '\u2160', '\u21be', '\u2162', '\u2165', '\u2161'};
		private static int keySeed = 1239097845;
		private final Events.NotificationProvider config;
		private final Tracker notifier;
		private Service service;
		private String channelId;
		/**
		 * The id argument is ignored; each call builds a fresh notification from the provider so
		 * the posted content reflects current state.
		 */
		private final VpnClient.NotificationFactory notificationFactory = new VpnClient.NotificationFactory() {
			@Override
			public final Notification create(int id) {
				return config.buildNotification();
			}
		};
		/**
		 * Set only after startForeground succeeds and cleared in stopForegroundService; it lets
		 * later change events keep the notification up.
		 */
		private boolean foregroundStarted;

		ForegroundNotifier(VpnController2 controller, Events.NotificationProvider provider, Tracker tracker) {
			config = provider;
			notifier = tracker;
			AppController.getVpnState().addTimerListener(new Receiver.TimerListener() {
				@Override public final void onStatusChanged(int status) {
					ForegroundNotifier.this.onTunnelChanged(false);
				}

				@Override public final void onStopped(boolean stopped, VpnClient.DisconnectReason reason) {
					ForegroundNotifier.this.onTunnelChanged(false);
				}

				@Override public final void onTick(long remaining) {}
			});
			AppController.getConfig().addChangeListener(new Scheduler.SubscriptionChangeListener() {
				@Override public final void onSubscriptionChanged(boolean active, boolean changed) {
					if (changed) {
						ForegroundNotifier.this.onTunnelChanged(false);
					}

				}
			});
			controller.addListener(new VpnClient.ChangeListener() {
				@Override public final void onChanged() {
					ForegroundNotifier.this.onTunnelChanged(false);
				}
			});
			// Locale changes always trigger a refresh; the two block-state actions exist only from
			// API 28, so they are added conditionally.
			IntentFilter filter = new IntentFilter("android.intent.action.LOCALE_CHANGED");
			if (Build.VERSION.SDK_INT >= 28) {
				filter.addAction("android.app.action.NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED");
				filter.addAction("android.app.action.APP_BLOCK_STATE_CHANGED");
			}

			controller.getApplicationContext().registerReceiver(new BroadcastReceiver() {
				@Override public final void onReceive(Context context, Intent intent) {
					if (Build.VERSION.SDK_INT >= 28) {
						// A channel block change for another channel is ignored; with channelId
						// "a" and an extra of "b", the receiver returns without refreshing.
						if ("android.app.action.NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED".equals(intent.getAction())) {
							String stringExtra = intent.getStringExtra("android.app.extra.NOTIFICATION_CHANNEL_ID");
							if (!TextUtils.equals(channelId, stringExtra)) {
								return;
							}
						} else if ("android.app.action.APP_BLOCK_STATE_CHANGED".equals(intent.getAction())) {
							// Only an unblock (BLOCKED_STATE false) refreshes; blocking the app
							// returns early.
							boolean booleanExtra = intent.getBooleanExtra("android.app.extra.BLOCKED_STATE", false);
							if (booleanExtra) {
								return;
							}
						}
					}

					ForegroundNotifier.this.onTunnelChanged(false);
				}
			}, filter);
		}

		@Override
		public final void onServiceBound(Service service1) {
			this.service = service1;
		}

		@Override
		public final void onServiceUnbound(Service service) {
			// An unbind for a service other than the one stored is ignored, so a stale unbind
			// cannot tear down the current foreground state.
			if (this.service != service) {
				return;
			}
			this.stopForegroundService();
			this.service = null;
		}

		@Override
		public final void onTunnelChanged(boolean active) {
			// Before a service is bound there is nothing to call startForeground on, so every
			// change is dropped.
			if (this.service == null) {
				return;
			}

			Notification notification = null;
			// && binds tighter than ||. A notification is built when active, or when the VPN is on
			// while already in the foreground, so a re-check keeps the existing notification up.
			if (active || AppController.getVpnState().isEnabled() && foregroundStarted) {
				notification = config.buildNotification();
			}

			if (notification != null) {
				try {
					if (Build.VERSION.SDK_INT >= 29) {
						// The same id 48 is used here and for the Tracker submission, so both
						// refer to one notification slot.
						service.startForeground(48, notification, VpnControlService.getForegroundServiceFlags(service));
					} else {
						service.startForeground(48, notification);
					}

					notifier.submit(48, notificationFactory);
					foregroundStarted = true;
				} catch (IllegalStateException ise) {
					byte[] bytes = {-121, -122, -123, -124, -125, -126, -127};
					int offset = (ViewConfiguration.getDoubleTapTimeout() >> 16) + 127;
					Object[] out = new Object[1];
					decodeString(bytes, null, null, offset, out);
					String simpleName = ((String) out[0]).intern();
					String msg = ise.toString();
					AppLog.LogSink logSink = AppLog.sink;
					if (logSink != null) {
						logSink.log(5, simpleName, msg);
					}
				} catch (SecurityException se) {
					// Below API 34 the SecurityException propagates to the caller; from 34 on it
					// is logged and reported instead of crashing.
					if (Build.VERSION.SDK_INT < 34) {
						throw se;
					}

					byte[] bytes = {-121, -122, -123, -124, -125, -126, -127};
					int offset = (android.os.Process.myTid() >> 22) + 127;
					Object[] out = new Object[1];
					decodeString(bytes, null, null, offset, out);
					String simpleName = ((String) out[0]).intern();
					String msg = se.toString();
					AppLog.LogSink logSink = AppLog.sink;
					if (logSink != null) {
						logSink.log(5, simpleName, msg);
					}

					CrashLogger.reportError("vpnerror:startforeground", se, null);
				}

				// The channel id is recorded even if startForeground threw, and the block-state
				// receiver compares incoming channel ids against it.
				if (Build.VERSION.SDK_INT >= 28) {
					channelId = notification.getChannelId();
				}
			}
			// This runs after any start, so a call with active true while the VPN is disabled
			// shows the notification and then immediately removes it.
			if (!AppController.getVpnState().isEnabled()) {
				stopForegroundService();
			}
		}

		/**
		 * Callers reach this only with a non-null service: onServiceUnbound has matched it, and
		 * onTunnelChanged returned early when it was null.
		 */
		private void stopForegroundService() {
			Service service = this.service;
			config.shouldShow();
			// Passing true also removes the notification; resetting foregroundStarted then stops
			// passive events from bringing it back.
			service.stopForeground(true);
			this.notifier.acknowledge(config.getIconRes());
			foregroundStarted = false;
		}

		// Decodes an obfuscated string from one of the given inputs into out[0].
		private static void decodeString(byte[] bytes, char[] chars, int[] ints, int offset, Object[] out) {
			DecodeState state = new DecodeState();
			// The static table is passed through CharMapper into a new array, so the stored table
			// itself is never altered.
			char[] mappedTable = table;
			if (mappedTable != null) {
				int length = mappedTable.length;
				char[] mapped = new char[length];
				for (int index = 0; index < length; index++) {
					mapped[index] = CharMapper.map(mappedTable[index]);
				}
				mappedTable = mapped;
			}
			// The key comes from KeyUtil on the fixed seed, and every output character is a table
			// entry minus this key.
			int key = KeyUtil.derive(keySeed);
			if (useByteInput) {
				state.length = bytes.length;
				char[] result = new char[state.length];
				state.index = 0;
				while (state.index < state.length) {
					// Input is read from its last element backwards; each value is shifted by
					// offset to index the mapped table, adding offset on the byte path and
					// subtracting it on the char and int paths.
					result[state.index] = (char) (mappedTable[bytes[state.length - 1 - state.index] + offset] - key);
					GoogleApiActivity.o(state, state);
				}
				out[0] = new String(result);
				return;
			}
			if (useCharInput) {
				state.length = chars.length;
				char[] result = new char[state.length];
				state.index = 0;
				while (state.index < state.length) {
					result[state.index] = (char) (mappedTable[chars[state.length - 1 - state.index] - offset] - key);
					GoogleApiActivity.o(state, state);
				}
				out[0] = new String(result);
				return;
			}
			// This path advances the index itself, one step per character.
			state.length = ints.length;
			char[] result = new char[state.length];
			state.index = 0;
			while (state.index < state.length) {
				result[state.index] = (char) (mappedTable[ints[state.length - 1 - state.index] - offset] - key);
				state.index = state.index + 1;
			}
			out[0] = new String(result);
		}
	}

	/**
	 * Routes tunnel events to the newest entry of the pending deque, and to the ForegroundNotifier
	 * it owns and returns from getComponents.
	 */
	static final class EventDispatcher extends VpnControlService.TunnelController {
		private final ForegroundNotifier delegate;
		final Context context;
		/**
		 * Only the last element is ever acted on; with an empty deque, reportError, setState and
		 * onBindFailed do nothing beyond the super call.
		 */
		final Deque<Events.SplitTunnelController> pending = new ArrayDeque<>();
		int lastSdkLevel = 0;

		EventDispatcher(VpnController2 controller, Events.NotificationProvider provider,
						Tracker tracker) {
			context = controller;
			delegate = new ForegroundNotifier(controller, provider, tracker);
		}

		@Override
		public final VpnControlService.TunnelController.TunnelListener getComponents() {
			return delegate;
		}

		@Override
		public final void reportError(Events.SplitTunnelController.ExclusionError error) {
			if (!pending.isEmpty()) {
				pending.getLast().setErrorListener(error);
			}

		}

		@Override
		public final void setState(int state) {
			super.setState(state);
			if (Build.VERSION.SDK_INT >= 29) {
				// From API 29, a state is forwarded only when it differs from the previous one,
				// except that 0 is always forwarded; states 2, 2, 0, 0 forward 2, then 0, then 0
				// again.
				if (!pending.isEmpty() && (state != lastSdkLevel || state == 0)) {
					pending.getLast().setFlags(state);
				}
				// Updated only on API 29 and above, so below that the comparison value stays at
				// its initial 0.
				lastSdkLevel = state;
			}
		}

		@Override
		public final void onBindFailed() {
			if (!pending.isEmpty()) {
				pending.getLast().clearExclusions();
			}

		}

	}
}
