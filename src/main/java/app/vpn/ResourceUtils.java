/*
 * Static helpers for turning drawables and resources into bitmaps, resolving theme attributes with
 * an optional style checked before the theme, reading a boolean theme flag, and fetching quantity
 * strings. getBagQuantityText looks up a hidden AssetManager method by reflection once and caches
 * it in static fields. It falls back to the public getQuantityString when the method or its result
 * is unavailable.
 */
package app.vpn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.util.TypedValue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ResourceUtils {

    /**
     * A BitmapDrawable returns its own bitmap at its native size, and w and h are ignored. A layer
     * drawable is drawn at its intrinsic size and then scaled to w by h without filtering, so a 48
     * by 48 layer asked for at 96 by 96 is upscaled. Any other drawable is drawn straight into a
     * new w by h bitmap.
     */
    public static Bitmap drawableToBitmap(
            final Drawable drawable, final int w, final int h) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof LayerDrawable) {
            final Bitmap mutableBitmap =
                    Bitmap.createBitmap(
                            drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight(),
                            Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(mutableBitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            return Bitmap.createScaledBitmap(mutableBitmap, w, h, false);
        } else {
            final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
    }

    /**
     * The first decode reads only the dimensions. The target is the source scaled to fit the max
     * box, and inSampleSize becomes the power of two that keeps the decoded image at or above the
     * target. Example: 2000 by 1000 into 500 by 500 gives ratio 0.25 and a target of 500 by 250.
     * The halves, 1000 and 500, both exceed it at size 1, so size becomes 2 and the decode yields
     * 1000 by 500.
     */
    public static Bitmap loadResourceBitmap(Context context, int resId, int maxWidth, int maxHeight) {
        try {
            // Read the bounds first to pick a sample size for the real decode
            Resources resources = context.getResources();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources, resId, options);
            float ratioW = maxWidth / (float) options.outWidth;
            float ratioH = maxHeight / (float) options.outHeight;
            float ratio = Math.min(1.0f /* never upsample */, Math.min(ratioW, ratioH));
            maxWidth = (int) (options.outWidth * ratio);
            maxHeight = (int) (options.outHeight * ratio);
            int size = 1;
            // With the ratio capped at 1, a source already inside the box keeps size 1 and decodes
            // at full size.
            if (options.outHeight > maxHeight || options.outWidth > maxWidth) {
                int h = options.outHeight / 2;
                int w = options.outWidth / 2;
                while ((h / size) > maxHeight && (w / size) > maxWidth) {
                    size <<= 1;
                }
            }
            options.inSampleSize = size;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(resources, resId, options);
        } catch (OutOfMemoryError oomError) {
            String stackTraceString = Log.getStackTraceString(oomError);
            AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(Log.WARN, "loadResourceBitmap", stackTraceString);
            }
            return null;
        }
    }

    /**
     * A non-zero style is checked first. If it does not set the attribute, the current theme is
     * asked, and 0 comes back when neither defines it. resolveRefs is true, so a theme attribute
     * that points to another attribute is followed to the final resource.
     */
    public static int resolveResourceId(Context context, int style, int attr) {
        int defaultId = 0;
        if (style != 0) {
            TypedArray obtainStyledAttributes = context.obtainStyledAttributes(style, new int[]{attr});
            int resourceId = obtainStyledAttributes.getResourceId(0, 0);
            // Recycled before either return path of this branch.
            obtainStyledAttributes.recycle();
            if (resourceId != 0) {
                return resourceId;
            }
        }
        TypedValue typedValue = new TypedValue();
        return context.getTheme().resolveAttribute(attr, typedValue, true)
                ? typedValue.resourceId
                : defaultId;
    }

    /**
     * Uses the same lookup order as resolveResourceId. From the theme, a value that refers to a
     * resource is loaded as a full color state list, while an inline color becomes a single-color
     * list. Null means no source defines the attribute, which callers such as ActionBarToolbar
     * must handle.
     */
    public static ColorStateList resolveColorStateList(Context context, int style, int attr) {
        if (style != 0) {
            TypedArray obtainStyledAttributes = context.obtainStyledAttributes(style, new int[]{attr});
            ColorStateList colorStateList = obtainStyledAttributes.getColorStateList(0);
            obtainStyledAttributes.recycle();
            if (colorStateList != null) {
                return colorStateList;
            }
        }
        TypedValue typedValue = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, typedValue, true)) {
            return null;
        }
        int resourceId = typedValue.resourceId;
        return resourceId != 0 ? context.getColorStateList(resourceId) : ColorStateList.valueOf(typedValue.data);
    }

    public static boolean isThemeFlagSet(Context context) {
        boolean flagSet = false;
        TypedValue typedValue = new TypedValue();
        if (!context.getTheme().resolveAttribute(R.attr.ZisTheatreMode, typedValue, true)) {
            return false;
        }
        // Only a true boolean counts; an attribute of another type, even a non-zero one, leaves
        // the result false.
        if (typedValue.type == TypedValue.TYPE_INT_BOOLEAN && typedValue.data != 0) {
            flagSet = true;
        }
        return flagSet;
    }

    /**
     * Set before the lookup is tried, so the method is looked up at most once per process. If it
     * is not found, bagTextMethod stays null and later calls go straight to getQuantityString.
     */
    private static boolean bagLookupDone;
    private static Method bagTextMethod;

    @SuppressLint({"PrivateApi,DiscouragedPrivateApi"})
    public static String getBagQuantityText(Context context, int resId, int quantity) {
        int state;
        if (!bagLookupDone) {
            try {
                bagLookupDone = true;
                bagTextMethod =
                        context
                                .getResources()
                                .getAssets()
                                .getClass()
                                .getDeclaredMethod("getResourceBagText", int.class, int.class);
                bagTextMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                // Hidden API not available; fall back to getQuantityString
            }
        }
        if (bagTextMethod != null) {
            // Quantities 0 and 1 each map to their own fixed key, and every other quantity,
            // negatives included, maps to a shared one.
            switch (quantity) {
                case 0:
                    state = 16777221;
                    break;
                case 1:
                    state = 16777222;
                    break;
                default:
                    state = 16777220;
                    break;
            }
            try {
                Object round = bagTextMethod.invoke(context.getResources().getAssets(), new Object[]{resId, state});
                if (round != null) {
                    return round.toString();
                }
                // If the chosen key yields no text, the shared key is tried before the public
                // fallback.
                round =
                        bagTextMethod.invoke(
                                context.getResources().getAssets(), new Object[]{resId, 16777220});
                if (round != null) {
                    return round.toString();
                }
            } catch (IllegalArgumentException
                    | IllegalAccessException
                    | InvocationTargetException e) {
                // Fall back to getQuantityString
            }
        }
        // Reached when reflection is unavailable, throws one of the caught exceptions, or yields
        // null for both keys.
        return context.getResources().getQuantityString(resId, quantity);
    }
}
