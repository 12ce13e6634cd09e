/*
 * Shows a dialog with a title, message, optional bullet list, footer, text input, up to three
 * buttons, two links and an optional promo banner. Each text slot is an Item that records what to
 * show and applies it to its view. Callers chain setters before or after the view exists: each
 * setter writes into the Item and calls apply, which does nothing until onCreateView binds the
 * Item to its TextView and applies it again. Item state, bullets and the hint go into the
 * saved-state Bundle and are read back in onCreateView, so the dialog is rebuilt after recreation.
 * Button and link clicks go to handlers that dismiss by default.
 */
package app.vpn;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceScreen;

import java.util.ArrayList;

/**
 * Subclasses change behaviour by overriding the non-final click handlers and shouldShowPromo.
 */
public abstract class MessageDialog extends BaseDialogActivity {
    /**
     * Banner container, looked up in onCreateView and shown or hidden by the icon request
     * callback.
     */
    protected View adView;

    /**
     * Attached to the input only if it was set before onCreateView and a hint is set; it is not
     * written to the saved state.
     */
    private TextWatcher textWatcher;

    private EditText input;

    /**
     * Read only in onCreateView, so bullets added after the view exists don't appear until it is
     * rebuilt; null and empty both hide the bullet table.
     */
    private ArrayList<String> bullets;

    /**
     * Zero means no input field; setHint sets it and onCreateView reads it to choose between
     * showing and hiding the input.
     */
    private int hintRes;

    public ProgressBar progressBar;

    /**
     * Theme used to wrap the inflater in onCreateView; it is not saved with the state, and
     * resetTheme puts back the default.
     */
    private int themeRes = R.style.DialogTheme2;

    /**
     * Each Item starts empty so setters can be called before the view exists; restoreState may
     * replace these objects with parceled copies.
     */
    private Item titleItem = new Item();
    public Item messageItem = new Item();
    public Item footerItem = new Item();
    public Item middleLinkItem = new Item();
    public Item button1Item = new Item();
    public Item button2Item = new Item();
    private Item button3Item = new Item();
    private Item button3HintItem = new Item();
    private Item bottomLinkItem = new Item();

