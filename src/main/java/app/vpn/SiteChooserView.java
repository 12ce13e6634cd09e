/*
 * Shows one row of site items followed by a "show others" view, sized to the available width.
 * loadSites fills the shared sites list from the app core's servers and reorders it by the
 * comma-separated "LastCountries" preference; saveSites moves the manual site to the front and
 * writes the whole list back. onMeasure asks SiteAdapter for as many rows as fit and keeps the
 * manual view last, so layout requests are what refresh the rows. Presses on rows reach onClick
 * and the OnSiteChosenListener, and the manual view routes to onShowOthers.
 */
package app.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.fs3d.ByteMixer;

import java.util.ArrayList;

public class SiteChooserView extends LinearLayout implements View.OnClickListener, View.OnKeyListener {
    /**
     * Key material for decode: keyChar is mapped into the grid width and keyChars into the lookup
     * table. initKeys assigns both from the static initializer.
     */
    private static char keyChar;
    private static char[] keyChars;

    static {
        initKeys();
    }

    // The holder class to store view references in the view.
    static final class ViewHolder {
        ImageView flag;
        TextView  title;
        TextView  subtitle;
        View      selectedIndicator;
        String    siteId;
    }

    public interface OnSiteChosenListener {
        void onSiteChosen(String site);
        void onShowOthers();
    }

    LayoutInflater      inflater;
    private final BaseAdapter adapter = new SiteAdapter(this);
    private OnSiteChosenListener listener;
    private boolean  autoMode    = false;
    /**
     * Tag of the user's chosen site. SiteAdapter compares it to show the selected indicator, and
     * saveSites moves it to the front.
     */
    String           manualSite  = "";
    /**
     * Ordered site tags that SiteAdapter indexes by position; the order decides which sites remain
     * when onMeasure truncates the row.
     */
    final ArrayList<String> sites = new ArrayList<>();
    // The manually added view.
    private View manualView = null;

    /**
     * Once set, it is not cleared here. SiteAdapter then leaves rows unfocusable and without the
     * accessibility delegate.
     */
    boolean   tutorialMode = false;

    public SiteChooserView(Context context) {
        super(context);
        init();
    }

