/*
 * Builds a configurable message dialog: callers store text, colours and tints for a title,
 * message, footer, links and up to three buttons in ViewContainer objects, and b later inflates
 * the layout and binds each container to its view. Builder calls made before inflation only record
 * values, since ViewContainer.applyText and applyStyle do nothing until a view is bound; b then
 * applies them. The containers and the bullet list are written to a Bundle by e and read back in b
 * when that bundle is non-empty, so the text survives view recreation. Presses on buttons and
 * links go to overridable handlers, and subclasses may enable an image banner through
 * shouldShowBanner.
 */
package com.telteno.freedome.vpn.security.privacy.android;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;

import o.X;
import o.bo;
import o.bv;
import o.hA;
import o.hC;
import o.hu;
import o.jZ;
import o.kd;
import o.mp;
import o.mu;

public abstract class MessagePrompt extends hC {
    // Counters advanced on every call; their parity picks between the code paths below.
    private static int flowIndex = 0;
    private static int flowParity = 1;
    /**
     * Character table that decode copies its slices from.
     */
    private static char[] encodedChars = {};
    /**
     * String resource used as the input field's hint; 0 makes b hide the input field entirely.
     */
    protected int inputHintResId;
    /**
     * Listener that b attaches to the input field, and only when inputHintResId is non-zero.
     */
    protected TextWatcher inputWatcher;
    protected ProgressBar progressBar;
    /**
     * Banner container found by b; its visibility is set by the image-load callbacks.
     */
    protected View bannerView;
    /**
     * Set only by b, so it is null until the view exists; hideKeyboard checks for that.
     */
    protected EditText inputField;
    /**
     * Created on the first addMessageBullet; while null or empty, b hides the bullet table.
     */
    protected ArrayList<String> messageBullets;
    /**
     * Each container holds the text, format arguments and styling for one view, kept apart from
     * the view so it can be parcelled and applied later.
     */
    public ViewContainer title = new ViewContainer();
    protected ViewContainer message = new ViewContainer();
    protected ViewContainer messageFooter = new ViewContainer();
    public ViewContainer middleLink = new ViewContainer();
    protected ViewContainer button1 = new ViewContainer();
    protected ViewContainer button2 = new ViewContainer();
    ViewContainer button3 = new ViewContainer();
    private ViewContainer extraLabel = new ViewContainer();
    protected ViewContainer bottomLink = new ViewContainer();
    /**
     * Theme wrapped around the inflater's context in b, so every view of the dialog, bullet rows
     * included, inflates with it.
     */
    protected int themeResId = 2131755390;

    /**
     * Returns false here, so the banner branch in b never runs unless a subclass overrides this to
     * return true.
     */
    public boolean shouldShowBanner() {
        int i = 2 % 2;
        int i1 = flowIndex + 35;
        flowParity = i1 % 128;
        int i2 = flowIndex + 77;
        flowParity = i2 % 128;
        return false;
    }

    /**
     * Stores the resource and format arguments in the message container and applies them at once;
     * before b binds a view the call only records them.
     */
    public final MessagePrompt setMessage(int resId, Object... formatArgs) {
        int i = 2 % 2;
        int i1 = flowIndex + 67;
        flowParity = i1 % 128;
        ViewContainer viewContainer = this.message;
        if (i1 % 2 == 0) {
            viewContainer.resId = resId;
            viewContainer.formatArgs = formatArgs;
            viewContainer.isHtml = true;
            viewContainer.applyText();
        } else {
            viewContainer.resId = resId;
            viewContainer.formatArgs = formatArgs;
            viewContainer.isHtml = false;
            viewContainer.applyText();
        }
        int i2 = flowParity + 91;
        flowIndex = i2 % 128;
        return this;
    }

    /**
     * Delegates to ViewContainer.setText2, so a null or empty string hides the message view
     * instead of showing blank text.
     */
    public final MessagePrompt setMessageText(String str) {
        int i = 2 % 2;
        int i1 = flowIndex + 85;
        flowParity = i1 % 128;
        if (i1 % 2 == 0) {
            this.message.setText2(str);
            ((MessagePrompt) null).superHashCode();
        } else {
            this.message.setText2(str);
        }
        int i2 = flowIndex + 109;
        flowParity = i2 % 128;
        if (i2 % 2 == 0) {
            int i3 = 66 / 0;
        }
        return this;
    }

