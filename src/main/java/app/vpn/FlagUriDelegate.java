/*
 * Answers the FS3D engine's URI requests. Flag images under ":/globe/flag_" (pin images excluded)
 * come from DrawableCache by bare name and are returned only if they are bitmaps. Every other URI
 * is loaded with FS3DUtils.loadFile, and names ending in ".png" get an image/png Content-Type
 * header.
 */
package app.vpn;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.telteno.fs3d.FS3D;
import com.telteno.fs3d.FS3DUtils;

final class FlagUriDelegate implements FS3D.IUriRequestDelegate {
    private Context appContext;

    FlagUriDelegate(Context appContext2) {
        this.appContext = appContext2;
    }

    @Override
    public final FS3D.UriResponse onUriRequest(String str, FS3D.UriTaskArgs uriTaskArgs) {
        FS3D.UriResponse uriResponse = new FS3D.UriResponse();
        if (str.startsWith(":/globe/flag_") && !str.endsWith("_pin.png")) {
            // Stripping the prefix and extension turns ":/globe/flag_de.png" into "de".
            String replace = str.replace(":/globe/flag_", "");
            Drawable drawable = DrawableCache.getDrawable(this.appContext, replace.replace(".png", ""));
            if (drawable instanceof BitmapDrawable) {
                uriResponse.data = drawable;
            }
        } else {
            uriResponse.data = FS3DUtils.loadFile(str);
            if (str.endsWith(".png")) {
                uriResponse.headers.put("Content-Type", "image/png");
            }
        }
        return uriResponse;
    }
}