    public SiteChooserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SiteChooserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addManualView();
    }

    /**
     * Throws if the app core does not exist yet. Example: servers A, B, C, D with stored "C,A"
     * become C, A, B, D, because stored entries are moved to the front from last to first.
     */
    public final void loadSites() {
        SharedPreferences settings = AppController.getSettings();
        sites.clear();
        Events vpn = AppContext.appCore;
        if(vpn == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }

        for(Events.ServerDetails site : vpn.getServers()) {
            sites.add(site.getTag());
        }

        String storedSites = settings.getString("LastCountries", null);
        if(storedSites != null) {
            String[] names = TextUtils.split(storedSites, ",");
            ArrayList<String> lastSites = new ArrayList<>();

            for(String siteId : names) {
                Events current = AppContext.appCore;
                if(current == null) {
                    throw new RuntimeException("You must call initialize() first before getInstance()");
                }
                // Stored ids are resolved through getServer; unknown ones are logged at level 5
                // and skipped.
                Events.ServerDetails site = current.getServer(siteId);
                if(site != null)
                    lastSites.add(site.getTag());
                else {
                    String message = "No such site:" + siteId;
                    Object[] a_out = new Object[1];
                    char[] a_abs = {};
                    decode(18, (byte) 7, a_abs, a_out);
                    String tag = ((String) a_out[0]).intern();
                    AppLog.LogSink logger2 = AppLog.sink;
                    if(logger2 != null)
                        logger2.log(5, tag, message);
                }
            }

            for(int i=lastSites.size()-1; i>=0; i--) {
                moveToFront(lastSites.get(i));
            }
        }

    }

    private void addManualView() {
        // Add the designated "manual" site view.
        manualView = inflater.inflate(R.layout.flag_link_view, this, false);
        addView(manualView);

        manualView.setOnClickListener(new OnClickListener() {
            private static final char MASK_CHAR = '\u37e0';
            private static final int MASK_INT = -732940320;
            private static final long MASK_LONG = 2828389808653826498L;

            @Override
            public final void onClick(View v) {
                char[] keyData = {};
                char[] encrypted = {};
                char[] maskData = {};
                int keyOffset = -941155357 + TextUtils.lastIndexOf("", '0');
                char maskSeed = (char) (36649 + Color.green(0));
                Object[] cfg = new Object[1];

                // The log tag comes from decryptName; after logging, the listener's onShowOthers
                // is called.
                decryptName(keyData, encrypted, maskData, keyOffset, maskSeed, cfg);
                String str = (((String) cfg[0]).intern());

                AppLog.LogSink logger2 = AppLog.sink;
                if(logger2 != null) {
                    logger2.log(4, str, "Show other");
                }

                listener.onShowOthers();
            }

            // Works on copies of keyData and maskData, with mask[0] perturbed by maskSeed and
            // keys[2] by keyOffset. For each encrypted char, the indexers pick source and target
            // slots, and ByteMixer updates the target key and mask slots. The ciphertext char is
            // then XORed with that mask slot and the folded constants.
            private void decryptName(char[] keyData, char[] encrypted, char[] maskData, int keyOffset, char maskSeed, Object[] cfg) {
                // An empty key array returns before any indexing into keys or mask.
                if (keyData.length == 0) { cfg[0] = ""; return; }
                MixState sv = new MixState();

                char[] mask = new char[maskData.length];
                char[] keys = new char[keyData.length];

                System.arraycopy(maskData, 0, mask, 0, maskData.length);
                System.arraycopy(keyData, 0, keys, 0, keyData.length);

                mask[0] ^= maskSeed;
                keys[2] += (char) keyOffset;

                int len = encrypted.length;

                char[] decoded = new char[len];

                sv.index = 0;
                while (sv.index < len) {
                    int sourceIndex = IndexCalculator.sourceIndex(sv);
                    int targetIndex = IndexTables.KeyIndexer.targetIndex(sv);

                    ByteMixer.mix(sv, mask[sv.index % 4] * 32718, keys[sourceIndex]);
                    keys[targetIndex] = DecoderForms.T(mask[targetIndex] * 32718, keys[sourceIndex]);

                    mask[targetIndex] = sv.value;

                    int position = sv.index;
                    char ch_ct = encrypted[sv.index];
                    decoded[position] = (char) (int) (mask[targetIndex] ^ ch_ct ^ (MASK_LONG ^ 0xf515545dd45037e0L)
                            ^ (int) (MASK_INT ^ 0xf515545dd45037e0L) ^ (char) (int) (MASK_CHAR ^ 0xf515545dd45037e0L));
                    sv.index++;
                }

                cfg[0] = new String(decoded);
            }
        });

        // Set the manual view to support keyboard navigation
        manualView.setFocusable(true);
        manualView.setOnKeyListener(this);
    }

    // Move a site to the front of the list.
    private void moveToFront(String siteId) {
        // ArrayList.remove drops only the first match and does nothing when the tag is absent, so
        // an unknown tag is still inserted at index 0.
        sites.remove(siteId);
        sites.add(0, siteId);
        requestLayout();
    }

    // Set auto mode; in auto mode no site is marked as selected.
    public void setAutoMode(boolean autoMode) {
        this.autoMode = autoMode;
        // Rows recompute their indicator in getView, which runs during the next measure.
        requestLayout();
    }

    // Set the listener to be notified when the user chooses a site.
    public void setSiteChosenListener(OnSiteChosenListener listener) {
        this.listener = listener;
    }

    // We have to handle measurement as we need to constrain the number of children displayed
    // to fit within the parent view with the manual view remaining at the end.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure the designated "other" view.
        manualView.measure(widthMeasureSpec, heightMeasureSpec);
        // Every slot is assumed to be as wide as the manual view. Example: a 500-wide parent and a
        // 100-wide manual view fit 5 slots. With 8 sites the manual view becomes visible and only
        // (500 - 100) / 100 = 4 sites are shown.
        int width = manualView.getMeasuredWidth();

        // With zero width nothing is rebuilt, which also avoids dividing by zero below.
        if(width > 0) {
            // Work out how many sites will fit into the parent width.
            int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Detaching takes the manual view out of the child list, so indexes from 0 refer only
            // to site rows while they are reused.
            detachViewFromParent(manualView);
            int maxChildren = parentWidth / width;
            int manualVisible = View.GONE;

            // Do we need to constrain?
            if(maxChildren < adapter.getCount()) {
                manualVisible   = View.VISIBLE;
                maxChildren = (parentWidth - width) / width;
            }

            // Add (or re-use) the site views.
            for(int i=0; i<maxChildren; ++i) {
                if (i >= adapter.getCount()) {
                    break;
                }
                // Existing children are passed as convertView so SiteAdapter reuses them; only
                // newly inflated rows, which have no parent yet, get added.
                View v = (i<getChildCount() ? getChildAt(i) : null);
                v = adapter.getView(i, v, this);
                if(v.getParent() == null)
                    addView(v);
            }

            // Drop the site views that no longer fit, as after the width shrank.
            int fitting = Math.max(0, Math.min(maxChildren, adapter.getCount()));
            if(getChildCount() > fitting)
                removeViews(fitting, getChildCount() - fitting);

            // Make sure the manual view is moved to the end.
            attachViewToParent(manualView, getChildCount(), manualView.getLayoutParams());
            // Visible only when truncation happened; otherwise GONE, so the sites alone fill the
            // row.
            manualView.setVisibility(manualVisible);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Collects each child's csv_flag view where one exists, plus the manual view's flag only while
     * that view is visible, in on-screen order.
     */
    public final ArrayList<View> collectSiteViews() {
        ArrayList<View> result = new ArrayList<>();
        for(int i=0; i<getChildCount(); ++i) {
            View s = getChildAt(i).findViewById(R.id.csv_flag);
            if(s != null)
            {
                result.add(s);
            }
        }

        // Add the manual site icon view too.
        if(manualView.getVisibility() == View.VISIBLE) {
            View s = manualView.findViewById(R.id.flag);
            result.add(s);
        }
        return result;
    }

    public final void saveSites() {
        // The ternary equals 34 exactly when manualSite is non-empty, so nothing is saved until a
        // site has been chosen.
        if ((TextUtils.isEmpty(manualSite) ? 1 : 34) == 34) {
            moveToFront(manualSite);
            // The whole reordered list is stored, not only the manual site; loadSites reads it
            // back to restore this order.
            AppController.getSettingsEditor().putString("LastCountries", TextUtils.join(",", sites)).apply();
        }
    }

    /**
     * A null site is ignored. Relayout is skipped in auto mode because rows hide the indicator
     * there anyway.
     */
    public void setManualSite(Events.ServerDetails site) {
        if(site != null) {
            manualSite = site.getTag();
            if(!isAutoMode())
                requestLayout();
        }
    }

    public final boolean isAutoMode() {
        return autoMode;
    }

    public void setTutorialMode() {
        this.tutorialMode = true;
        manualView.setFocusable(false);
    }

    @Override
    public void onClick(View v) {
        if(!isEnabled()) {
            return;
        }
        if(listener == null) {
            Object[] a_out = new Object[1];
            char[] a_abs  = {};

            decode(17, (byte) 7, a_abs, a_out);
            String s = (((String) a_out[0]).intern());

            AppLog.LogSink x = AppLog.sink;
            if (x != null) {
                x.log(5, s, "No OnSiteChosenListener");
            }
            return;
        }

        // Only rows built by SiteAdapter carry a ViewHolder tag; the manual view has its own click
        // listener and never reaches this point.
        String siteId = ((ViewHolder) v.getTag()).siteId;
        String message = "Site chosen:" + siteId;

        Object[] a_out = new Object[1];
        char[] a_abs  = {};

        decode(17, (byte) 7, a_abs, a_out);
        String s = (((String) a_out[0]).intern());

        AppLog.LogSink x = AppLog.sink;
        if (x != null) {
            x.log(4, s, message);
        }
        // An accessibility selection event is sent for the row before the listener is notified.
        v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);

        listener.onSiteChosen(siteId);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only D-pad center and Enter are handled; other keys return false so default handling
        // continues.
        if(keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        // Key-down events and repeats are consumed, and the action fires once on key-up.
        if(event.getAction() != KeyEvent.ACTION_UP) {
            return true;
        }
        if(v == manualView) {
            listener.onShowOthers();
        } else {
            onClick(v);
        }
        return true;
    }

    /**
     * Writes its result to a_out[0] and stops early when the input array is empty. Otherwise each
     * char of keyChars passes through CharMapper to form the lookup table, and keyChar gives the
     * grid width used as key.
     */
    private static void decode(int a_len, byte a_num, char[] a_abs, Object[] a_out) {
        if (a_abs.length == 0) { a_out[0] = ""; return; }
        CipherState sv = new CipherState();
        char[] k = keyChars;
        char[] keyInput;
        if (k != null) {
            char[] k0 = new char[k.length];
            for (int idx = 0; idx < k0.length; idx++) {
                k0[idx] = CharMapper.map(k[idx]);
            }
            keyInput = k0;
        } else {
            keyInput = k;
        }

        char key     = CharMapper.map(keyChar);

        char[] b = new char[a_len];
        // Example: an a_len of 5 gives a pairedLength of 4, so pairs cover indexes 0-1 and 2-3 and
        // index 4 is handled alone.
        int pairedLength;
        if(a_len % 2 != 0) {
            // An odd trailing character is only shifted.
            pairedLength = a_len - 1;
            b[pairedLength] = (char) (a_abs[pairedLength] - a_num);
        } else {
            pairedLength = a_len;
        }
        if (pairedLength > 1) {
            sv.index = 0;
            while (sv.index < pairedLength) {
                sv.first = a_abs[sv.index];
                sv.second = a_abs[sv.index + 1];
                // A pair of identical chars is not looked up; both are only shifted down by a_num.
                if (sv.first == sv.second) {
                    b[sv.index] = (char) (sv.first - a_num);
                    b[sv.index + 1] = (char) (sv.second - a_num);
                } else if (CellLocator.computeCell(sv, sv, key, sv, sv, key, sv, sv, key, sv, sv, key, sv) == sv.colA) {
                    int a_abs_in  = IndexMixer.mixIndex(sv, sv, key, key, sv, sv, key, key, sv, key, sv);
                    int a_rel_out = sv.rowB * key + sv.colA;
                    b[sv.index] = keyInput[a_abs_in];
                    b[sv.index + 1] = keyInput[a_rel_out];
                } else if (sv.rowA == sv.rowB) {
                    sv.colB = (sv.colB + key - 1) % key;
                    sv.colA = (sv.colA + key - 1) % key;
                    int a_rel_in = sv.rowA * key + sv.colB;
                    int b_abs_out = sv.rowB * key + sv.colA;
                    b[sv.index] = keyInput[a_rel_in];
                    b[sv.index + 1] = keyInput[b_abs_out];
                } else {
                    int a_rel_in = sv.rowA * key + sv.colA;
                    int b_abs_out = sv.rowB * key + sv.colB;
                    b[sv.index] = keyInput[a_rel_in];
                    b[sv.index + 1] = keyInput[b_abs_out];
                }
                sv.index += 2;
            }
        }
        // Every output char, including the shifted ones, is XORed with the same constant after the
        // pair pass.
        for (int j = 0; j < a_len; j++) {
            b[j] ^= 0x359a;
        }
        a_out[0] = new String(b);
    }

    /**
     * Called from the static initializer, so decode sees these keys before any instance exists.
     */
    static void initKeys() {
        keyChar  = '\ub3ef';
        keyChars = new char[]{};
    }

}
