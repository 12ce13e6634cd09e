/*
 * Builds an invite dialog from an inflated layout with a cancel button and three share buttons
 * (Facebook, Twitter and e-mail), and rebuilds it when the configuration changes. Each share
 * listener logs its click name at level 4 to AppLog.sink when one is set, dismisses the dialog,
 * hands resource strings to Messenger, and then reports an analytics event. The log tag and event
 * name come from a private static decode routine inside that listener. The listeners share the
 * enclosing fragment through a captured reference, and every listener keeps its own static
 * counters, which are stepped modulo 128.
 */
package app.vpn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.android.billingclient.api.Purchase;

public class InviteDialogFragment extends BaseDialogActivity {
    /**
     * flowSeed and flowState are shared by the static initializer, onCreateDialog and
     * onConfigurationChanged, and every write wraps them into 0..127 with % 128.
     */
    private static int flowSeed = 1;
    private static int phaseKey;
    private static int flowState;

    static {
        initPhaseKey();
        ExpandableListView.getPackedPositionChild(0L);
        View.MeasureSpec.makeMeasureSpec(0, 0);
        KeyEvent.getDeadChar(0, 0);
        // With flowSeed at its initial 1, step is 124, so flowState starts at 124.
        int step = flowSeed + 123;
        flowState = step % 128;
        if (step % 2 != 0) {
            int never = 62 / 0;
        }
    }

