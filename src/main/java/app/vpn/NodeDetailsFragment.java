/*
 * Shows one node's details: its name, its linked nodes in a list with the highest counts first, a
 * plural summary of the summed counts, and a button that only non-site nodes make visible.
 * setNodeDetails stores the details and draws them at once only if the view already exists;
 * onViewCreated finds the views, builds the list adapter and draws whatever details were stored
 * earlier, so either call order works. Passing null clears every view and hides the button.
 * setListener uses the list view and the button, so it can only run after onViewCreated; its click
 * handlers pass the tapped item's type and name to the listener.
 */
package app.vpn;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;


import androidx.fragment.app.Fragment;
import com.telteno.clp.protlog.CLPNodeDetails;
import com.telteno.clp.protlog.CLPNodeType;
import com.telteno.fs3d.ByteMixer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class NodeDetailsFragment extends Fragment {

    private static char[] charTable;
    private static int flowSeed = 1;
    private static int flowState;
    private Button siteButton;
    private ListView listView;
    private TextView summaryView;
    /**
     * Stays null until onViewCreated runs; setNodeDetails treats null here as "no views yet" and
     * only stores the details.
     */
    private ViewGroup container;
    /**
     * The last details given to setNodeDetails, kept so that onViewCreated can draw them if they
     * arrived before the view; may be null.
     */
    private CLPNodeDetails nodeDetails;
    /**
     * Built in onViewCreated, so showDetails cannot run before that.
     */
    private ListAdapters.ItemAdapter adapter;
    private TextView nameView;

    static {
        initCharTable();
        int i = flowSeed + 3;
        flowState = i % 128;
        int i1 = i % 2;
    }

    /**
     * Draws the given details into the views found in onViewCreated, or clears them all when the
     * argument is null.
     */
    private void showDetails(CLPNodeDetails cLPNodeDetails) {
        // The minimum text scale is set only when the name view really is a ScalableTextView; a
        // plain TextView throws ClassCastException, which is ignored.
        try {
            ((ScalableTextView) this.nameView).setMinTextScale(0.6F);
        } catch (ClassCastException e1) {
            // The name view may be a plain TextView.
        }
        int visibility = 8;
        // A null argument skips the loop and falls through to the clearing code at the end of the
        // method.
        if ((cLPNodeDetails == null ? 60 : 24) != 60) {
            this.nameView.setText(cLPNodeDetails.name);
            List<ListAdapters.ListItem> arrayList = new ArrayList<>();
            // Each link pairs a linked node's name with a count; the loop runs until the iterator
            // is empty and returns from its else branch.
            Iterator<Pair<String, Integer>> it = cLPNodeDetails.links.iterator();
            int i1 = flowSeed + 97;
            flowState = i1 % 128;
            int i2 = i1 % 2;
            int total = 0;
            while (true) {
                if ((it.hasNext() ? 64 : 54) == 64) {
                    int i4 = flowState + 65;
                    flowSeed = i4 % 128;
                    int i5 = i4 % 2;
                    Pair<String, Integer> next = it.next();
                    int intValue = next.second.intValue();
                    // A linked item takes the opposite type to this node: a site's links are
                    // listed as trackers, and links of any other type are listed as sites.
                    arrayList.add(new ListAdapters.ListItem(cLPNodeDetails.type == CLPNodeType.NodeSite ? CLPNodeType.NodeTracker : CLPNodeType.NodeSite, (String) next.first, intValue));
                    // Every link adds to the total, including links of an unsafe node that are
                    // never shown in the list.
                    total += intValue;
                } else {
                    // Highest counts first.
                    Collections.sort(arrayList, new Comparator<ListAdapters.ListItem>() {
                        @Override
                        public final int compare(ListAdapters.ListItem first, ListAdapters.ListItem second) {
                            // A positive result puts the first item after the second, so larger
                            // counts sort earlier.
                            return second.count - first.count;
                        }
                    });
                    // Clearing first keeps items from earlier details out of the list; an unsafe
                    // node leaves the list empty.
                    this.adapter.clear();
                    if (cLPNodeDetails.type != CLPNodeType.NodeUnsafe) {
                        this.adapter.addAll(arrayList);
                    }
                    // Tells the list view to redraw, even when nothing was added.
                    this.adapter.notifyDataSetChanged();
                    String str;
                    // The type's enum position picks one of three plural resources, with the total
                    // as both the quantity and the formatted number; for links with counts 3 and 7
                    // the quantity is 10. Any type past position 2 gets an empty summary.
                    switch (cLPNodeDetails.type.ordinal()) {
                    case 1:
                        str = getResources().getQuantityString(2131755018, total, Integer.valueOf(total));
                        break;
                    case 0:
                        str = getResources().getQuantityString(2131755019, total, Integer.valueOf(total));
                        break;
                    case 2:
                        str = getResources().getQuantityString(2131755020, total, Integer.valueOf(total));
                        break;
                    default:
                        str = "";
                        break;
                    }
                    this.summaryView.setText(str);
                    // visibility starts at 8 (View.GONE); only a type other than NodeSite sets it
                    // to 0 (View.VISIBLE).
                    Button button = this.siteButton;
                    if (cLPNodeDetails.type == CLPNodeType.NodeSite) {
                        int i6 = flowSeed + 57;
                        flowState = i6 % 128;
                        if (i6 % 2 != 0) {
                            visibility = 104;
                        }
                    } else {
                        visibility = 0;
                    }
                    button.setVisibility(visibility);
                    int i7 = flowState + 81;
                    flowSeed = i7 % 128;
                    int i8 = i7 % 2;
                    return;
                }
            }
        }
        // Null details: empty name and summary, an empty list and a hidden button, so nothing from
        // the previous node is left on screen.
        this.nameView.setText("");
        this.adapter.clear();
        this.summaryView.setText("");
        this.siteButton.setVisibility(View.GONE);
    }

    /**
     * Always stores the details. It draws them now only if onViewCreated has already set the
     * container; otherwise onViewCreated draws them later.
     */
    public final void setNodeDetails(CLPNodeDetails cLPNodeDetails) {
        int i1 = flowState + 59;
        flowSeed = i1 % 128;
        if ((i1 % 2 == 0 ? 11 : 69) != 69) {
            this.nodeDetails = cLPNodeDetails;
            ViewGroup group = this.container;
            int i2 = 86 / 0;
            if (group == null) {
                return;
            }
        } else {
            this.nodeDetails = cLPNodeDetails;
            if (this.container == null) {
                return;
            }
        }
        // Reached only when the container is non-null, which means the adapter and views exist.
        showDetails(cLPNodeDetails);
        int i3 = flowSeed + 101;
        flowState = i3 % 128;
        int i4 = i3 % 2;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        int i2 = flowSeed + 99;
        flowState = i2 % 128;
        return layoutInflater.inflate(2131558479, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        int i2 = flowSeed + 35;
        flowState = i2 % 128;
        if ((i2 % 2 != 0 ? 15 : 62) != 15) {
            super.onViewCreated(view, bundle);
            try {
                ((ScalableTextView) view.findViewById(2131362402)).setMinTextScale(0.55F);
            } catch (ClassCastException e2) {
                // The name view may be a plain TextView.
            }
        } else {
            super.onViewCreated(view, bundle);
            try {
                ((ScalableTextView) view.findViewById(2131362402)).setMinTextScale(0.55F);
                int length = ((Object[]) null).length;
            } catch (ClassCastException e2) {
                // The name view may be a plain TextView.
            }
        }
        // Setting the container here is what lets later setNodeDetails calls draw at once.
        this.container = (ViewGroup) view.findViewById(2131361985);
        this.nameView = (TextView) view.findViewById(2131362402);
        this.summaryView = (TextView) view.findViewById(2131362324);
        this.siteButton = (Button) view.findViewById(2131361906);
        ViewHelper.replaceBoldWithUnderline(this.siteButton);
        this.listView = (ListView) view.findViewById(2131362152);
        // The adapter starts with an empty list that showDetails fills.
        this.adapter = new ListAdapters.ItemAdapter(this.listView.getContext(), new ArrayList<>());
        this.listView.setAdapter(this.adapter);
        // A divider height of 0 removes the lines drawn between rows.
        this.listView.setDividerHeight(0);
        // Draws details that setNodeDetails stored before the view existed; null clears the views.
        showDetails(this.nodeDetails);
        int i3 = flowState + 19;
        flowSeed = i3 % 128;
        if ((i3 % 2 == 0 ? 94 : 54) != 54) {
            int i4 = 50 / 0;
        }
    }

    static void initCharTable() {
        charTable = new char[]{};
    }

    /**
     * Needs listView and siteButton, so it must be called after onViewCreated; each call replaces
     * the handlers set earlier.
     */
    public final void setListener(final ListAdapters.DetailsListener detailsListener) {
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            private static int decodeSeed;
            private static int decodeState = 1;
            private static char firstAddend = '\u9564';
            private static char secondAddend = '\u2bb5';
            private static char secondMixer = '\u0d1d';
            private static int clickState;
            private static int clickSeed = 1;
            private static char firstMixer = '\uc26d';

            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int i4 = clickSeed + 89;
                clickState = i4 % 128;
                int i5 = i4 % 2;
                if ((i5 != 0 ? 0 : 1) != 1) {
                    Object[] words = new Object[0];
                    words[1] = "item clicked";
                    char[] encoded = {};
                    int length = Color.argb(1, 0, 0, 0) * 37;
                    Object[] decoded = new Object[1];
                    decode(encoded, length, decoded);
                    // The log tag is built from the char array by decode, then interned.
                    String tag = ((String) decoded[0]).intern();
                    String message = TextUtils.join(" ", words);
                    AppLog.LogSink sink = AppLog.sink;
                    // Logging happens only when a sink is installed; a null sink skips it quietly.
                    if ((sink != null ? 1 : 0) == 1) {
                        sink.log(4, tag, message);
                    }
                } else {
                    Object[] words = {"item clicked"};
                    char[] encoded = {};
                    int length = Color.argb(0, 0, 0, 0) + 28;
                    Object[] decoded = new Object[1];
                    decode(encoded, length, decoded);
                    String tag = ((String) decoded[0]).intern();
                    String message = TextUtils.join(" ", words);
                    AppLog.LogSink sink = AppLog.sink;
                    if (sink != null) {
                        sink.log(4, tag, message);
                    }
                }
                // Rows come from the adapter that showDetails filled, so every item is a ListItem.
                ListAdapters.ListItem item = (ListAdapters.ListItem) listView.getAdapter().getItem(position);
                String name = item.name;
                if (name == null) {
                    int i7 = clickState + 91;
                    clickSeed = i7 % 128;
                    int i8 = i7 % 2;
                    return;
                }
                // True tells the listener this was a normal tap, not a long press.
                detailsListener.onNodeClicked(item.type, name, true);
            }

            // Works through data two chars at a time: each pair goes through 16 rounds of mixing
            // with a running sum, and the result is written to the same positions. The first
            // length chars become the string in out[0].
            private static void decode(char[] data, int length, Object[] out) {
                CharCursor cursor = new CharCursor();
                char[] result = new char[data.length];
                cursor.index = 0;
                char[] block = new char[2];
                while (cursor.index < data.length) {
                    int i2 = decodeSeed + 59;
                    decodeState = i2 % 128;
                    int i3 = i2 % 2;
                    int sum = 58224;
                    if (i3 == 0) {
                        block[0] = data[cursor.index];
                        block[1] = data[cursor.index - 1];
                    } else {
                        block[0] = data[cursor.index];
                        block[1] = data[cursor.index + 1];
                    }
                    // Each round changes both halves of the pair, and then the sum drops by a
                    // fixed step.
                    for (int round = 0; (round < 16 ? 72 : 31) == 72; round++) {
                        int i6 = decodeSeed + 103;
                        decodeState = i6 % 128;
                        int i7 = i6 % 2;
                        block[1] = ((CipherUtil.CipherImpl) null)
                                .mix(block[1], block[0] + sum ^ (block[0] << 4) + (char) (int) (firstAddend ^ 0x92aded83ff4ca3beL),
                                block[0] >>> 5, firstMixer);
                        block[0] = ((CipherUtil.CipherImpl) null)
                                .mix(block[0], block[1] + sum ^ (block[1] << 4) + (char) (int) (secondAddend ^ 0x92aded83ff4ca3beL),
                                block[1] >>> 5, secondMixer);
                        sum -= 40503;
                    }
                    result[cursor.index] = block[0];
                    result[cursor.index + 1] = block[1];
                    // Moves the cursor on to the next pair.
                    ProfileIdCreator.advance(cursor, cursor);
                    int i5 = decodeSeed + 75;
                    decodeState = i5 % 128;
                    int i6 = i5 % 2;
                }
                out[0] = new String(result, 0, length);
            }
        });
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            private static int decodeSeed;
            private static int decodeState = 1;
            private static int intMask = -732940320;
            private static long longMask = -786629797935564832L;
            private static char charMask = '\u57b9';
            private static int longClickState = 1;
            private static int longClickSeed;

            @Override
            public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int i3 = longClickSeed + 61;
                longClickState = i3 % 128;
                int i4 = i3 % 2;
                Object[] words = {"item clicked"};
                char[] seed = {};
                char[] data = {};
                char[] key = {};
                int resolveSize = View.resolveSize(0, 0);
                // Thread priority plus 20 is shifted right by 6 bits and the result is subtracted
                // from a constant, which gives the mask used on the first key char.
                char keyMask = (char) (50035 - (android.os.Process.getThreadPriority(0) + 20 >> 6));
                Object[] decoded = new Object[1];
                decode(seed, data, key, resolveSize, keyMask, decoded);
                String tag = ((String) decoded[0]).intern();
                String message = TextUtils.join(" ", words);
                AppLog.LogSink sink = AppLog.sink;
                if ((sink != null ? 1 : 0) != 0) {
                    sink.log(4, tag, message);
                }
                ListAdapters.ListItem item = (ListAdapters.ListItem) listView.getAdapter().getItem(position);
                String name = item.name;
                // An item without a name returns false, so the long press is not consumed and goes
                // on to the normal handling.
                if ((name == null ? 0 : 1) != 1) {
                    int i5 = longClickState + 19;
                    longClickSeed = i5 % 128;
                    int i6 = i5 % 2;
                    return false;
                }
                detailsListener.onNodeClicked(item.type, name, false);
                return true;
            }

            // Builds out[0] one char per data char. It works on copies of key and seed, so the
            // arrays passed in are left unchanged.
            private static void decode(char[] seed, char[] data, char[] key, int seedOffset, char keyMask, Object[] out) {
                CipherState3 cipherState = new CipherState3();
                int keyLength = key.length;
                char[] keyCopy = new char[keyLength];
                int seedLength = seed.length;
                char[] seedCopy = new char[seedLength];
                System.arraycopy(key, 0, keyCopy, 0, keyLength);
                System.arraycopy(seed, 0, seedCopy, 0, seedLength);
                // Before the loop, the first key char is masked and the offset is added to the
                // third seed char.
                keyCopy[0] ^= keyMask;
                seedCopy[2] += (char) seedOffset;
                int dataLength = data.length;
                char[] result = new char[dataLength];
                cipherState.index = 0;
                int i1 = decodeState + 5;
                decodeSeed = i1 % 128;
                int i2 = i1 % 2;
                while (true) {
                    // Stops once every data char has been produced and returns the whole result as
                    // a string.
                    if ((cipherState.index < dataLength ? 79 : 26) != 79) {
                        out[0] = new String(result);
                        return;
                    }
                    int i4 = decodeSeed + 63;
                    decodeState = i4 % 128;
                    int i6 = i4 % 2;
                    // The state gives two indexes per step; mixRound and T update the state, a
                    // seed char and a key char before that key char is XORed into the output char.
                    int sourceIndex = KeyStream.sourceIndex(cipherState);
                    int keyIndex = ByteParser.KeyIndexer.keyIndex(cipherState);
                    ByteMixer.mixRound(cipherState, keyCopy[cipherState.index % 4] * 32718, seedCopy[sourceIndex]);
                    seedCopy[keyIndex] = DecoderForms.T(keyCopy[keyIndex] * 32718,
                            seedCopy[sourceIndex]);
                    keyCopy[keyIndex] = cipherState.value;
                    int position = cipherState.index;
                    char dataChar = data[cipherState.index];
                    result[position] = (char) (int) (keyCopy[keyIndex] ^ dataChar ^ (longMask ^ 0xf515545dd45037e0L)
                            ^ (int) (intMask ^ 0xf515545dd45037e0L) ^ (char) (int) (charMask ^ 0xf515545dd45037e0L));
                    cipherState.index++;
                }
            }
        });
        // Sends the name shown in the name view to the listener when the button is pressed.
        this.siteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                String text = (String) nameView.getText();
                detailsListener.onNodeNameClicked(text);
            }
        });
        int i5 = flowSeed + 55;
        flowState = i5 % 128;
        int i6 = i5 % 2;
    }
}