    /**
     * Sets a colour resource that applyStyle applies after any tint colours, so it wins over the
     * tint's text colour.
     */
    public final MessagePrompt setMessageColor(int colorResId) {
        int i = 2 % 2;
        int i1 = flowParity + 77;
        flowIndex = i1 % 128;
        ViewContainer viewContainer = this.message;
        viewContainer.colorResId = colorResId;
        viewContainer.applyStyle();
        if (i1 % 2 != 0) {
            int i2 = 47 / 0;
        }
        return this;
    }

    /**
     * Same pattern as setMessage, applied to the footer container shown under the message.
     */
    public final MessagePrompt setMessageFooter(int resId, Object... formatArgs) {
        int i = 2 % 2;
        int i1 = flowIndex + 117;
        flowParity = i1 % 128;
        ViewContainer viewContainer = this.messageFooter;
        if (i1 % 2 == 0) {
            viewContainer.resId = resId;
            viewContainer.formatArgs = formatArgs;
            viewContainer.isHtml = true;
            viewContainer.applyText();
        } else {
            viewContainer.resId = resId;
            viewContainer.formatArgs = formatArgs;
            viewContainer.isHtml = false;
            viewContainer.applyText();
        }
        int i2 = flowParity + 107;
        flowIndex = i2 % 128;
        if (i2 % 2 != 0) {
            Object[] objArr = (Object[]) null;
            int length = objArr.length;
        }
        return this;
    }

    /**
     * Each added entry becomes one row in the table that b builds, in the order added.
     */
    public final MessagePrompt addMessageBullet(String str) {
        int i = 2 % 2;
        int i1 = flowIndex + 69;
        flowParity = i1 % 128;
        if (i1 % 2 == 0) {
            ((MessagePrompt) null).superHashCode();
        }
        // Lazy creation keeps the list null for prompts without bullets, which b and e both
        // handle.
        if (this.messageBullets == null) {
            this.messageBullets = new ArrayList<>();
            int i2 = flowIndex + 61;
            flowParity = i2 % 128;
        }
        this.messageBullets.add(X.f.e(mp.c.b(false), str));
        return this;
    }

    /**
     * Link text takes no format arguments; the link's click goes to onMiddleLinkClick.
     */
    public final MessagePrompt setMiddleLink(int resId) {
        int i = 2 % 2;
        int i1 = flowParity + 119;
        flowIndex = i1 % 128;
        ViewContainer viewContainer = this.middleLink;
        viewContainer.resId = resId;
        viewContainer.formatArgs = new Object[0];
        viewContainer.isHtml = false;
        viewContainer.applyText();
        int i2 = flowParity + 5;
        flowIndex = i2 % 128;
        return this;
    }

    /**
     * Sets the label and a theme attribute from which applyStyle resolves the button's colours and
     * background.
     */
    public final MessagePrompt setButton1(int resId, int tintAttr) {
        int i = 2 % 2;
        int i1 = flowIndex + 83;
        flowParity = i1 % 128;
        ViewContainer viewContainer = this.button1;
        viewContainer.resId = resId;
        viewContainer.formatArgs = new Object[0];
        viewContainer.isHtml = false;
        viewContainer.applyText();
        // applyText already ran applyStyle with the old tint, so the style is applied again once
        // the new tintAttr is set.
        viewContainer.tintAttr = tintAttr;
        viewContainer.applyStyle();
        int i2 = flowParity + 101;
        flowIndex = i2 % 128;
        return this;
    }

    /**
     * Same as setButton1 for the second button; its press goes to onButton2Click.
     */
    public final MessagePrompt setButton2(int resId, int tintAttr) {
        int i = 2 % 2;
        int i1 = flowParity + 27;
        flowIndex = i1 % 128;
        ViewContainer viewContainer = this.button2;
        viewContainer.resId = resId;
        viewContainer.formatArgs = new Object[0];
        viewContainer.isHtml = false;
        viewContainer.applyText();
        viewContainer.tintAttr = tintAttr;
        viewContainer.applyStyle();
        int i2 = flowParity + 33;
        flowIndex = i2 % 128;
        return this;
    }

