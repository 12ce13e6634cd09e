/*
 * Runs the app under Robolectric as a scripted user session and prints what each screen shows.
 * main passes the target through a system property to JUnitCore, which runs Launch's single test.
 * start builds the first intent and the queue of clicks, then calls follow once per requested
 * start. follow launches the intent and then alternates tap and settle. settle drains the
 * activities Robolectric recorded as started, pushes them with push, pops and destroys finished
 * ones, and hands results down the stack. The state shared between these steps is the back stack,
 * the screen counter (capped at 40), the map of notifications already printed and the reported
 * flag. show writes screenshots and prints the on-screen texts.
 */
package app.vpn;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program under Robolectric as the host would: the Application from the manifest, then
 * the launcher activity (or the activity class or intent action given as the first argument; an
 * action only a receiver of the app handles is sent as a broadcast), and each activity that one
 * starts in turn, on a back stack: a screen that finishes returns to the one below it, which gets
 * its result. Prints the texts on screen, the notifications posted and the services started, and
 * saves a PNG screenshot of each screen under target/. With -Dclick=a,b,... it does, in turn, what a
 * user does (see {@link Launch#tap}) and lets 20 s pass; the system's VPN consent is answered OK. With
 * -Dstarts=N it starts the program N times in the same process, so the app's data stays. Not part
 * of the test run: README.md gives the command.
 */
public final class StartProgram {

    /**
     * JUnitCore creates Launch itself and cannot pass it arguments, so the target travels in the
     * start.target property; an empty value means the launcher activity.
     */
    public static void main(String[] args) {
        System.setProperty("start.target", args.length > 0 ? args[0] : "");
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits with 0 only when the run passed, so a shell script can test the outcome; the
        // traces of any failures are printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics make View.draw paint real pixels, so the screenshots are not blank.
     * PostedNotifications is installed as a shadow, and its LAST map is what report and
     * tapNotification read.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = PostedNotifications.class)
    public static class Launch {

        /** What the system's VPN consent dialog is asked as; the run answers it as a user who taps OK. */
        private static final ComponentName CONSENT = new ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");

        /** An activity of the back stack: who started it, for which result, its screen number. */
        private static final class Entry {
            ActivityController<? extends Activity> controller;
            Intent intent;
            /**
             * The entry that was on top when this one started. It gets the result only if it is
             * directly below when this one finishes.
             */
            Entry caller;
            /**
             * Results are delivered only for a code of 0 or more; a negative code gets none.
             */
            int requestCode;
            /**
             * The file name stem, such as "screen2" or "start2-screen1"; the numbering follows the
             * screens counter.
             */
            String shot;
            /**
             * Counts the later screenshots of the same screen, so names run "screen2-tap1", then
             * "screen2-back2".
             */
            int shots;
        }

        /**
         * The head of the deque is the top of the back stack, so push, peek and pop all act on the
         * shown activity.
         */
        private final Deque<Entry> stack = new ArrayDeque<>();
        /**
         * The notification last printed for each id. It is compared by identity, so an id is
         * printed again only when a new Notification object is posted under it.
         */
        private final Map<Integer, Notification> posted = new HashMap<>();
        /**
         * Screens pushed in the current start. It is reset for each start, and both settle and
         * follow stop at 40 so that a screen which keeps relaunching ends the run.
         */
        private int screens;
        /**
         * Set when a report prints anything or a screen starts; follow clears it after a broadcast
         * to tell whether that broadcast had any effect.
         */
        private boolean reported;

        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // Until the consent is answered, prepare reports that consent is needed, so the first
            // connection goes through the consent path once.
            ShadowVpnService.setPrepareResult(new Intent().setComponent(CONSENT));
            String target = System.getProperty("start.target", "");
            Intent intent;
            // Example: "" uses the launcher; "intent:..." is parsed with its extras;
            // "app.vpn.SiteSelectActivity" loads as a class and is started explicitly; any other
            // string is taken as an action.
            if (target.isEmpty()) {
                intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            } else if (target.startsWith("intent:")) {
                intent = Intent.parseUri(target, 0); // an action with extras, as the system sends it
            } else if (isClass(target)) {
                intent = new Intent().setClassName(app, target);
            } else {
                intent = new Intent(target);
            }
            // Restricting the intent to the app's package keeps resolution, and the broadcast test
            // in follow, within the app.
            intent.setPackage(app.getPackageName());
            PermissionInfo fineLocation = new PermissionInfo(); // a platform permission, which Robolectric does not define
            fineLocation.name = Manifest.permission.ACCESS_FINE_LOCATION;
            fineLocation.group = "android.permission-group.LOCATION";
            // Registering the permission lets the app's lookups of it find an entry with its
            // group.
            shadowOf(app.getPackageManager()).addPermissionInfo(fineLocation);
            Deque<String> clicks = new ArrayDeque<>();
            for (String click : System.getProperty("click", "").split(",")) {
                if (click.matches("[0-9.]+") && !clicks.isEmpty() && clicks.peekLast().matches(".*@[0-9.]+")) {
                    clicks.add(clicks.pollLast() + "," + click); // the second fraction of "view@x,y"
                } else if (!click.isEmpty()) {
                    clicks.add(click);
                }
            }
            // -Dwait=S: the program runs S seconds (real time) before its first screen, to reach its back end.
            for (long end = System.currentTimeMillis() + Long.getLong("wait", 0) * 1000; System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            // All starts share the same clicks deque, so clicks used in an earlier start are not
            // repeated in later ones. The app's data and the posted map also carry over; only the
            // stack and the counter are reset.
            for (int run = 1; run <= Integer.getInteger("starts", 1); run++) {
                System.out.println("=== Start " + run);
                stack.clear();
                screens = 0;
                // The copy keeps the flag that follow adds from building up on the original
                // intent.
                follow(new Intent(intent), clicks, run == 1 ? "screen" : "start" + run + "-screen");
            }
        }

        /** Starts the intent, then taps in turn, following the activities the program starts and finishes. */
        private void follow(Intent intent, Deque<String> clicks, String prefix) throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // Prints whatever the Application posted or started while it was being created, before
            // the first screen.
            report(app);
            List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
            // An intent is broadcast only when no activity of the app resolves it and at least one
            // receiver does; anything else is started as an activity.
            if (app.getPackageManager().resolveActivity(intent, 0) == null && !receivers.isEmpty()) {
                System.out.println("== Broadcast " + intent.getAction()); // an action only a receiver of the app handles
                for (ResolveInfo receiver : receivers) {
                    System.out.println("-- Received by " + receiver.activityInfo.name);
                }
                app.sendBroadcast(intent);
                // Cleared after sending, so a report from before the broadcast does not count as
                // its effect.
                reported = false;
                settle(prefix, null);
                if (!reported) {
                    System.out.println("-- Nothing posted or started");
                }
            } else {
                // The intent is started from the Application context rather than an activity,
                // which Android allows only with FLAG_ACTIVITY_NEW_TASK.
                app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                settle(prefix, null);
            }
            while (!clicks.isEmpty() && screens < 40) {
                String click = clicks.poll();
                Entry top = stack.peek();
                // With no screen left the activity is null; tap still handles notification and
                // alarm steps then, and throws for anything else.
                Activity activity = top == null ? null : top.controller.get();
                tap(activity, click);
                System.out.println("-- After tapping " + click);
                // settle gets the entry that was tapped so it can take a screenshot of it if it is
                // still on top afterwards.
                settle(prefix, top);
            }
        }

        /** Lets 20 s pass, prints what was posted, starts what was started and returns from what finished. */
        private void settle(String prefix, Entry tapped) throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // Advances the virtual clock by 20 s, which runs delayed posts such as timeouts and
            // animations.
            looper.idleFor(Duration.ofSeconds(20));
            // If the tapped screen is gone or finishing, its successor is shown by push or by the
            // Back handling below instead.
            if (tapped != null && stack.peek() == tapped && !tapped.controller.get().isFinishing()) {
                show(tapped, "-tap");
            }
            // Each pass handles what the previous one started or finished. The loop stops after a
            // pass that changes nothing.
            for (boolean changed = true; changed && screens < 40; ) {
                changed = false;
                report(app);
                Deque<ShadowActivity.IntentForResult> started = new ArrayDeque<>();
                // Pushing reverses the order in which Robolectric hands out the recorded intents,
                // and the loop below walks them in that reversed order.
                for (ShadowActivity.IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
                    started.push(next);
                }
                // Clears the recorded starts so that intents already handled are not seen again in
                // the next pass.
                shadowOf(app).clearNextStartedActivities();
                Entry caller = stack.peek();
                // A caller that finished while starting another is removed first, so the new
                // screen goes on top of the one below it. This happens only when something was
                // started.
                while (caller != null && caller.controller.get().isFinishing() && !started.isEmpty()) {
                    destroy(stack.pop()); // finished as it started another: the new one is on top
                    caller = stack.peek();
                }
                for (ShadowActivity.IntentForResult next : started) {
                    changed = true;
                    if (CONSENT.equals(next.intent.getComponent())) {
                        System.out.println("== The system's VPN consent dialog: OK");
                        // With no prepare intent set, later calls to prepare report that consent
                        // is already given, so the dialog comes only once.
                        ShadowVpnService.setPrepareResult(null);
                        shadowOf(caller.controller.get()).receiveResult(next.intent, Activity.RESULT_OK, null);
                        continue;
                    }
                    reported = true;
                    ResolveInfo info = app.getPackageManager().resolveActivity(next.intent, 0);
                    if (info == null) {
                        // The intent resolves to no activity of the app, so nothing is pushed and
                        // the current top stays.
                        System.out.println("== Leaves the program: " + next.intent); // an outside app's (store, browser, mail)
                        continue;
                    }
                    if (caller != null && !caller.controller.get().isFinishing()) {
                        // The screen below is only paused, as Android does when another activity
                        // covers it.
                        caller.controller.pause();
                    }
                    // The new entry becomes the caller, so a second screen started in the same
                    // pass pauses it and returns to it.
                    caller = push(info, next, caller, prefix);
                }
                looper.idle();
                Entry top = stack.peek();
                // More starts were recorded while idling, so the next pass pushes them before any
                // finished top is popped.
                if (shadowOf(app).peekNextStartedActivityForResult() != null) {
                    changed = true; // it started another as it finished: that one comes on top first
                } else if (top != null && top.controller.get().isFinishing()) {
                    changed = true;
                    destroy(stack.pop());
                    Entry back = stack.peek();
                    if (back != null) {
                        Activity finished = top.controller.get();
                        // The result goes down only to the screen that started this one, and only
                        // if it asked for a result.
                        if (top.caller == back && top.requestCode >= 0) {
                            shadowOf(back.controller.get()).receiveResult(top.intent,
                                    shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                        }
                        back.controller.resume();
                        looper.idle();
                        System.out.println("== Back to " + back.shot + ": " + back.controller.get().getClass().getName());
                        show(back, "-back");
                    } else {
                        // The stack is empty; the next pass finds nothing to do, and taps after
                        // this point throw.
                        System.out.println("== No screen of the program is left");
                    }
                }
            }
        }

        private Entry push(ResolveInfo info, ShadowActivity.IntentForResult started, Entry caller, String prefix) throws Exception {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            Entry entry = new Entry();
            entry.intent = started.intent;
            entry.caller = caller;
            entry.requestCode = started.requestCode;
            // The counter is incremented before use, so the first screen of a start is "screen1".
            entry.shot = prefix + ++screens;
            entry.controller = Robolectric.buildActivity(type, started.intent).create();
            // As on Android, an activity that finishes in onCreate gets no onStart or onResume
            // (Robolectric's setup() would run them).
            if (!entry.controller.get().isFinishing()) {
                entry.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            }
            stack.push(entry);
            // Runs the work posted during the lifecycle so that the screenshot shows the screen
            // after it has settled.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== Screen " + screens + ": " + type.getName());
            show(entry, "");
            return entry;
        }

        /**
         * Skips an activity that is already destroyed, so destroying it twice through its
         * controller is avoided.
         */
        private static void destroy(Entry entry) {
            ActivityController<? extends Activity> controller = entry.controller;
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }

        /** Prints each service started and notification posted since the last report, and whether it still shows. */
        private void report(Application app) {
            Deque<String> services = new ArrayDeque<>();
            // Started services are taken one at a time and pushed, then printed in the reverse of
            // the order taken.
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                services.push("-- Service started: " + service.getComponent().getClassName());
            }
            services.forEach(System.out::println);
            reported |= !services.isEmpty();
            // The ids still shown at this point, so that an id posted and cancelled since the last
            // report is marked as removed.
            Set<Integer> shown = Arrays.stream(app.getSystemService(NotificationManager.class).getActiveNotifications())
                    .map(StatusBarNotification::getId).collect(Collectors.toSet());
            for (Map.Entry<Integer, Notification> last : PostedNotifications.LAST.entrySet()) {
                Notification notification = last.getValue();
                // put returns the previous value, so a notification is printed the first time it
                // appears and whenever a new object replaces it under the same id.
                if (posted.put(last.getKey(), notification) != notification) {
                    StringBuilder line = new StringBuilder("-- Notification " + last.getKey() + ": "
                            + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                            + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                    for (Notification.Action action : actions(notification)) {
                        line.append(" [").append(action.title).append(']');
                    }
                    System.out.println(line + (shown.contains(last.getKey()) ? "" : " (since removed)"));
                    reported = true;
                }
            }
        }

        private void show(Entry entry, String step) throws Exception {
            // Example: shot "screen2", step "-tap", with no earlier extra shots, gives
            // "screen2-tap1". An empty step keeps the name "screen2".
            String name = entry.shot + (step.isEmpty() ? "" : step + ++entry.shots);
            show(entry.controller.get().getWindow().getDecorView(), name);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a dialog that is currently showing gets its own "-dialog" screenshot next to
            // the screen's.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("-- Dialog");
                show(dialog.getWindow().getDecorView(), name + "-dialog");
            }
        }

        /**
         * One step of a user: "back" presses Back; "menu:Title" opens the options menu and taps that item;
         * "notification:Text" taps the posted notification, or its action button, with that text;
         * "id=text" types the text into that field; "name@x,y" taps that point of the view (fractions of its
         * size); any other name taps the view with that id name or text, scrolled into sight.
         */
        private static void tap(Activity activity, String target) throws Exception {
            // Notification and alarm steps act on the system, so they work even when there is no
            // screen.
            if (target.startsWith("notification:")) {
                tapNotification(target.substring("notification:".length()));
                return;
            }
            if (target.equals("alarms")) { // the app's alarms go off: the system sends each one's PendingIntent
                for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
                    alarm.operation.send();
                }
                return;
            }
            if (activity == null) {
                throw new IllegalStateException("No screen to tap: " + target);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // While a dialog is showing, key presses go to it, and taps try its views before the
            // activity's.
            boolean inDialog = dialog != null && dialog.isShowing();
            if (target.equals("back")) {
                // A Back press is a key down followed by a key up; both events are sent.
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                    if (inDialog) {
                        dialog.dispatchKeyEvent(key);
                    } else {
                        activity.dispatchKeyEvent(key);
                    }
                }
                return;
            }
            if (target.startsWith("menu:")) {
                tapMenu(activity, target.substring("menu:".length()));
                return;
            }
            Matcher point = Pattern.compile("(.+)@([0-9.]+),([0-9.]+)").matcher(target);
            // The name is the part before "@" for a point, the part before "=" for typing, or the
            // whole step. For example, "password=secret" looks for "password".
            String name = point.matches() ? point.group(1) : target.contains("=") ? target.substring(0, target.indexOf('=')) : target;
            // getIdentifier returns 0 for an unknown name, and then find matches only on the
            // view's text.
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            View view = inDialog ? scrollTo(dialog.getWindow().getDecorView(), id, name) : null;
            // Records whether the view was actually found in the dialog, so the touch goes to the
            // window that holds it.
            inDialog = view != null;
            if (!inDialog) {
                view = scrollTo(activity.getWindow().getDecorView(), id, name);
            }
            // When no view matches, a link with that text in a WebView on the screen is tried
            // before giving up.
            if (view == null && tapLink(activity.getWindow().getDecorView(), name)) {
                return;
            }
            if (view == null) {
                throw new IllegalStateException("Nothing to tap on screen: " + name);
            }
            if (target.contains("=") && !point.matches()) {
                view.requestFocus();
                ((TextView) view).setText(target.substring(target.indexOf('=') + 1));
                return;
            }
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // By default the tap lands at the centre. Example: a view at (100, 200) of size 300×60
            // tapped with "@0.25,0.5" gets x = 175, y = 230.
            float x = at[0] + view.getWidth() * (point.matches() ? Float.parseFloat(point.group(2)) : 0.5f);
            float y = at[1] + view.getHeight() * (point.matches() ? Float.parseFloat(point.group(3)) : 0.5f);
            long now = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
            MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
            for (MotionEvent event : new MotionEvent[] {down, up}) { // the finger rests 50 ms
                if (inDialog) {
                    dialog.dispatchTouchEvent(event);
                } else {
                    activity.dispatchTouchEvent(event);
                }
                // The clock moves 50 ms after each event, so it reaches the up event's timestamp
                // before that event is sent.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        }

        /** Finds the view, scrolling a list or scroll view down as a finger would while it is below the fold. */
        private static View scrollTo(View root, int id, String text) {
            View view = find(root, id, text);
            // Views outside the visible area are not found, so the first scrollable view is moved
            // by two thirds of its height, at most 30 times. The search gives up once nothing can
            // scroll further down.
            for (int swipe = 0; view == null && swipe < 30; swipe++) {
                View scroller = first(root, shown -> shown.canScrollVertically(1));
                if (scroller == null) {
                    return null;
                }
                scroller.scrollBy(0, scroller.getHeight() * 2 / 3);
                shadowOf(Looper.getMainLooper()).idle();
                view = find(root, id, text);
            }
            Rect shown = new Rect();
            // A view that is only partly visible is asked to bring all of its area on screen
            // before it is tapped.
            if (view != null && view.getGlobalVisibleRect(shown) && shown.height() < view.getHeight()) {
                view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true); // all of it
                shadowOf(Looper.getMainLooper()).idle();
            }
            return view;
        }

        /** The ⋮ button: the window asks the activity (and its fragments) for the menu, then the item is tapped. */
        private static void tapMenu(Activity activity, String title) {
            // The PopupMenu only supplies an empty Menu for the activity to fill.
            Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
            activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
            activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
            StringBuilder items = new StringBuilder("-- Menu:");
            MenuItem chosen = null;
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    items.append(" [").append(item.getTitle()).append(']');
                    // Only visible, enabled items can be chosen; if two items share the title, the
                    // later one wins.
                    if (title.contentEquals(item.getTitle()) && item.isEnabled()) {
                        chosen = item;
                    }
                }
            }
            System.out.println(items);
            if (chosen == null) {
                throw new IllegalStateException("No such menu item: " + title);
            }
            // Selecting the item through the activity reaches its own and its fragments' item
            // handlers, as a tap on the real menu would.
            activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, chosen);
        }

        /**
         * Sends the PendingIntent of the notification, or of its action button, whose text this is, as the
         * system does. One no longer shown is the last posted under its id (the host's connection ends at once).
         */
        private static void tapNotification(String text) throws Exception {
            NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            List<Notification> notifications = new ArrayList<>();
            for (StatusBarNotification active : manager.getActiveNotifications()) {
                notifications.add(active.getNotification());
            }
            // Shown notifications are searched before the last one posted under each id, so a tap
            // can still reach a notification that was cancelled at once.
            notifications.addAll(PostedNotifications.LAST.values());
            for (Notification notification : notifications) {
                // In each notification the action buttons are matched before its title and text,
                // and the first match wins.
                for (Notification.Action action : actions(notification)) {
                    if (text.contentEquals(action.title)) {
                        action.actionIntent.send();
                        return;
                    }
                }
                if (text.contentEquals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))
                        || text.contentEquals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                    notification.contentIntent.send();
                    return;
                }
            }
            throw new IllegalStateException("No such notification: " + text);
        }

        /**
         * The page a WebView shows, as Robolectric's WebView loads none: what its client answers for the URL
         * (shouldInterceptRequest), or the app's asset of a file:///android_asset/ URL.
         */
        private static String page(WebView web) {
            String url = web.getOriginalUrl();
            try {
                WebResourceResponse answer = url == null ? null : shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url));
                InputStream in = answer != null ? answer.getData() : url != null && url.startsWith("file:///android_asset/")
                        ? web.getContext().getAssets().open(url.substring("file:///android_asset/".length())) : null;
                return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return "";
            }
        }

        /** Taps the link with that text on a shown web page: the WebView asks its client, then loads it. */
        private static boolean tapLink(View view, String text) {
            if (view instanceof WebView) {
                // Only anchors written exactly as <a href="...">text</a> are found; the text is
                // quoted, so its characters are matched literally.
                Matcher link = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(page((WebView) view));
                if (link.find()) {
                    WebView web = (WebView) view;
                    // If the client takes the URL over, nothing is loaded, but the tap still
                    // counts as done.
                    if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(link.group(1)))) {
                        // When the history is empty the current page is recorded first, so that a
                        // later Back can return to it.
                        if (web.copyBackForwardList().getSize() == 0) {
                            shadowOf(web).pushEntryToHistory(web.getOriginalUrl()); // the page it showed, to go back to
                        }
                        web.loadUrl(link.group(1));
                        shadowOf(web).pushEntryToHistory(link.group(1));
                    }
                    return true;
                }
            }
            // The search goes depth first through all children and, unlike find, ignores whether a
            // view is visible.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    if (tapLink(((ViewGroup) view).getChildAt(i), text)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private static Notification.Action[] actions(Notification notification) {
            return notification.actions == null ? new Notification.Action[0] : notification.actions;
        }

        /**
         * A minimal request for the client callbacks: a main-frame GET made by a gesture, with no
         * headers.
         */
        private static WebResourceRequest request(String url) {
            return new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse(url); }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return true; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return Map.of(); }
            };
        }

        private static View find(View root, int id, String text) {
            // A view matches by id when the name resolved to one, or when it is a TextView whose
            // whole text equals the name.
            return first(root, view -> (id != 0 && view.getId() == id)
                    || (view instanceof TextView && text.contentEquals(((TextView) view).getText())));
        }

        /** The first view on screen, depth first, that matches. */
        private static View first(View view, Predicate<View> match) {
            // A hidden or off-screen view is skipped together with its whole subtree, so only what
            // a user could see can match.
            if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
                return null;
            }
            if (match.test(view)) {
                return view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View found = first(group.getChildAt(i), match);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        private static boolean isClass(String name) {
            try {
                // Class.forName also initialises the class when it is found.
                Class.forName(name);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }

        private static void show(View root, String name) throws Exception {
            // A root that has not been laid out falls back to 480×800, so a bitmap can still be
            // created.
            int width = root.getWidth() > 0 ? root.getWidth() : 480;
            int height = root.getHeight() > 0 ? root.getHeight() : 800;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target", name + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            printTexts(root); // after drawing, which ends a finished scroll (a pager's page change)
            System.out.println("   screenshot: " + file.getPath());
        }

        private static void printTexts(View view) {
            if (view instanceof WebView && view.getVisibility() == View.VISIBLE) { // Robolectric's WebView has no size
                System.out.println("   [web page " + ((WebView) view).getOriginalUrl() + "] "
                        + page((WebView) view).replaceAll("(?s)<head>.*</head>|<[^>]*>", " ").replaceAll("\\s+", " ").trim());
                return;
            }
            // As in first, hidden or off-screen subtrees print nothing.
            if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
                return;
            }
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() > 0) {
                    System.out.println("   " + text);
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }
}
