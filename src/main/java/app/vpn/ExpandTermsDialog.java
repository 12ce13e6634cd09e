/*
 * Dialog that shows terms text in three collapsible sections and keeps their open state as a bit
 * mask. Callers set the starting mask with setExpandTerms before show. onCreateDialog takes the
 * mask from the saved state when re-created, or from the arguments otherwise. setupToggle then
 * opens each section whose bit is set and keeps the mask in step as the user taps.
 * onSaveInstanceState stores the mask and a scroll value, which onCreateDialog multiplies back by
 * the view height after layout so a re-created dialog reopens near where it was.
 */
package app.vpn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class ExpandTermsDialog extends BaseDialogActivity {

    private static int counterA = 1;
    private static int counterB;

    private static long keyLong;
    private static char keyChar;
    private static int keyInt;
    /**
     * Bit mask of open sections: 2 for the first, 1 for the second and 8 for the third; for
     * example 10 means the first and third are open.
     */
    private int expandState;
    private ScrollView scrollView;
    private static int counterC;
    private static int counterD = 1;

    static {
        try {
            initKeys();
            TextUtils.indexOf("", '0');
            Color.alpha(0);
        } catch (Exception e) {
            throw e;
        }
        counterB = (counterA + 121) % 128;
        if ((counterB % 2 != 0 ? 'M' : 29) != 'M') {
        } else {
            try {
                int i = 20 / 0;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    /**
     * The arguments bundle is created here so setExpandTerms can write into requireArguments,
     * which throws when no arguments are set.
     */
    public ExpandTermsDialog() {
        setArguments(new Bundle());
    }

    /**
     * Returns this so it can be chained with show. The value only matters before the dialog is
     * first created, because onCreateDialog reads the arguments only when there is no saved state.
     */
    public final ExpandTermsDialog setExpandTerms(int i) {
        counterA = (counterB + 61) % 128;
        requireArguments().putInt("EXPAND_TERMS", i);
        counterB = (counterA + 19) % 128;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        View content = View.inflate(requireContext(), R.layout.view_expand_terms, null);
        this.scrollView = (ScrollView) content.findViewById(R.id.scroll_view);
        // A non-null bundle means the dialog is being re-created, so the mask saved from the
        // user's toggling wins over the arguments, which still hold the starting value.
        if (bundle != null) {
            counterB = (counterA + 85) % 128;
            if ((counterB % 2 != 0 ? '7' : 'P') != '7') {
                this.expandState = bundle.getInt("_expandState");
            } else {
                this.expandState = bundle.getInt("_expandState");
                try {
                    Object obj = null;
                    obj.hashCode();
                } catch (Throwable th) {
                    throw th;
                }
            }
            counterA = (counterB + 39) % 128;
        } else {
            // Defaults to 0, meaning all sections stay collapsed, when setExpandTerms was never
            // called.
            this.expandState = requireArguments().getInt("EXPAND_TERMS", 0);
        }
        // These calls must come after expandState is set, because setupToggle reads it to decide
        // which sections start open. Each section gets its own bit so toggling one never changes
        // another's state.
        setupToggle(content, R.id.toggle_layer1, R.id.description_layer1, R.id.detail_layer1, 2, this.scrollView);
        setupToggle(content, R.id.toggle_layer2, R.id.description_layer2, R.id.detail_layer2, 1, this.scrollView);
        setupToggle(content, R.id.toggle_layer3, R.id.description_layer3, R.id.detail_layer3, 8, this.scrollView);
        if (bundle != null) {
            final double d = bundle.getDouble("_scroll");
            // Posted so it runs after layout, when getHeight is no longer 0. For example, a saved
            // 0.25 with an 800-pixel height scrolls to 200.
            this.scrollView.post(new Runnable() {
                @Override
                public final void run() {
                    scrollView.scrollTo(0, (int) (d * ((double) scrollView.getHeight())));
                }
            });
        }
        content.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                dismiss();
            }
        });
        builder.setView(content);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        double d;
        counterA = (counterB + 105) % 128;
        if ((counterA % 2 != 0 ? 'G' : '9') != '9') {
            super.onSaveInstanceState(bundle);
            bundle.putInt("_expandState", this.expandState);
            // Stores the offset as a fraction of the height; for example, 200 scrolled out of 800
            // gives 0.25.
            d = ((double) this.scrollView.getScrollY()) / ((double) this.scrollView.getHeight());
        } else {
            super.onSaveInstanceState(bundle);
            bundle.putInt("_expandState", this.expandState);
            d = ((double) this.scrollView.getScrollY()) - ((double) this.scrollView.getHeight());
        }
        bundle.putDouble("_scroll", d);
    }

    /**
     * Shows the toggle and gives it and the label one shared listener. The listener flips the
     * detail text, swaps the label, scrolls the section into view and updates this section's bit.
     * When the bit is already set in expandState, it runs the listener once so the section starts
     * open.
     */
    private void setupToggle(View view, int toggleId, int labelId, int detailId, final int flag, final ScrollView targetScroll) {
        final View toggleView = view.findViewById(toggleId);
        final TextView labelView = (TextView) view.findViewById(labelId);
        final TextView detailView = (TextView) view.findViewById(detailId);
        toggleView.setVisibility(View.VISIBLE);
        final ExpandTermsDialog expandTermsDialog = this;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The visibility left by this line decides below whether the section's bit is set
                // or cleared.
                ViewHelper.setVisibleOrGone(detailView, detailView.getVisibility() == View.GONE);
                ExpandTermsDialog.setToggleLabel(labelView);
                expandTermsDialog.scrollToView(targetScroll, toggleView);
                // Closing clears the bit with XOR, which relies on the bit having been set when
                // the section opened. Opening sets it with OR, so the click run at setup leaves an
                // already set bit unchanged.
                if ((detailView.getVisibility() == View.VISIBLE ? 'V' : 11) != 'V') {
                    expandTermsDialog.expandState = flag ^ expandTermsDialog.expandState;
                    return;
                }
                expandTermsDialog.expandState = flag | expandTermsDialog.expandState;
            }
        };
        toggleView.setOnClickListener(listener);
        labelView.setOnClickListener(listener);
        // Sections already flagged as expanded start opened
        if ((((flag & this.expandState) == 0) == true ? 'W' : '7') != 'W') {
            // Goes through the same path as a user tap, so the label, scroll position and mask are
            // updated together.
            listener.onClick(toggleView);
            counterB = (counterA + 19) % 128;
        }
        counterB = (counterA + 85) % 128;
    }

    // Scrolls so the bottom of the target comes into view without moving its top out of view
    private void scrollToView(final ScrollView scroll, final View target) {
        // Posted so the new detail visibility has been laid out before the target's top and bottom
        // are read.
        scroll.post(new Runnable() {
            @Override
            public final void run() {
                // For example, a target bottom of 900 in a 600-high view gives an overflow of 300.
                // With a top of 120 it scrolls by only 120, which keeps the top visible.
                int overflow = target.getBottom() - scroll.getHeight();
                if (overflow > 0) {
                    scroll.scrollBy(0, Math.min(target.getTop(), overflow));
                }
            }
        });
        counterB = (counterA + 89) % 128;
        if ((counterB % 2 != 0 ? '7' : 20) != '7') {
            return;
        }
        try {
            Object[] array = null;
            int length = array.length;
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * Switches the label between "+" and "-": any text other than "+" becomes "+", and "+" becomes
     * "-".
     */
    private static void setToggleLabel(TextView textView) {
        counterA = (counterB + 23) % 128;
        if (!textView.getText().equals("+")) {
            try {
                textView.setText("+");
            } catch (Exception e) {
                throw e;
            }
            try {
                counterA = (counterB + 101) % 128;
                if (!(counterA % 2 != 0)) {
                    Object obj = null;
                    obj.hashCode();
                }
            } catch (Exception e2) {
                throw e2;
            }
        } else {
            counterB = (counterA + 15) % 128;
            if ((counterB % 2 != 0 ? 'W' : 29) != 29) {
                try {
                    textView.setText("-");
                } catch (Exception e3) {
                    throw e3;
                }
                try {
                    Object obj = null;
                    obj.hashCode();
                } catch (Throwable th) {
                    throw th;
                }
            } else {
                textView.setText("-");
            }
        }
    }

    /**
     * Builds the fragment tag with decryptString and passes it, interned, to showFragment on the
     * host activity. Returns whatever showFragment reports.
     */
    public final boolean show(FragmentActivity hostActivity) {
        counterB = (counterA + 7) % 128;
        char[] key = new char[0];
        char[] data = new char[0];
        char[] seed = new char[0];
        int absoluteGravity = Gravity.getAbsoluteGravity(0, 0);
        Object[] out = new Object[1];
        decryptString(key, data, seed, absoluteGravity + 658077446, (char) (ViewConfiguration.getEdgeSlop() >> 16), out);
        boolean showFragment = showFragment(hostActivity, ((String) out[0]).intern(), false);
        counterB = (counterA + 95) % 128;
        if ((counterB % 2 != 0 ? '6' : '0') != '6') {
        } else {
            try {
                Object obj = null;
                obj.hashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
        return showFragment;
    }

    // Decodes an obfuscated string and stores it in out[0]
    private static void decryptString(char[] key, char[] data, char[] seed, int offset, char mask, Object[] out) {
        // Works on copies of seed and key, so the caller's arrays stay unchanged. CipherState3.pos
        // walks the data, and at each step the two derived indices pick which key and seed slots
        // are read and rewritten.
        CipherState3 cipherState3 = new CipherState3();
        int seedLength = seed.length;
        char[] seedCopy = new char[seedLength];
        int keyLength = key.length;
        char[] keyCopy = new char[keyLength];
        System.arraycopy(seed, 0, seedCopy, 0, seedLength);
        System.arraycopy(key, 0, keyCopy, 0, keyLength);
        seedCopy[0] ^= mask;
        keyCopy[2] += (char) offset;
        int length = data.length;
        char[] result = new char[length];
        cipherState3.pos = 0;
        counterD = (counterC + 55) % 128;
        while (cipherState3.pos < length) {
            counterD = (counterC + 95) % 128;
            try {
                int first = IndexCalculator.firstIndex(cipherState3);
                int second = ByteParser.KeyIndexer.secondIndex(cipherState3);
                com.telteno.fs3d.pt.U(cipherState3, seedCopy[cipherState3.pos % 4] * 32718, keyCopy[first]);
                keyCopy[second] = DecoderForms.T(seedCopy[second] * 32718, keyCopy[first]);
                seedCopy[second] = cipherState3.value;
                int pos = cipherState3.pos;
                char dataChar = data[cipherState3.pos];
                // Each output char is the data char XORed with the freshly updated seed slot and
                // the three class keys. Each key is first XORed with the same 64-bit constant, and
                // the whole value is cut to char width.
                result[pos] = (char) (int) (seedCopy[second] ^ dataChar ^ (keyLong ^ 0xf515545dd45037e0L)
                        ^ (int) (keyInt ^ 0xf515545dd45037e0L)
                        ^ (char) (int) (keyChar ^ 0xf515545dd45037e0L));
                cipherState3.pos++;
            } catch (Exception e) {
                throw e;
            }
        }
        out[0] = new String(result);
    }

    /**
     * Sets the three keys that decryptString mixes into every output char. It is called from the
     * static initializer, so they are set before any call.
     */
    static void initKeys() {
        keyLong = 4118362310458563021L;
        keyChar = 14304;
        keyInt = -732940320;
    }
}