    /**
     * Items are replaced only when the bundle holds entries, so on a first creation the values set
     * through the setters are kept. Restored Items carry no view, so the caller must bind and
     * apply them afterwards.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            titleItem = savedInstanceState.getParcelable("_title");
            messageItem = savedInstanceState.getParcelable("_message");
            footerItem = savedInstanceState.getParcelable("_messageFooter");
            middleLinkItem = savedInstanceState.getParcelable("_middleLink");
            button1Item = savedInstanceState.getParcelable("_button1");
            button2Item = savedInstanceState.getParcelable("_button2");
            button3Item = savedInstanceState.getParcelable("_button3");
            button3HintItem = savedInstanceState.getParcelable("_button3Hint");
            bottomLinkItem = savedInstanceState.getParcelable("_bottomLink");
            bullets = savedInstanceState.getStringArrayList("_messageBullets");
            hintRes = savedInstanceState.getInt("_hint");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        saveState(savedInstanceState);
    }

    /**
     * Each Item goes under its own key, which must match the key read in restoreState; views are
     * not written because Item.writeToParcel skips them.
     */
    private void saveState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("_title", titleItem);
        savedInstanceState.putParcelable("_message", messageItem);
        savedInstanceState.putParcelable("_messageFooter", footerItem);
        savedInstanceState.putParcelable("_middleLink", middleLinkItem);
        savedInstanceState.putParcelable("_button1", button1Item);
        savedInstanceState.putParcelable("_button2", button2Item);
        savedInstanceState.putParcelable("_button3", button3Item);
        savedInstanceState.putParcelable("_button3Hint", button3HintItem);
        savedInstanceState.putParcelable("_bottomLink", bottomLinkItem);
        savedInstanceState.putStringArrayList("_messageBullets", bullets);
        savedInstanceState.putInt("_hint", hintRes);
    }

    public final void resetTheme() {
        themeRes = R.style.DialogTheme2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passes style value 2 and the start-button theme to setStyle.
        setStyle(2, R.style.LoginTheme_StartButton);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Wrapping the inflater's context in themeRes makes the inflated layout and the bullet
        // rows take the dialog theme rather than the host's.
        LayoutInflater inf = LayoutInflater.from(new ContextThemeWrapper(inflater.getContext(), themeRes));

        View v = inf.inflate(R.layout.fragment_message, container, false);

        // This must run before the views are bound below: it replaces the Item objects, so any
        // view assigned earlier would be lost.
        restoreState(savedInstanceState);

        // Each Item gets its view and is applied at once, so text, visibility, gravity and style
        // set before creation take effect here.
        titleItem.view = (TextView) v.findViewById(R.id.title);
        titleItem.apply();
        messageItem.view = (TextView) v.findViewById(R.id.message);
        messageItem.apply();
        footerItem.view = v.findViewById(R.id.footer);
        footerItem.apply();
        middleLinkItem.view = v.findViewById(R.id.link);
        middleLinkItem.apply();
        button1Item.view = v.findViewById(R.id.button1);
        button1Item.apply();
        button2Item.view = v.findViewById(R.id.button2);
        button2Item.apply();
        this.button3Item.view = v.findViewById(R.id.button3);
        button3Item.apply();
        this.button3HintItem.view = v.findViewById(R.id.button_hint);
        button3HintItem.apply();
        bottomLinkItem.view = v.findViewById(R.id.footer_link);
        bottomLinkItem.apply();

        TableLayout tableBullets = v.findViewById(R.id.bulletList);
        input = v.findViewById(R.id.input);
        progressBar = v.findViewById(R.id.progress);

        button1Item.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton1Click();
            }
        });
        button2Item.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton2Click();
            }
        });
        button3Item.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton3Click();
            }
        });
        this.bottomLinkItem.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBottomLinkClick();
            }
        });
        // The bottom link dismisses through onBottomLinkClick; the middle link below goes through
        // notifyListener.
        ViewHelper.setPressableUnderline(bottomLinkItem.view);
        this.middleLinkItem.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListener();
            }
        });
        ViewHelper.setPressableUnderline(middleLinkItem.view);

        // Each bullet inflates one row. When bullets are present, message and footer switch to
        // start alignment so they line up with the list.
        if (bullets != null && bullets.size() > 0) {
            for (int i = 0; i < bullets.size(); i++) {
                View viewRow = inf.inflate(R.layout.fragment_message_bullet, tableBullets, false);
                TextView tvBullet = viewRow.findViewById(R.id.bullet);
                tvBullet.setText(bullets.get(i));
                tableBullets.addView(viewRow);

            }
            messageItem.view.setGravity(Gravity.START);
            footerItem.view.setGravity(Gravity.START);
        } else {
            tableBullets.setVisibility(View.GONE);
        }

        // The input appears only when a hint was set; the watcher is added once for each created
        // view.
        if (hintRes != 0) {
            input.setHint(hintRes);
            if (textWatcher != null) {
                input.addTextChangedListener(textWatcher);
            }
        } else {
            input.setVisibility(View.GONE);
        }

        adView = v.findViewById(R.id.adGroup);
        // By default shouldShowPromo returns false, so nothing is fetched and the banner keeps its
        // layout visibility.
        if (shouldShowPromo()) {
            BrandConfig brandConfig = new BrandConfig();
            String url = brandConfig.getLogo();
            // An empty logo URL skips the request and leaves the banner as the layout defines it.
            if (!TextUtils.isEmpty(url)) {
                View adChild = adView.findViewById(R.id.ad_item);
                final ImageView icon = adView.findViewById(R.id.ad_icon);
                final TextView title = adChild.findViewById(R.id.ad_title);
                title.setTextColor(brandConfig.getBannerTextColor());
                adChild.setBackgroundColor(brandConfig.getBannerBackground());
                // On failure the banner is hidden; on success the icon is set and the banner made
                // visible, so it shows only once an icon has loaded.
                IconLoader.sendIconRequest(inf.getContext(), brandConfig.getBrand(), url, new VpnClient.BannerCallback() {
                    @Override
                    public void onFailed() {
                        adView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoaded(Bitmap result) {
                        icon.setImageBitmap(result);
                        adView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        // Runs last because it checks the input visibility chosen above.
        focusFirstVisible();

        return v;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);

        return d;
    }

    /**
     * Stores the string resource and format arguments; the view is updated at once only if it is
     * already bound.
     */
    public final MessageDialog setTitle(int resource, Object... params) {
        titleItem.textRes = resource;
        titleItem.formatArgs = params;
        titleItem.isHtml = false;
        titleItem.apply();

        return this;
    }

    /**
     * setText2 stores the string as given; null or empty hides the title.
     */
    public final MessageDialog setTitleText(String text) {
        titleItem.setText2(text);

        return this;
    }

    /**
     * The color set here is applied by applyStyle after any style color, so it takes precedence.
     */
    public final MessageDialog setTitleStyle() {
        // color resource
        titleItem.textColorRes = 2131099722;
        titleItem.applyStyle();

        return this;
    }

    public final MessageDialog setMessage(int resource, Object... params) {
        messageItem.textRes = resource;
        messageItem.formatArgs = params;
        messageItem.isHtml = false;
        messageItem.apply();

        return this;
    }

    public final MessageDialog setMessageText(String text) {
        messageItem.setText2(text);

        return this;
    }

    public final MessageDialog setMessageStyle(int color) {
        messageItem.textColorRes = color;
        messageItem.applyStyle();

        return this;
    }

    /**
     * Updates live views if there are any, and stores START in both Items so apply uses it again
     * after the view is rebuilt or restored.
     */
    public final MessageDialog alignLeft() {
        if (messageItem.view != null) {
            messageItem.view.setGravity(Gravity.START);
        }
        messageItem.gravity = Gravity.START;
        if (footerItem.view != null) {
            footerItem.view.setGravity(Gravity.START);
        }
        footerItem.gravity = Gravity.START;

        return this;
    }

    /**
     * Clearing keeps the list object; an emptied list hides the bullet table at the next creation.
     */
    public final void clearBullets() {
        if (bullets != null) {
            bullets.clear();
        }
    }

    /**
     * Creates the list on first use; each bullet is capitalised using the locale from
     * LocaleProvider before it is stored.
     */
    public final MessageDialog addBullet(String bullet) {
        if (bullets == null) {
            bullets = new ArrayList<>();
        }
        bullets.add(Strings.capitalize(LocaleProvider.instance.getLocale(false),
                bullet));

        return this;
    }

    public final MessageDialog setFooter(int resource, Object... params) {
        footerItem.textRes = resource;
        footerItem.formatArgs = params;
        footerItem.isHtml = false;
        footerItem.apply();

        return this;
    }

    public final MessageDialog setMiddleLink(int resource) {
        middleLinkItem.textRes = resource;
        middleLinkItem.formatArgs = new Object[0];
        middleLinkItem.isHtml = false;
        middleLinkItem.apply();

        return this;
    }

    public final MessageDialog setMiddleLinkText(String text) {
        middleLinkItem.setText2(text);

        return this;
    }

    /**
     * apply runs first with the previous styleRes, then applyStyle runs again with the new theme,
     * so the text is shown before the button style changes.
     */
    public final MessageDialog setButton1(int resource, int theme) {
        button1Item.textRes = resource;
        button1Item.formatArgs = new Object[0];
        button1Item.isHtml = false;
        button1Item.apply();
        button1Item.styleRes = theme;
        button1Item.applyStyle();

        return this;
    }

    public final MessageDialog setButton2(int resource, int theme) {
        button2Item.textRes = resource;
        button2Item.formatArgs = new Object[0];
        button2Item.isHtml = false;
        button2Item.apply();
        button2Item.styleRes = theme;
        button2Item.applyStyle();

        return this;
    }

    /**
     * Leaves button 1 as the only one of the first two buttons: button 2 is hidden.
     */
    public final MessageDialog useSingleButton() {
        button2Item.textRes = 0;
        button2Item.apply();

        return this;
    }

    /**
     * Button 3 always gets the LoginTheme_Link style, whatever the caller wants.
     */
    public final MessageDialog setButton3(int resource) {
        button3Item.textRes = resource;
        button3Item.formatArgs = new Object[0];
        button3Item.isHtml = false;
        button3Item.apply();
        button3Item.styleRes = R.style.LoginTheme_Link;
        button3Item.applyStyle();

        return this;
    }

    public final MessageDialog setButton3Hint() {
        button3HintItem.textRes = R.string.button3_hint;
        button3HintItem.formatArgs = new Object[0];
        button3HintItem.isHtml = false;
        button3HintItem.apply();

        return this;
    }

    public final MessageDialog setBottomLink() {
        bottomLinkItem.textRes = R.string.txt_online_help_desk;
        bottomLinkItem.formatArgs = new Object[0];
        bottomLinkItem.isHtml = false;
        bottomLinkItem.apply();

        return this;
    }

    /**
     * Only records the hint resource; it takes effect at the next onCreateView.
     */
    public final MessageDialog setHint() {
        hintRes = R.string.edit_hint;

        return this;
    }

    /**
     * Must be set before the view is created; a later call does not reach an input that already
     * exists.
     */
    public final MessageDialog setTextWatcher(TextWatcher textWatcher) {
        this.textWatcher = textWatcher;

        return this;
    }

    /**
     * Does nothing before the view exists; clearing and then appending leaves the field holding
     * exactly the given text.
     */
    public final void setInputText(String text) {
        if (input != null) {
            input.setText("");
            input.append(text);
        }
    }

    /**
     * Before the view exists this returns an empty string rather than null.
     */
    public final String getInputText() {
        if (input != null) {
            return input.getText().toString();
        }
        return "";
    }

    /**
     * Filters and input type go only to an existing view and are not saved, so they must be set
     * again after recreation.
     */
    public final void setInputFilters(InputFilter[] filters, int inputType) {
        if (input != null) {
            input.setFilters(filters);
            input.setInputType(inputType);
        }
    }

    /**
     * Requires the view to exist, since input is used without a null check.
     */
    public final void hideInput() {
        input.setVisibility(View.GONE);
    }

    /**
     * The keyboard is hidden only if it was not forced open.
     */
    public final void hideKeyboard() {
        if (input != null) {
            InputMethodManager imm =
                    (InputMethodManager) input.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Shows the dialog through the host's fragment manager, using a tag that decodeString builds
     * from the char table. If show throws IllegalStateException, this returns false instead of
     * throwing; otherwise it returns true.
     */
    public boolean handleEvent(FragmentActivity hostActivity) {
        try {
            Object[] decoded = new Object[1];
            // The seed is 9534 minus the sign of the current uptime reading.
            decodeString(
                    new char[] {
                            0x0c6b,
                            0x297e,
                            0x462f,
                            0x63e2,
                            0x98b3,
                            0xb670,
                            0xd32d,
                            0x08dd,
                            0x25bc,
                            0x436c,
                            0x7829,
                            0x95c9,
                            0xb28e
                    },
                    9534 - Long.signum(SystemClock.uptimeMillis()),
                    decoded
            );
            // intern makes equal tag strings share one canonical instance.
            show(
                    hostActivity.getSupportFragmentManager(),
                    ((String) decoded[0]).intern()
            );

            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * A visible input takes focus. Otherwise the first of buttons 1 to 3 whose style is
     * LoginTheme_LinkButton takes it, and if none matches, focus is left alone.
     */
    private void focusFirstVisible() {
        if (input.getVisibility() != View.VISIBLE) {
            if (button1Item.styleRes == R.style.LoginTheme_LinkButton) {
                button1Item.view.requestFocus();
            } else if (button2Item.styleRes == R.style.LoginTheme_LinkButton) {
                button2Item.view.requestFocus();
            } else if (button3Item.styleRes == R.style.LoginTheme_LinkButton) {
                button3Item.view.requestFocus();
            }
        } else {
            input.requestFocus();
        }
    }

    /**
     * Key used by decodeString; the static initializer assigns it, so it is set before any call
     * can run.
     */
    private static long sKey;

    static void initKey() {
        sKey = 5508380060681879714L;
    }

    // Decodes an obfuscated string; the result is stored in retValue[0].
    private static void decodeString(char[] encoded, int op, Object[] retValue) {
        // DecodeState carries the seed and the loop index; DecoderForms.M advances the index
        // between iterations.
        DecodeState r = new DecodeState();
        r.seed = op;
        long[] result = new long[encoded.length];
        for (r.index = 0; r.index < encoded.length; DecoderForms.M(r, r)) {
            // Each encoded char is mixed with the running state and XORed with the key combined
            // with a constant, giving one long for each position.
            result[r.index] = Mixer.mixChar(encoded[r.index], r, r) ^ (sKey ^ 0xafa20f2fd15dcc84L);
        }
        char[] cs = new char[encoded.length];
        for (r.index = 0; r.index < encoded.length; DecoderForms.M(r, r)) {
            // The cast keeps the low 16 bits of each long as the output character.
            cs[r.index] = (char) result[r.index];
        }

        retValue[0] = new String(cs);
    }

    static {
        MessageDialog.initKey();
    }

    /**
     * By default each handler just dismisses; subclasses can override the non-final ones to act
     * before dismissing or instead of it.
     */
    public void onButton1Click() {
        dismiss();
    }

    protected void onButton2Click() {
        dismiss();
    }

    protected void onButton3Click() {
        dismiss();
    }

    /**
     * Final, so the bottom link always dismisses.
     */
    protected final void onBottomLinkClick() {
        dismiss();
    }

    /**
     * Called when the middle link is clicked.
     */
    protected void notifyListener() {
        dismiss();
    }

    /**
     * Holds what one text slot shows: a string resource or literal text with format arguments, an
     * HTML flag, a color, a style and a gravity. The bound view exists only at runtime and is
     * never parceled.
     */
    public static final class Item implements Parcelable {
        public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel source) {
                return new Item(source);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };

        /**
         * The two checks are separate. A style sets the text color, background tint and background
         * from its own attributes, and a nonzero textColorRes then overrides the text color. If
         * the style has no accent color, the tint mode is set to DST, which keeps the background's
         * own pixels and ignores any tint.
         */
        final void applyStyle() {
            if (view != null && styleRes != 0) {
                ColorStateList tint = ResourceUtils.resolveColorStateList(view.getContext(), styleRes,
                        android.R.attr.textColor);
                if (tint != null) {
                    view.setTextColor(tint);
                }
                ColorStateList back =
                        ResourceUtils.resolveColorStateList(view.getContext(), styleRes,
                                R.attr.colorAccent);
                if (back != null) {
                    ViewCompat.setBackgroundTintList(view, back);
                } else {
                    ViewCompat.setBackgroundTintMode(view, PorterDuff.Mode.DST);
                }
                view.setBackgroundResource(ResourceUtils.resolveResourceId(view.getContext(), styleRes,
                        android.R.attr.background));
            }
            if (view != null && textColorRes != 0) {
                view.setTextColor(view.getContext().getColorStateList(textColorRes));
            }
        }

        /**
         * A textRes of zero hides the view and any other value shows it; a gravity of zero leaves
         * the view's gravity unchanged.
         */
        public final void apply() {
            if (view != null) {
                if (textRes != 0) {
                    String str;
                    // -1 marks a plain string held in formatArgs
                    if (textRes == -1) {
                        // formatArgs is passed as the varargs array itself, so %s formats its
                        // first element: after setText2("Hello") this gives "Hello".
                        str = String.format("%s", formatArgs);
                    } else {
                        str = view.getContext().getString(textRes, formatArgs);
                    }

                    if (!isHtml) {
                        view.setText(str);
                    } else {
                        // In HTML mode each newline becomes a paragraph tag before parsing, so
                        // "a\nb" becomes "a<p>b".
                        str = str.replace("\n", "<p>");
                        view.setText(Html.fromHtml(str));
                    }

                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }

                if (gravity != 0) {
                    view.setGravity(gravity);
                }

                // Style is applied on every apply, so a view bound late still picks up the stored
                // style and color.
                applyStyle();
            }
        }

        /**
         * Non-empty text is stored under the -1 marker; null or empty sets textRes to 0, which
         * apply turns into a hidden view.
         */
        public final void setText2(String str) {
            if (!TextUtils.isEmpty(str)) {
                textRes = -1;
                formatArgs = new Object[] { str };
                isHtml = false;
                apply();
            } else {
                textRes = 0;
                formatArgs = new Object[0];
                isHtml = false;
                apply();
            }
        }

        /**
         * Bound in onCreateView and null until then; apply and applyStyle do nothing while it is
         * null.
         */
        public TextView view;

        public int textRes;

        /**
         * Must hold values that Parcel.writeArray accepts, because the Item is parceled with the
         * saved state.
         */
        public Object[] formatArgs;

        /**
         * Zero means no color override.
         */
        int textColorRes;

        public boolean isHtml;

        /**
         * Style resource whose textColor, colorAccent and background attributes applyStyle reads;
         * zero skips them.
         */
        int styleRes;

        /**
         * Zero means keep the gravity from the layout.
         */
        int gravity = 0;

        Item() {
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them; changing one side
         * requires changing the other.
         */
        public Item(Parcel source) {
            textRes = source.readInt();
            formatArgs = source.readArray(getClass().getClassLoader());
            textColorRes = source.readInt();
            isHtml = source.readInt() != 0;
            styleRes = source.readInt();
            gravity = source.readInt();
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(textRes);
            dest.writeArray(formatArgs);
            dest.writeInt(textColorRes);
            dest.writeInt(isHtml ? 1 : 0);
            dest.writeInt(styleRes);
            dest.writeInt(gravity);
        }
    }

    /**
     * Subclasses return true to fetch the brand logo and show the banner when it loads.
     */
    public boolean shouldShowPromo() {
        return false;
    }
}