    /**
     * Shows a fixed string resource in the extra label view, without format arguments.
     */
    public final MessagePrompt showExtraLabel() {
        int i = 2 % 2;
        int i1 = flowIndex + 27;
        flowParity = i1 % 128;
        ViewContainer viewContainer = this.extraLabel;
        if (i1 % 2 == 0) {
            viewContainer.resId = 2131689705;
            viewContainer.formatArgs = new Object[1];
            viewContainer.isHtml = true;
            viewContainer.applyText();
            return this;
        }
        viewContainer.resId = 2131689705;
        viewContainer.formatArgs = new Object[0];
        viewContainer.isHtml = false;
        viewContainer.applyText();
        return this;
    }

    /**
     * Does nothing before b has created the input field; flag 2 is
     * InputMethodManager.HIDE_NOT_ALWAYS, so a keyboard the user opened explicitly stays up.
     */
    public final void hideKeyboard() {
        int i = 2 % 2;
        if (this.inputField != null) {
            int i1 = flowIndex + 39;
            flowParity = i1 % 128;
            ((InputMethodManager) this.inputField.getContext().getSystemService("input_method"))
                    .hideSoftInputFromWindow(this.inputField.getWindowToken(), 2);
            int i2 = flowIndex + 65;
            flowParity = i2 % 128;
        }
        int i3 = flowParity + 25;
        flowIndex = i3 % 128;
        if (i3 % 2 != 0) {
            ((MessagePrompt) null).superHashCode();
        }
    }

    /**
     * Passes a value from host and a decoded string to the inherited two-argument b.
     */
    public boolean handleRequest(bv host) {
        int i = 2 % 2;
        int i1 = flowParity + 21;
        flowIndex = i1 % 128;
        boolean z;
        try {
            if (i1 % 2 != 0) {
                b(host.f(), decode(false, new int[]{}, new byte[]{}).intern());
                z = false;
            } else {
                b(host.f(), decode(false, new int[]{}, new byte[]{}).intern());
                z = true;
            }
        } catch (IllegalStateException unused) {
            // An IllegalStateException from that call is swallowed and reported as false.
            return false;
        }
        int i2 = flowParity + 35;
        flowIndex = i2 % 128;
        if (i2 % 2 != 0) {
            ((MessagePrompt) null).superHashCode();
        }
        return z;
    }

    /**
     * Writes every container and the bullet list into the bundle under fixed keys; b reads the
     * same keys back, so any key changed here must change there too.
     */
    @Override
    public void e(Bundle bundle) {
        int i = 2 % 2;
        int i1 = flowIndex + 91;
        flowParity = i1 % 128;
        super.e(bundle);
        bundle.putParcelable("_title", this.title);
        bundle.putParcelable("_message", this.message);
        bundle.putParcelable("_messageFooter", this.messageFooter);
        bundle.putParcelable("_middleLink", this.middleLink);
        bundle.putParcelable("_button1", this.button1);
        bundle.putParcelable("_button2", this.button2);
        bundle.putParcelable("_button3", this.button3);
        bundle.putParcelable("", this.extraLabel);
        bundle.putParcelable("_bottomLink", this.bottomLink);
        // A null list is stored as null and comes back null, which b treats as no bullets.
        bundle.putStringArrayList("_messageBullets", this.messageBullets);
        int i2 = flowIndex + 19;
        flowParity = i2 % 128;
    }

    /**
     * Runs the inherited setup first, then passes 2 and a style resource to the inherited d.
     */
    @Override
    public void c(Bundle bundle) {
        int i = 2 % 2;
        int i1 = flowParity + 77;
        flowIndex = i1 % 128;
        super.c(bundle);
        d(2, 2131755362);
        int i2 = flowParity + 85;
        flowIndex = i2 % 128;
        if (i2 % 2 != 0) {
            Object[] objArr = (Object[]) null;
            int length = objArr.length;
        }
    }