    /**
     * This is the only writer of phaseKey, and the static initializer calls it, so the value is
     * set as soon as the class loads.
     */
    static void initPhaseKey() {
        phaseKey = 1434181297;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity() supplies the builder's context, so this needs the fragment to be attached
        // when the dialog is created.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inside the anonymous listeners `this` is the listener, so they reach the fragment's
        // dismiss, resources and context through this captured reference.
        final InviteDialogFragment self = this;
        // The layout is inflated without a parent because the AlertDialog hosts it through setView
        // below.
        View view = View.inflate(getActivity(), R.layout.dialog_invite, null);

        // Cancel only dismisses; it logs nothing and shares nothing.
        view.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                self.dismiss();
            }
        });

        view.findViewById(R.id.button_facebook).setOnClickListener(new View.OnClickListener() {
            // These static fields belong to the listener class rather than to one click, so the
            // counters persist across clicks and dialogs; keyChar sets the grid width and alphabet
            // is the grid that decode reads.
            private static int decodeState;
            private static int decodeSeed = 1;
            private static int clickState;
            private static char keyChar = '\ub3ee';
            private static int clickSeed = 1;
            private static char[] alphabet = {};

            @Override
            public final void onClick(View view) {
                Object[] objArr = {"onInviteFacebookClicked"};
                // getTrimmedLength("") is 0, so the decoded tag has length 27.
                int tagLength = TextUtils.getTrimmedLength("") + 27;
                float pointLength = PointF.length(0.0F, 0.0F);
                // PointF.length(0, 0) is 0.0, whose sign term is 0, giving an offset of 58.
                byte tagOffset = (byte) (58 - (pointLength > 0.0F ? 1 : pointLength == 0.0F ? 0 : -1));
                char[] tagChars = {};
                Object[] tagOut = new Object[1];
                decode(tagLength, tagOffset, tagChars, tagOut);
                String tag = ((String) tagOut[0]).intern();
                String join = TextUtils.join(" ", objArr);
                // The sink is read once into a local, so the null check and the call below use the
                // same reference even if AppLog.sink is replaced meanwhile.
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    int step = clickSeed + 71;
                    clickState = step % 128;
                    sink.log(4, tag, join);
                }
                // The dialog is dismissed before the share starts, so it is not left showing
                // behind the sharing screen.
                self.dismiss();
                String string = self.getResources().getString(R.string.android__invite__fb_title);
                String messageBody = self.getResources().getString(R.string.android__invite__fb_body);
                Messenger.shareToFacebook(self.getActivity(), self.getString(R.string.android__common__add_facebook_account), string, messageBody);
                // Digits have no mirror form, so getMirror('0') returns '0' (48), and 48 − 21
                // gives a length of 27.
                int eventLength = AndroidCharacter.getMirror('0') - 21;
                long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                // The zoom controls timeout is positive, so its sign term is 1 and the offset is
                // 63.
                byte eventOffset = (byte) ((zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) + 62);
                char[] eventChars = {};
                Object[] eventOut = new Object[1];
                decode(eventLength, eventOffset, eventChars, eventOut);
                AnalyticsCore.logEvent(((String) eventOut[0]).intern());
                int step = clickState + 49;
                clickSeed = step % 128;
                if (step % 2 != 0) {
                    return;
                }
                int never = 12 / 0;
            }

            // Decodes an obfuscated string into out[0].
            private static void decode(int length, byte offset, char[] input, Object[] out) {
                // An empty input ends here with an empty result, before any counter or cipher
                // state is touched.
                if (input.length == 0) {
                    out[0] = "";
                    return;
                }
                PairCipherState state = new PairCipherState();
                // Each alphabet entry goes through CharTransform into a fresh array, so the static
                // table itself is never changed.
                char[] table = alphabet;
                char[] mapped;
                if (table != null) {
                    int size = table.length;
                    mapped = new char[size];
                    for (int index = 0; index < size; index++) {
                        mapped[index] = CharTransform.apply(table[index]);
                    }
                } else {
                    mapped = table;
                }
                // The transformed keyChar is the row length of the grid: a cell at (row, column)
                // lives at index row * width + column.
                char width = CharTransform.apply(keyChar);
                char[] output = new char[length];
                int pairs;
                // An odd length leaves the last char without a partner, so it is decoded alone by
                // subtracting offset; for length 27, chars 0..25 form 13 pairs and char 26 stands
                // alone.
                if (length % 2 != 0) {
                    pairs = length - 1;
                    output[pairs] = (char) (input[pairs] - offset);
                } else {
                    pairs = length;
                }
                if (pairs > 1) {
                    int step = decodeState + 15;
                    decodeSeed = step % 128;
                    state.index = 0;
                    step = decodeSeed + 87;
                    decodeState = step % 128;
                    while (state.index < pairs) {
                        int turn = decodeState + 7;
                        decodeSeed = turn % 128;
                        pair: {
                            if (turn % 2 == 0) {
                                state.firstChar = input[state.index];
                                state.secondChar = input[state.index >> 0];
                                if (state.firstChar == state.secondChar) {
                                    output[state.index] = (char) (state.firstChar - offset);
                                    output[state.index + 1] = (char) (state.secondChar - offset);
                                    break pair;
                                }
                            } else {
                                // Two consecutive input chars form a pair; when they are equal,
                                // the offset is simply subtracted from both and the grid is
                                // skipped.
                                state.firstChar = input[state.index];
                                state.secondChar = input[state.index + 1];
                                if (state.firstChar == state.secondChar) {
                                    output[state.index] = (char) (state.firstChar - offset);
                                    output[state.index + 1] = (char) (state.secondChar - offset);
                                    break pair;
                                }
                            }
                            // locate fills the rows and columns of the pair in state; when its
                            // result equals secondColumn, the first index comes from
                            // CipherIndex.shifted and the second from the pair's own row and
                            // column.
                            if (CipherStep.locate(state, state, width, state, state, width, state, state, width, state, state, width, state) == state.secondColumn) {
                                int next = decodeState + 55;
                                decodeSeed = next % 128;
                                int first = CipherIndex.shifted(state, state, width, width, state, state, width, width, state, width, state);
                                int second = state.secondRow * width + state.secondColumn;
                                output[state.index] = mapped[first];
                                output[state.index + 1] = mapped[second];
                            } else if (state.firstRow == state.secondRow) {
                                // When both chars share a row, each column moves one step left and
                                // wraps around: with width 5, column 0 becomes (0+4)%5 = 4 and
                                // column 3 becomes 2.
                                state.firstColumn = (state.firstColumn + width - 1) % width;
                                state.secondColumn = (state.secondColumn + width - 1) % width;
                                int first = state.firstRow * width + state.firstColumn;
                                int second = state.secondRow * width + state.secondColumn;
                                output[state.index] = mapped[first];
                                output[state.index + 1] = mapped[second];
                            } else {
                                // Otherwise the chars swap columns: with width 5, cells (1,2) and
                                // (3,4) map to indices 1*5+4 = 9 and 3*5+2 = 17.
                                int first = state.firstRow * width + state.secondColumn;
                                int second = state.secondRow * width + state.firstColumn;
                                output[state.index] = mapped[first];
                                output[state.index + 1] = mapped[second];
                            }
                        }
                        // The loop advances a whole pair at a time, which is why pairs was made
                        // even above.
                        state.index += 2;
                    }
                }
                // The final pass covers the whole output, including an unpaired last char; the
                // parity of the shared counter picks both the operation and the stride for each
                // step.
                int position = 0;
                while (position < length) {
                    int turn = decodeState + 49;
                    decodeSeed = turn % 128;
                    if (turn % 2 == 0) {
                        output[position] |= 0x451c;
                        position += 23;
                        continue;
                    }
                    output[position] ^= 0x359a;
                    position++;
                }
                out[0] = new String(output);
            }
        });

        view.findViewById(R.id.button_twitter).setOnClickListener(new View.OnClickListener() {
            // As in the Facebook listener, these counters are static and live across clicks;
            // cipherKey and encodedChars feed every decode call.
            private static int decodeState;
            private static int decodeSeed = 1;
            private static int clickSeed = 1;
            private static int clickState;
            private static char[] encodedChars = {};
            private static long cipherKey = 4915190442556914856L;

            @Override
            public final void onClick(View view) {
                int step = clickState + 11;
                clickSeed = step % 128;
                Object[] objArr = {"onInviteTwitterClicked"};
                // TextUtils.indexOf on an empty string returns −1, so the key is 24370.
                char tagKey = (char) (24369 - TextUtils.indexOf("", '0'));
                int tagLength = TextUtils.indexOf("", "", 0, 0) + 27;
                int tagStart = KeyEvent.keyCodeFromString("");
                Object[] tagOut = new Object[1];
                decode(tagKey, tagLength, tagStart, tagOut);
                String tag = ((String) tagOut[0]).intern();
                String join = TextUtils.join(" ", objArr);
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    int next = clickSeed + 89;
                    clickState = next % 128;
                    sink.log(4, tag, join);
                }
                self.dismiss();
                // The tweet body is a format string filled with a link and an empty second
                // argument.
                String messageBody = self.getResources()
                        .getString(R.string.android__invite__tweet_body, "https://www.vendor.example/vpn",
                        "");
                // requireContext() throws IllegalStateException if the fragment has already
                // detached, unlike getActivity() used for the Facebook share.
                Messenger.shareToTwitter(self.requireContext(), messageBody);
                // makeMeasureSpec(0, 0) is 0, so the event key is 31405.
                char eventKey = (char) (31405 - View.MeasureSpec.makeMeasureSpec(0, 0));
                // The fading edge length shifted right by 16 is 0 for ordinary values, leaving 26.
                int eventLength = 26 - (ViewConfiguration.getFadingEdgeLength() >> 16);
                int eventStart = AndroidCharacter.getMirror('0') - 21;
                Object[] eventOut = new Object[1];
                decode(eventKey, eventLength, eventStart, eventOut);
                AnalyticsCore.logEvent(((String) eventOut[0]).intern());
            }

            // Decodes an obfuscated string into out[0].
            private static void decode(char key, int length, int start, Object[] out) {
                // An empty encoded table yields an empty result whatever key, length and start are
                // passed.
                if (encodedChars.length == 0) {
                    out[0] = "";
                    return;
                }
                // Counter holds the loop index, and DecoderForms.h advances it at the end of each
                // iteration in both loops.
                Counter counter = new Counter();
                long[] values = new long[length];
                counter.value = 0;
                while (counter.value < length) {
                    // Each output value is taken from encodedChars at start + i, mapped through
                    // CharCodec.shared, then passed to Decoder.decodeChar with its position,
                    // cipherKey and the caller's key.
                    values[counter.value] = Decoder.decodeChar(CharCodec.shared.map(encodedChars[counter.value + start]), counter.value, cipherKey, key);
                    DecoderForms.h(counter, counter);
                }
                // A second pass narrows each long value to a char before the string is built.
                char[] chars = new char[length];
                counter.value = 0;
                while (counter.value < length) {
                    chars[counter.value] = (char) (int) values[counter.value];
                    DecoderForms.h(counter, counter);
                    int turn = decodeSeed + 113;
                    decodeState = turn % 128;
                }
                String result = new String(chars);
                int step = decodeState + 53;
                decodeSeed = step % 128;
                if (step % 2 == 0) {
                    ((Object) null).hashCode();
                }
                out[0] = result;
            }
        });

        view.findViewById(R.id.button_e_mail).setOnClickListener(new View.OnClickListener() {
            // lengthKey, offsetKey and streamKey are static inputs to decode; shortTable is read
            // only when byteTable is absent.
            private static int decodeState;
            private static int decodeSeed = 1;
            private static int clickSeed = 1;
            private static int clickState;
            private static short[] shortTable;
            private static byte[] byteTable = {};
            private static int lengthKey = -1305956665;
            private static int offsetKey = 217682914;
            private static int streamKey = 1585431888;

            @Override
            public final void onClick(View view) {
                int step = clickState + 101;
                clickSeed = step % 128;
                Object[] objArr = {"onInviteEmailClicked"};
                // Gravity.getAbsoluteGravity(0, 0) and Color.green(0) are both 0, so the seed and
                // offset are the bare constants, and the mask is 76.
                int tagSeed = 329815208 - Gravity.getAbsoluteGravity(0, 0);
                int tagOffset = Color.green(0) + 1093583590;
                // The maximum fling velocity shifted right by 16 is 0, so the requested length is
                // −36, which IntSearch.find resolves against lengthKey.
                int tagLength = -36 - (ViewConfiguration.getMaximumFlingVelocity() >> 16);
                byte tagMask = (byte) (ExpandableListView.getPackedPositionGroup(0L) + 76);
                short tagShift = (short) (ViewConfiguration.getJumpTapTimeout() >> 16);
                Object[] tagOut = new Object[1];
                decode(tagSeed, tagOffset, tagLength, tagMask, tagShift, tagOut);
                String tag = ((String) tagOut[0]).intern();
                String join = TextUtils.join(" ", objArr);
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    int next = clickState + 37;
                    clickSeed = next % 128;
                    sink.log(4, tag, join);
                }
                self.dismiss();
                String string = self.getResources().getString(R.string.android__invite__email_subject);
                // The e-mail body is formatted with the link as its only argument, and the subject
                // comes from its own resource.
                String messageBody = self.getResources().getString(R.string.android__invite__email_body, "https://www.vendor.example/vpn");
                Messenger.shareByEmail(self.requireContext(), string, messageBody);
                int eventSeed = (byte) KeyEvent.getModifierMetaStateMask() + 329815244;
                // MotionEvent.axisFromString("") returns −1, giving an offset of 1093583616.
                int eventOffset = MotionEvent.axisFromString("") + 1093583617;
                // TextUtils.lastIndexOf on an empty string is −1, so the requested length is −39;
                // the mask below likewise becomes −112.
                int eventLength = -40 - TextUtils.lastIndexOf("", '0', 0, 0);
                byte eventMask = (byte) (TextUtils.indexOf("", '0', 0) - 111);
                short eventShift = (short) Gravity.getAbsoluteGravity(0, 0);
                Object[] eventOut = new Object[1];
                decode(eventSeed, eventOffset, eventLength, eventMask, eventShift, eventOut);
                AnalyticsCore.logEvent(((String) eventOut[0]).intern());
            }

            // Decodes an obfuscated string into out[0].
            private static void decode(int seed, int offset, int lengthInput, byte mask, short shift, Object[] out) {
                // state carries the read position, the running count and the previous and current
                // chars between steps; builder collects the result.
                ByteCipherState state = new ByteCipherState();
                StringBuilder builder = new StringBuilder();
                // find may resolve the length at once; a result of −1 means the length must
                // instead be read from the byte or short table.
                int count = IntSearch.find(lengthInput, lengthKey);
                boolean lookup = count == -1;
                if (lookup) {
                    int step = decodeSeed + 43;
                    decodeState = step % 128;
                    byte[] bytes = byteTable;
                    if (step % 2 != 0) {
                        int never = 5 / 0;
                    }
                    if (bytes != null) {
                        int size = bytes.length;
                        byte[] mapped = new byte[size];
                        for (int index = 0; index < size; index++) {
                            mapped[index] = ByteCodec.shared.map(bytes[index]);
                        }
                        bytes = mapped;
                    }
                    if (bytes != null) {
                        count = (byte) ((byte) (int) (byteTable[IntSearch.find(offset, offsetKey)] ^ 0xbc039894b228aef8L)
                                + (int) (lengthKey ^ 0xbc039894b228aef8L));
                    } else {
                        count = (short) ((short) (int) (shortTable[(int) (offsetKey ^ 0xbc039894b228aef8L) + offset] ^ 0xbc039894b228aef8L)
                                + (int) (lengthKey ^ 0xbc039894b228aef8L));
                    }
                }
                // A count of zero or less skips decoding entirely, and the result is an empty
                // string.
                if (count > 0) {
                    // Reading starts at a computed position and moves backwards, since each later
                    // step reads at state.position--.
                    state.position = offset + count - 2 + (int) (offsetKey ^ 0xbc039894b228aef8L) + (lookup ? 1 : 0);
                    ((StringBuilder) StreamCipher.appendFirst(state, seed, streamKey, builder)).append(state.current);
                    state.previous = state.current;
                    byte[] bytes = byteTable;
                    if (bytes != null) {
                        int step = decodeSeed + 123;
                        decodeState = step % 128;
                        int size = bytes.length;
                        byte[] plain = new byte[size];
                        int index = step % 2 != 0 ? 1 : 0;
                        for (; index < size; index++) {
                            int turn = decodeSeed + 111;
                            decodeState = turn % 128;
                            plain[index] = (byte) (int) (bytes[index] ^ 0xbc039894b228aef8L);
                        }
                        bytes = plain;
                    }
                    boolean useBytes;
                    // useBytes fixes, once for the whole loop, whether the byte table or the short
                    // table is read.
                    if (bytes != null) {
                        int step = decodeSeed + 125;
                        decodeState = step % 128;
                        useBytes = true;
                    } else {
                        useBytes = false;
                    }
                    state.count = 1;
                    // Each further char is the previous one plus ((value + shift) ^ mask), cut to
                    // a char: with previous 'a' (97), value 3, shift 0 and mask 0, the next char
                    // is 'd' (100).
                    while (state.count < count) {
                        int turn = decodeSeed + 51;
                        decodeState = turn % 128;
                        if (useBytes) {
                            byte value = (byte) (int) (byteTable[state.position--] ^ 0xbc039894b228aef8L);
                            state.current = (char) (state.previous + ((byte) (value + shift) ^ mask));
                        } else {
                            short value = (short) (int) (shortTable[state.position--] ^ 0xbc039894b228aef8L);
                            state.current = (char) (state.previous + ((short) (value + shift) ^ mask));
                            int next = decodeSeed + 45;
                            decodeState = next % 128;
                        }
                        builder.append(state.current);
                        state.previous = state.current;
                        state.count++;
                    }
                }
                // The result is written to out[0] even when nothing was decoded, so callers can
                // always cast it to String.
                out[0] = builder.toString();
            }
        });
        // The custom view must be set before create(), or the dialog is built without it.
        builder.setView(view);
        AlertDialog create = builder.create();
        int i = flowSeed + 117;
        flowState = i % 128;
        return create;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        int i = flowSeed + 15;
        flowState = i % 128;
        super.onConfigurationChanged(configuration);
        FragmentActivity activity2 = getActivity();
        // isAdded() guards the rest; while it holds, getActivity() returns the host activity, so
        // activity2 can be dereferenced below.
        boolean configChanged = isAdded();
        if (i % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        if (!configChanged) {
            return;
        }
        // A fragment already detached or being removed is left alone, so a replacement is never
        // added on top of a dismissal.
        if (!isDetached() && !isRemoving()) {
            int i2 = flowSeed + 93;
            flowState = i2 % 128;
            FragmentManager n = activity2.getSupportFragmentManager();
            // The replacement is created through the fragment factory from this class's name, so
            // it is the same concrete type.
            Fragment instantiate = n.getFragmentFactory().instantiate(activity2.getClassLoader(), getClass().getName());
            // The arguments are carried over so the new instance sees the same input.
            instantiate.setArguments(getArguments());
            // The saved state is taken while this fragment is still added; FragmentManager throws
            // IllegalStateException for a fragment it does not hold, so this must happen before
            // the removal commits.
            instantiate.setInitialSavedState(n.saveFragmentInstanceState(this));
            // Removal and addition share one transaction, so they are applied together, and
            // reusing getTag() lets lookups by tag find the replacement.
            FragmentTransaction begin = n.beginTransaction().remove(this);
            begin.add(instantiate, getTag());
            // commit() runs asynchronously and throws IllegalStateException if the activity has
            // already saved its state.
            begin.commit();
        }
    }
}
