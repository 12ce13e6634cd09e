package app.vpn;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program under Robolectric as the host would: the Application from the manifest, then
 * the launcher activity (or the activity class or intent action given as the first argument), and
 * each activity that one starts in turn. Prints the texts on screen and saves a PNG screenshot of
 * each screen under target/. With -Dclick=a,b,... it taps, in turn, the view with that id name or
 * text on the current screen or in its open dialog (as a finger would) and lets 20 s pass; with
 * -Dstarts=N it starts the program N times in the same process, so the app's data stays. Not part
 * of the test run: README.md gives the command.
 */
public final class StartProgram {

    public static void main(String[] args) {
        System.setProperty("start.target", args.length > 0 ? args[0] : "");
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {

        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            String target = System.getProperty("start.target", "");
            Intent intent;
            if (target.isEmpty()) {
                intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            } else if (isClass(target)) {
                intent = new Intent().setClassName(app, target);
            } else {
                intent = new Intent(target);
            }
            intent.setPackage(app.getPackageName());
            Deque<String> clicks = new ArrayDeque<>(Arrays.asList(System.getProperty("click", "").split(",")));
            clicks.remove("");
            // -Dwait=S: the program runs S seconds (real time) before its first screen, to reach its back end.
            for (long end = System.currentTimeMillis() + Long.getLong("wait", 0) * 1000; System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            for (int run = 1; run <= Integer.getInteger("starts", 1); run++) {
                System.out.println("=== Start " + run);
                follow(new Intent(intent), clicks, run == 1 ? "screen" : "start" + run + "-screen");
            }
        }

        private static void follow(Intent intent, Deque<String> clicks, String shot) throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            for (int screen = 1; intent != null && screen <= 8; screen++) {
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                if (info == null) {
                    System.out.println("== Leaves the program: " + intent); // an outside app's (store, browser, mail)
                    return;
                }
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
                // As on Android, an activity that finishes in onCreate gets no onStart or onResume
                // (Robolectric's setup() would run them).
                if (!controller.get().isFinishing()) {
                    controller.start().postCreate(null).resume().visible().topActivityResumed(true);
                }
                Activity activity = controller.get();
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("== Screen " + screen + ": " + type.getName());
                show(activity.getWindow().getDecorView(), shot + screen);
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("-- Dialog");
                    show(dialog.getWindow().getDecorView(), shot + screen + "-dialog");
                }
                intent = shadowOf(activity).getNextStartedActivity();
                for (int tap = 1; intent == null && !clicks.isEmpty(); tap++) {
                    String click = clicks.poll();
                    tap(activity, click);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
                    System.out.println("-- After tapping " + click);
                    show(activity.getWindow().getDecorView(), shot + screen + "-tap" + tap);
                    dialog = ShadowDialog.getLatestDialog();
                    if (dialog != null && dialog.isShowing()) {
                        System.out.println("-- Dialog");
                        show(dialog.getWindow().getDecorView(), shot + screen + "-tap" + tap + "-dialog");
                    }
                    intent = shadowOf(activity).getNextStartedActivity();
                }
            }
        }

        private static void tap(Activity activity, String target) {
            int id = activity.getResources().getIdentifier(target, "id", activity.getPackageName());
            Dialog dialog = ShadowDialog.getLatestDialog();
            View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), id, target) : null;
            boolean inDialog = view != null;
            if (!inDialog) {
                view = find(activity.getWindow().getDecorView(), id, target);
            }
            if (view == null) {
                throw new IllegalStateException("Nothing to tap on screen: " + target);
            }
            int[] at = new int[2];
            view.getLocationInWindow(at);
            float x = at[0] + view.getWidth() / 2f;
            float y = at[1] + view.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
            MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
            if (inDialog) {
                dialog.dispatchTouchEvent(down);
                dialog.dispatchTouchEvent(up);
            } else {
                activity.dispatchTouchEvent(down);
                activity.dispatchTouchEvent(up);
            }
        }

        private static View find(View view, int id, String text) {
            if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
                return null;
            }
            if ((id != 0 && view.getId() == id)
                    || (view instanceof TextView && text.contentEquals(((TextView) view).getText()))) {
                return view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View found = find(group.getChildAt(i), id, text);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        private static boolean isClass(String name) {
            try {
                Class.forName(name);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }

        private static void show(View root, String name) throws Exception {
            int width = root.getWidth() > 0 ? root.getWidth() : 480;
            int height = root.getHeight() > 0 ? root.getHeight() : 800;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target", name + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            printTexts(root); // after drawing, which ends a finished scroll (a pager's page change)
            System.out.println("   screenshot: " + file.getPath());
        }

        private static void printTexts(View view) {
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