    /**
     * Inflates the themed layout, restores saved state, binds each container to its view, wires
     * clicks, builds bullet rows, sets up the input field and optionally starts the banner load;
     * it returns the root view.
     */
    @Override
    public View b(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        int i = 2 % 2;
        // Only this wrapped context carries themeResId; the inflater passed in keeps its own
        // theme.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(layoutInflater.getContext(), this.themeResId);
        View inflate = LayoutInflater.from(contextThemeWrapper).inflate(2131492955, viewGroup, false);
        hu.b(inflate);
        // A saved, non-empty bundle replaces every container object, so values set through the
        // builders before this point are replaced by the saved ones.
        if (bundle != null) {
            if (!bundle.isEmpty()) {
                int i1 = flowIndex + 103;
                flowParity = i1 % 128;
                this.title = (ViewContainer) bundle.getParcelable("_title");
                this.message = (ViewContainer) bundle.getParcelable("_message");
                this.messageFooter = (ViewContainer) bundle.getParcelable("_messageFooter");
                this.middleLink = (ViewContainer) bundle.getParcelable("_middleLink");
                this.button1 = (ViewContainer) bundle.getParcelable("_button1");
                this.button2 = (ViewContainer) bundle.getParcelable("_button2");
                this.button3 = (ViewContainer) bundle.getParcelable("_button3");
                this.extraLabel = (ViewContainer) bundle.getParcelable("");
                this.bottomLink = (ViewContainer) bundle.getParcelable("_bottomLink");
                this.messageBullets = bundle.getStringArrayList("_messageBullets");
            }
        }
        // Binding first and applying right after makes text stored before inflation appear now,
        // and containers with resId 0 hide their views.
        this.title.textView = (TextView) inflate.findViewById(2131362312);
        this.title.applyText();
        this.message.textView = (TextView) inflate.findViewById(2131362297);
        this.message.applyText();
        this.messageFooter.textView = (TextView) inflate.findViewById(2131362298);
        this.messageFooter.applyText();
        this.middleLink.textView = (TextView) inflate.findViewById(2131362112);
        this.middleLink.applyText();
        this.button1.textView = (Button) inflate.findViewById(2131361868);
        this.button1.applyText();
        this.button2.textView = (Button) inflate.findViewById(2131361870);
        this.button2.applyText();
        this.button3.textView = (Button) inflate.findViewById(2131361871);
        this.button3.applyText();
        this.extraLabel.textView = (TextView) inflate.findViewById(2131361869);
        this.extraLabel.applyText();
        this.bottomLink.textView = (TextView) inflate.findViewById(2131361864);
        this.bottomLink.applyText();
        // Holds one inflated row per bullet, or is hidden when there are none.
        final TableLayout tableLayout = (TableLayout) inflate.findViewById(2131362257);
        this.inputField = (EditText) inflate.findViewById(2131361971);
        this.progressBar = (ProgressBar) inflate.findViewById(2131362224);
        // Each listener calls an overridable handler, so subclasses change behaviour without
        // touching the view wiring.
        this.button1.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MessagePrompt.this.onButton1Click();
            }
        });
        this.button2.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MessagePrompt.this.onButton2Click();
            }
        });
        this.button3.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MessagePrompt.this.onButton3Click();
            }
        });
        this.bottomLink.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MessagePrompt.this.onBottomLinkClick();
            }
        });
        kd.d(this.bottomLink.textView);
        this.middleLink.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MessagePrompt.this.onMiddleLinkClick();
            }
        });
        kd.d(this.middleLink.textView);
        // Each bullet is inflated from its own row layout with the themed context and attached to
        // the table in list order.
        if (this.messageBullets != null && this.messageBullets.size() > 0) {
            for (int i2 = 0; i2 < this.messageBullets.size(); i2++) {
                View inflate2 = LayoutInflater.from(contextThemeWrapper).inflate(2131492925, tableLayout, false);
                ((TextView) inflate2.findViewById(2131361867)).setText(this.messageBullets.get(i2));
                tableLayout.addView(inflate2);
            }
            // With a bullet table shown, the message and footer are aligned to the start edge to
            // line up with the rows.
            this.message.textView.setGravity(Gravity.START);
            this.messageFooter.textView.setGravity(Gravity.START);
        } else {
            // No bullets, so the empty table takes no space.
            tableLayout.setVisibility(View.GONE);
            int i3 = flowIndex + 115;
            flowParity = i3 % 128;
        }
        // A non-zero hint resource is the only thing that makes the input field visible.
        if (this.inputHintResId != 0) {
            int i4 = flowParity + 47;
            flowIndex = i4 % 128;
            this.inputField.setHint(this.inputHintResId);
            if (i4 % 2 != 0) {
                int i5 = 45 / 0;
            }
            // The watcher is optional; without one the field accepts text with no listener.
            if (this.inputWatcher != null) {
                this.inputField.addTextChangedListener(this.inputWatcher);
            }
        } else {
            // Hidden fields keep their reference, so hideKeyboard still works on them.
            this.inputField.setVisibility(View.GONE);
        }
        // Looked up every time, even when no banner is shown, because the load callbacks use this
        // field.
        this.bannerView = inflate.findViewById(2131362132);
        if (shouldShowBanner()) {
            mu muVar = new mu();
            String imageUrl = muVar.a();
            // Without an image address there is nothing to load and the banner is left as the
            // layout defines it.
            if (!TextUtils.isEmpty(imageUrl)) {
                View findViewById = this.bannerView.findViewById(2131362133);
                final ImageView imageView = (ImageView) this.bannerView.findViewById(2131362134);
                TextView textView = (TextView) findViewById.findViewById(2131361865);
                // Text and background colours are read once into the mu fields with fallback
                // values, then reused if already set.
                if (muVar.e == null) {
                    int i6 = flowParity + 105;
                    flowIndex = i6 % 128;
                    muVar.e = muVar.e("banner-text", -7829368);
                    if (i6 % 2 != 0) {
                        int i7 = 0 / 0;
                    }
                }
                textView.setTextColor(muVar.e.intValue());
                if (muVar.a == null) {
                    muVar.a = muVar.e("banner-background", -1);
                }
                findViewById.setBackgroundColor(muVar.a.intValue());
                // The image loads asynchronously; the banner becomes visible only once a bitmap
                // arrives.
                hA.b(contextThemeWrapper, muVar.c, imageUrl, new hA.a() {
                    @Override
                    public final void c() {
                        // A failed load hides the whole banner, so no empty frame remains.
                        MessagePrompt.this.bannerView.setVisibility(View.GONE);
                    }

                    @Override
                    public final void d(Bitmap bitmap) {
                        // Sets the image before showing the banner so it never appears without its
                        // picture.
                        imageView.setImageBitmap(bitmap);
                        MessagePrompt.this.bannerView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
        return inflate;
    }

    /**
     * Returns the dialog from the inherited a unchanged.
     */
    @Override
    public final Dialog a(Bundle bundle) {
        int i = 2 % 2;
        int i1 = flowIndex + 97;
        flowParity = i1 % 128;
        Dialog dialog = super.a(bundle);
        int i2 = flowIndex + 83;
        flowParity = i2 % 128;
        return dialog;
    }

    /**
     * Each default handler only calls the inherited c(); subclasses override these to act on the
     * press.
     */
    protected void onButton1Click() {
        int i = 2 % 2;
        int i1 = flowIndex + 59;
        flowParity = i1 % 128;
        c();
        if (i1 % 2 == 0) {
            int i2 = 28 / 0;
        }
    }

    /**
     * Default press handler for the second button.
     */
    protected void onButton2Click() {
        int i = 2 % 2;
        int i1 = flowParity + 109;
        flowIndex = i1 % 128;
        c();
        int i2 = flowIndex + 13;
        flowParity = i2 % 128;
    }

    /**
     * Default press handler for the third button, whose text only comes from a restored bundle or
     * subclass state.
     */
    protected void onButton3Click() {
        int i = 2 % 2;
        int i1 = flowParity + 51;
        flowIndex = i1 % 128;
        c();
        if (i1 % 2 != 0) {
            Object[] objArr = (Object[]) null;
            int length = objArr.length;
        }
        int i2 = flowIndex + 49;
        flowParity = i2 % 128;
    }

    /**
     * Default handler for the bottom link.
     */
    protected void onBottomLinkClick() {
        int i = 2 % 2;
        int i1 = flowIndex + 123;
        flowParity = i1 % 128;
        c();
        if (i1 % 2 == 0) {
            Object[] objArr = (Object[]) null;
            int length = objArr.length;
        }
        int i2 = flowParity + 35;
        flowIndex = i2 % 128;
        if (i2 % 2 != 0) {
            Object[] objArr = (Object[]) null;
            int length = objArr.length;
        }
    }

    /**
     * Default handler for the middle link set by setMiddleLink.
     */
    protected void onMiddleLinkClick() {
        int i = 2 % 2;
        int i1 = flowParity + 107;
        flowIndex = i1 % 128;
        c();
        int i2 = flowParity + 93;
        flowIndex = i2 % 128;
        if (i2 % 2 != 0) {
            Object[] objArr = (Object[]) null;
            int length = objArr.length;
        }
    }

    /**
     * Reads offset, length, shift and rotation from params[0..3], copies that slice of
     * encodedChars, then optionally applies the mask pass, a left rotation, a reversal and a
     * subtraction, in that order.
     */
    private static String decode(boolean reverse, int[] params, byte[] mask) {
        int i = 2 % 2;
        int offset = params[0];
        int length = params[1];
        int shift = params[2];
        int rotation = params[3];
        char[] cArr = new char[length];
        System.arraycopy(encodedChars, offset, cArr, 0, length);
        // Each output char is the input char doubled, plus 1 where the mask byte is 1, minus the
        // previous output char; e.g. inputs 3 and 5 with mask 1,0 give 7, then 10 minus 7 = 3.
        if (mask != null) {
            char[] cArr2 = new char[length];
            char c = 0;
            for (int i2 = 0; i2 < length; i2++) {
                if (mask[i2] == 1) {
                    cArr2[i2] = (char) (((cArr[i2] << 1) + 1) - c);
                } else {
                    cArr2[i2] = (char) ((cArr[i2] << 1) - c);
                    int i3 = flowParity + 27;
                    flowIndex = i3 % 128;
                }
                c = cArr2[i2];
            }
            cArr = cArr2;
        }
        // Left rotation by rotation places: with length 5 and rotation 2, "abcde" becomes "cdeab".
        if (rotation > 0) {
            int i4 = flowParity + 93;
            flowIndex = i4 % 128;
            char[] cArr3 = new char[length];
            if (i4 % 2 != 0) {
                System.arraycopy(cArr, 1, cArr3, 1, length);
                System.arraycopy(cArr3, 0, cArr, length << rotation, rotation);
                System.arraycopy(cArr3, rotation, cArr, 0, length >>> rotation);
            } else {
                System.arraycopy(cArr, 0, cArr3, 0, length);
                System.arraycopy(cArr3, 0, cArr, length - rotation, rotation);
                System.arraycopy(cArr3, rotation, cArr, 0, length - rotation);
            }
        }
        // Reverses the order, so index i takes the char from length-1-i.
        if (reverse) {
            int i5 = flowParity + 43;
            flowIndex = i5 % 128;
            char[] cArr4 = new char[length];
            for (int i6 = i5 % 2 != 0 ? 1 : 0; i6 < length; i6++) {
                int i7 = flowIndex + 9;
                flowParity = i7 % 128;
                cArr4[i6] = cArr[(length - i6) - 1];
            }
            cArr = cArr4;
        }
        // Subtracts params[2], the same value tested as shift, from every char.
        if (shift > 0) {
            int i8 = flowParity + 31;
            flowIndex = i8 % 128;
            for (int i9 = 0; i9 < length; i9++) {
                cArr[i9] = (char) (cArr[i9] - params[2]);
                int i10 = flowIndex + 37;
                flowParity = i10 % 128;
            }
        }
        return new String(cArr);
    }

    /**
     * Parcelable text spec for one view: the bound TextView is not parcelled, so after restoring,
     * b must bind it again before applyText shows anything.
     */
    public static class ViewContainer implements Parcelable {
        public static final Parcelable.Creator<ViewContainer> CREATOR = new Parcelable.Creator<ViewContainer>() {
            @Override
            public final ViewContainer createFromParcel(Parcel parcel) {
                return new ViewContainer(parcel);
            }

            @Override
            public final ViewContainer[] newArray(int i) {
                return new ViewContainer[i];
            }
        };
        /**
         * Null until b binds it; applyText and applyStyle both return early while it is null.
         */
        public TextView textView;
        /**
         * Besides real resources, -1 means format formatArgs directly and 0 means hide the view.
         */
        public int resId;
        public Object[] formatArgs;
        public int colorResId;
        public boolean isHtml;
        /**
         * Theme attribute resolved by applyStyle; 0 leaves colours and background untouched.
         */
        int tintAttr;

        ViewContainer() {
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them; changing one order
         * without the other mixes up values.
         */
        ViewContainer(Parcel parcel) {
            this.resId = parcel.readInt();
            this.formatArgs = parcel.readArray(getClass().getClassLoader());
            this.colorResId = parcel.readInt();
            this.isHtml = parcel.readInt() != 0;
            this.tintAttr = parcel.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * isHtml goes out as 1 or 0 because it is read back with readInt.
         */
        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(this.resId);
            parcel.writeArray(this.formatArgs);
            parcel.writeInt(this.colorResId);
            parcel.writeInt(this.isHtml ? 1 : 0);
            parcel.writeInt(this.tintAttr);
        }

        // A resId of -1 formats the arguments directly; 0 hides the view.
        public final void applyText() {
            if (this.textView != null) {
                if (this.resId == 0) {
                    this.textView.setVisibility(View.GONE);
                } else {
                    String format = this.resId == -1 ? String.format("", this.formatArgs) : this.textView.getContext().getString(this.resId, this.formatArgs);
                    // In HTML mode newlines are removed before Html.fromHtml, so line breaks must
                    // come from markup.
                    if (!this.isHtml) {
                        this.textView.setText(format);
                    } else {
                        this.textView.setText(Html.fromHtml(format.replace("\n", "")));
                    }
                    this.textView.setVisibility(View.VISIBLE);
                }
                // Style is reapplied on each text update so tint and colour follow the current
                // view.
                applyStyle();
            }
        }

        /**
         * Tint handling runs first and colorResId last, so an explicit colour resource overrides
         * the tint's text colour.
         */
        public final void applyStyle() {
            if (this.textView != null) {
                if (this.tintAttr != 0) {
                    ColorStateList textColors = jZ.b(this.textView.getContext(), this.tintAttr, android.R.attr.textColor);
                    if (textColors != null) {
                        this.textView.setTextColor(textColors);
                    }
                    // When the tint lookup yields no colours, the DST mode is set instead.
                    ColorStateList tintColors = jZ.b(this.textView.getContext(), this.tintAttr, 2130968640);
                    if (tintColors != null) {
                        bo.b(this.textView, tintColors);
                    } else {
                        bo.b(this.textView, PorterDuff.Mode.DST);
                    }
                    // The background also comes from the tint attribute, replacing whatever the
                    // layout set.
                    this.textView.setBackgroundResource(jZ.c(this.textView.getContext(), this.tintAttr, android.R.attr.background));
                }
                if (this.colorResId != 0) {
                    this.textView.setTextColor(this.textView.getResources().getColorStateList(this.colorResId));
                }
            }
        }

        /**
         * A non-empty string is stored with resId -1 and itself as the only argument, so it is
         * shown literally rather than looked up.
         */
        public final void setText2(String str) {
            if (!TextUtils.isEmpty(str)) {
                this.resId = -1;
                this.formatArgs = new Object[]{str};
                this.isHtml = false;
                applyText();
                return;
            }
            // Null or empty input sets resId 0, which hides the view.
            this.resId = 0;
            this.formatArgs = new Object[0];
            this.isHtml = false;
            applyText();
        }
    }

    /**
     * Returns the hash code inherited from the superclass.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
