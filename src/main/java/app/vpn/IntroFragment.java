/*
 * Inflates the intro screen and fills one text view with an HTML-formatted string resource. The
 * interval text from ProtectionLogManager is the first format argument and "3" is the second.
 * Links in that text respond to taps.
 */
package app.vpn;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

public class IntroFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(2131558475, viewGroup, false);
        TextView textView = (TextView) inflate.findViewById(2131362347);
        Resources resources = getResources();
        Object[] objArr = new Object[2];
        // The returned instance is discarded; the interval text comes from a static call.
        ProtectionLogManager.getInstance();
        objArr[0] = ProtectionLogManager.getIntervalText();
        objArr[1] = "3";
        textView.setText(Html.fromHtml(resources.getString(2131821523, objArr)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // setMovementMethod makes the TextView focusable, so this call reverts that afterwards.
        textView.setFocusable(false);
        return inflate;
    }
}
