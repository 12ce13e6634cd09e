/*
 * Shows two switchable lists, top trackers and top tracking sites, in one ListView that shares a
 * single adapter. updateFromJson rebuilds both cached row lists from a JSON object, pads each to
 * five rows, and redisplays whichever list's button is selected. A button click logs an event
 * through AppLog's sink, swaps the adapter contents and tells the registered TrackersListener
 * which list is now shown; showListType swaps the lists without notifying it. onViewCreated must
 * run before updateFromJson, setOnTrackerClick or showListType, because those use the views it
 * looks up.
 */
package app.vpn;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import com.telteno.clp.protlog.CLPNodeType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackersFragment extends Fragment {
  /**
   * Cached rows for the tracking-attempts list, rebuilt by updateFromJson and copied into the
   * adapter whenever that list is shown; visitsItems plays the same role for sites.
   */
  private final List<ListAdapters.ListItem> trackingAttemptsItems = new ArrayList<>();
  private final List<ListAdapters.ListItem> visitsItems = new ArrayList<>();
  /**
   * Set once by initKeyTable from the static block; decodeString only reads it and works on its
   * own transformed copies.
   */
  private static int[] keyTable;

  private ListAdapters.ItemAdapter listAdapter;

  private Button visitsButton;
  private Button trackingAttemptsButton;

  private TrackersListener listener;
  static {
    // Runs at class load, so keyTable is filled before any decodeString call.
    initKeyTable();
  }

  private ListView trackerListView;

  public enum TrackersListType {
    TRACKERS_LIST_TYPE_TRACKING_ATTEMPS,
    TRACKERS_LIST_TYPE_VISITS
  }

  public interface TrackersListener {
    void onListTypeSelected(final TrackersListType type);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_trackers, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The minimum scale is applied only when the title really is a ScalableTextView; any other
    // view type throws ClassCastException, which is swallowed, and the title keeps its defaults.
    try {
      ((ScalableTextView) view.findViewById(R.id.title)).setMinTextScale(0.55f);
    } catch (ClassCastException ignored) {}


    visitsButton = (Button) view.findViewById(R.id.visits_btn);

    // Lets the anonymous click listeners call back into this fragment instance.
    final TrackersFragment self = this;

    trackingAttemptsButton = (Button) view.findViewById(R.id.tracking_attempts_btn);
    // Tracking attempts start selected, so updateFromJson shows that list until the visits button
    // is chosen.
    trackingAttemptsButton.setSelected(true);
    trackingAttemptsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        self.onButtonClick(trackingAttemptsButton);
      }
    });

    visitsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        self.onButtonClick(visitsButton);
      }
    });

    trackerListView = (ListView) view.findViewById(R.id.list);

    // The adapter starts empty and gets rows only through showTrackingAttempts or showVisits.
    listAdapter = new ListAdapters.ItemAdapter(trackerListView.getContext(), new ArrayList<ListAdapters.ListItem>());
    trackerListView.setAdapter(listAdapter);
    trackerListView.setDividerHeight(0);

    boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
    if (isTablet) {
      view.findViewById(R.id.title).setVisibility(View.GONE);
    }


  }

  /**
   * Dispatches on the view id; a view with any other id is ignored.
   */
  public final void onButtonClick(View activeView) {
    if (activeView.getId() == R.id.tracking_attempts_btn) {
      onTrackingAttemptsClick();
      return;
    }

    if (activeView.getId() == R.id.visits_btn) {
      onVisitsClick();
    }
  }

  /**
   * trackerListView is set in onViewCreated, so calling this earlier fails on a null list view.
   */
  public final void setOnTrackerClick(final ListAdapters.DetailsListener detailsListener) {
    final TrackersFragment self = this;

    trackerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      private static short[] encodedShorts;
      private static byte[] encodedBytes = {127, -31, 126, -49, 108, 119, -128, -60, 108, 112, -25, 117, 111, -46, -125, -55,
              108, -122, -48, -27, -114, -61, -30, 107, -40, 124, -29, -36, 104, -32, -113, -8};
      private static int lengthSeed = -1305956736;
      private static int indexSeed = -1223552016;
      private static int nativeSeed = 614983526;

      @Override
      public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String clickEvent = "item clicked";
        Object[] tagOut = new Object[1];
        // Builds the log tag into tagOut[0] from fixed arguments, so every click logs under the
        // same tag.
        decodeLabel(1768994482, -87735560, -88, (byte) 61, (short) -88, tagOut);
        String tag = ((String) tagOut[0]).intern();
        String message = TextUtils.join(" ", new Object[]{clickEvent});
        AppLog.LogSink sink = AppLog.sink;
        // Logging is skipped when no sink is installed; the click is still handled.
        if (sink != null) {
          sink.log(4, tag, message);
        }

        // The node type comes from the selected button, not from the row itself: site when visits
        // is selected, tracker otherwise.
        CLPNodeType type = self.visitsButton.isSelected() ? CLPNodeType.NodeSite : CLPNodeType.NodeTracker;
        ListAdapters.ListItem item = (ListAdapters.ListItem) self.trackerListView.getAdapter().getItem(position);

        // Placeholder rows added by updateFromJson have a null name, so clicks on them do nothing.
        if (item.name == null) {
          return;
        }

        detailsListener.onNodeClicked(type, item.name, true);
      }

      // Decodes an obfuscated string into out[0].
      private static void decodeLabel(int pos, int len, int key, byte shift, short const0, Object[] out) {
        // charCount comes from Library.combine(key, lengthSeed); a result of -1 means the count is
        // read from the tables instead. The first character comes from NativeTask.decode, and each
        // later one is the previous character plus the masked table value.
        DecodeState2 state = new DecodeState2();
        StringBuilder builder = new StringBuilder();
        int charCount = Library.combine(key, lengthSeed);
        // noCount also adds 1 to the start index below, so the two ways of getting the count lead
        // to different read positions.
        boolean noCount = charCount == -1;
        if (noCount) {
          byte[] bytes = encodedBytes;
          if (bytes != null) {
            byte[] transformed = new byte[bytes.length];
            for (int n = 0; n < bytes.length; n++) {
              transformed[n] = ByteCodec.instance.transform(bytes[n]);
            }
            bytes = transformed;
          }
          if (bytes != null) {
            charCount = (byte) ((byte) (int) (encodedBytes[Library.combine(len, indexSeed)] ^ 0xbc039894b228aef8L)
                    + (int) (lengthSeed ^ 0xbc039894b228aef8L));
          } else {
            charCount = (short) ((short) (int) (encodedShorts[(int) (indexSeed ^ 0xbc039894b228aef8L) + len] ^ 0xbc039894b228aef8L)
                    + (int) (lengthSeed ^ 0xbc039894b228aef8L));
          }
        }

        // With a count of zero or less nothing is decoded and builder stays empty.
        if (charCount > 0) {
          state.index = len + charCount - 2 + (int) (indexSeed ^ 0xbc039894b228aef8L) + (noCount ? 1 : 0);
          ((StringBuilder) NativeTask.decode(state, pos, nativeSeed, builder)).append(state.current);
          state.prev = state.current;
          byte[] bytes = encodedBytes;
          if (bytes != null) {
            byte[] unmasked = new byte[bytes.length];
            for (int n = 0; n < bytes.length; n++) {
              unmasked[n] = (byte) (int) (bytes[n] ^ 0xbc039894b228aef8L);
            }
            bytes = unmasked;
          }
          boolean useBytes = bytes != null;

          state.count = 1;
          // Reads the table backwards from state.index, one entry per character, and builds each
          // character as a running sum on the previous one, so every step depends on all earlier
          // ones.
          while (state.count < charCount) {
            if (useBytes) {
              byte value = (byte) (int) (encodedBytes[state.index--] ^ 0xbc039894b228aef8L);
              state.current = (char) (state.prev + ((byte) (value + const0) ^ shift));
            } else {
              short value = (short) (int) (encodedShorts[state.index--] ^ 0xbc039894b228aef8L);
              state.current = (char) (state.prev + ((short) (value + const0) ^ shift));
            }

            builder.append(state.current);
            state.prev = state.current;
            state.count++;
          }
        }

        out[0] = builder.toString();
      }
    });

  }

  public final void setListener(final TrackersListener listener) {
    this.listener = listener;
  }

  /**
   * Both lists are cleared before parsing; on a JSONException the remaining steps, including the
   * redisplay, are skipped and the lists keep whatever was added so far.
   */
  public final void updateFromJson(final JSONObject dataJson, final int totalTrackersCount) {
    try {
      trackingAttemptsItems.clear();
      visitsItems.clear();

      JSONArray trackers = dataJson.getJSONArray("topTrackers");
        for (int i = 0; i < trackers.length(); ++i) {
          JSONObject trackerJson = trackers.getJSONObject(i);

          // Counters are floored at 1, so a counter of 0 or -3 shows as 1.
          trackingAttemptsItems.add(new ListAdapters.ListItem(
                  CLPNodeType.NodeTracker,
                  TrackersListFragment.toDisplayHost(trackerJson),
                  Math.max(1, trackerJson.getInt("counter"))
          ));
      }

      JSONArray sites = dataJson.getJSONArray("topTrackingSites");
        for (int i = 0; i < sites.length(); ++i) {
            JSONObject siteJson = sites.getJSONObject(i);

          visitsItems.add(new ListAdapters.ListItem(
                  CLPNodeType.NodeSite,
                  TrackersListFragment.toDisplayHost(siteJson),
                  Math.max(1, siteJson.getInt("counter"))
          ));
      }

      // Pads to at least five rows with nameless placeholders of count -1; for example 3 trackers
      // gain 2 placeholders, while 7 trackers are left as they are.
      for (int i = trackingAttemptsItems.size(); i < 5; ++i) {
            trackingAttemptsItems.add(new ListAdapters.ListItem(CLPNodeType.NodeTracker, null, -1));
      }

      for (int i = visitsItems.size(); i < 5; ++i) {
            visitsItems.add(new ListAdapters.ListItem(CLPNodeType.NodeSite, null, -1));
      }

      // Redisplays the selected list without notifying the listener, since the user did not switch
      // lists.
      if (visitsButton.isSelected()) {
          this.showVisits(false);
      } else {
        this.showTrackingAttempts(false);
      }

    } catch (final JSONException ignored) {}
  }

  /**
   * Any value other than tracking attempts, null included, shows the visits list.
   */
  public final void showListType(final TrackersListType listType) {
    if (listType == TrackersListType.TRACKERS_LIST_TYPE_TRACKING_ATTEMPS) {
      this.showTrackingAttempts(false);
    } else {
      this.showVisits(false);
    }
  }

  /**
   * Logs the click, then shows the list and notifies the listener, unlike the refresh paths that
   * pass false.
   */
  private void onTrackingAttemptsClick() {
    String clickEvent = "onButtonByTrackingAttemptsClick";
    Object[] tagOut = new Object[1];
    decodeString(new int[]{-1222963822, -503409850, -231592291, 1165808181, 235168313, 1767107189, -1628127400,
            -1326300001, -1375084209, -765941901, -1143443795, 2063046931, 297758595, -1376427198, -1512435717,
            195001938}, 32, tagOut);
    String tag = ((String) tagOut[0]).intern();
    String message = TextUtils.join(" ", new Object[]{clickEvent});
    AppLog.LogSink sink = AppLog.sink;
    if (sink != null) {
      sink.log(4, tag, message);
    }

    showTrackingAttempts(true);
  }

  private void showTrackingAttempts(boolean notifyListener) {
    trackingAttemptsButton.setSelected(true);
    visitsButton.setSelected(false);

    // Replaces the adapter contents with the cached rows; the adapter receives the same row
    // objects, not copies.
    listAdapter.clear();
    listAdapter.addAll(trackingAttemptsItems);
    listAdapter.notifyDataSetChanged();

    // The listener is told only on user clicks (notifyListener true) and only when one is set.
    if (listener == null || !notifyListener) {
      return;
    }

    listener.onListTypeSelected(TrackersListType.TRACKERS_LIST_TYPE_TRACKING_ATTEMPS);
  }

  /**
   * Builds the same log tag as onTrackingAttemptsClick, since it uses identical data; only the
   * message differs.
   */
  private void onVisitsClick() {
    String clickEvent = "onButtonByVisitClick";
    Object[] tagOut = new Object[1];
    decodeString(new int[]{-1222963822, -503409850, -231592291, 1165808181, 235168313, 1767107189, -1628127400,
            -1326300001, -1375084209, -765941901, -1143443795, 2063046931, 297758595, -1376427198, -1512435717,
            195001938}, 32, tagOut);
    String tag = ((String) tagOut[0]).intern();
    String message = TextUtils.join(" ", new Object[]{clickEvent});
    AppLog.LogSink sink = AppLog.sink;
    if (sink != null) {
      sink.log(4, tag, message);
    }

    this.showVisits(true);
  }

  private void showVisits(boolean notifyListener) {
    trackingAttemptsButton.setSelected(false);
    visitsButton.setSelected(true);

    listAdapter.clear();
    listAdapter.addAll(visitsItems);
    listAdapter.notifyDataSetChanged();

    if (listener == null || !notifyListener) {
      return;
    }

    listener.onListTypeSelected(TrackersListType.TRACKERS_LIST_TYPE_VISITS);
  }

  // Decodes an obfuscated string of the given length into out[0].
  private static void decodeString(int[] data, int length, Object[] out) {
    // Treats data as pairs of ints, each pair forming a left and right 32-bit word. It runs 16
    // rounds with roundKeys, undoes the final swap, XORs with keys 16 and 17, and writes the four
    // resulting 16-bit chars into chars.
    CipherState2 state = new CipherState2();
    char[] block = new char[4];
    char[] chars = new char[data.length * 2];
    int[] keys = keyTable;
    if (keys != null) {
      int[] transformed = new int[keys.length];
      for (int n = 0; n < keys.length; n++) {
        transformed[n] = DecoderForms.transform(keys[n]);
      }
      keys = transformed;
    }

    int keyCount = keys.length;
    int[] roundKeys = new int[keyCount];
    int[] source = keyTable;
    if (source != null) {
      int[] transformed = new int[source.length];
      for (int n = 0; n < source.length; n++) {
        transformed[n] = DecoderForms.transform(source[n]);
      }
      source = transformed;
    }
    // roundKeys is a fresh array for each call, so whatever expand does to it leaves keyTable
    // unchanged.
    System.arraycopy(source, 0, roundKeys, 0, keyCount);

    state.index = 0;

    while (state.index < data.length) {
      // Each int splits into a high and a low 16-bit char, and those are joined back into the left
      // and right words.
      block[0] = (char) (data[state.index] >> 16);
      block[1] = (char) data[state.index];
      block[2] = (char) (data[state.index + 1] >> 16);
      block[3] = (char) data[state.index + 1];
      state.left = (block[0] << 16) + block[1];
      state.right = (block[2] << 16) + block[3];
      CipherState2.expand(roundKeys);

      for (int round = 0; round < 16; round++) {
        state.left ^= roundKeys[round];
        int next = CipherRound.round(state, CipherState2.mix(state.left), state, state);
        state.left = state.right;
        state.right = next;
      }

      // Swaps back after the last round, which already exchanged left and right.
      int swap = state.left;
      state.left = state.right;
      state.right = swap;
      state.right ^= roundKeys[16];
      state.left ^= roundKeys[17];
      block[0] = (char) (state.left >>> 16);
      block[1] = (char) state.left;
      block[2] = (char) (state.right >>> 16);
      block[3] = (char) state.right;
      CipherState2.expand(roundKeys);
      chars[state.index * 2] = block[0];
      chars[state.index * 2 + 1] = block[1];
      chars[state.index * 2 + 2] = block[2];
      chars[state.index * 2 + 3] = block[3];
      // state.index changes only inside this call, so the loop ends only when it moves the index
      // past data.length.
      CipherStep.instance.apply(state, state);
    }

    // Keeps only the first length chars; the callers pass 16 ints and 32, which uses all 32 chars
    // written.
    out[0] = new String(chars, 0, length);
  }

  /**
   * Holds 18 entries: indexes 0 to 15 are used once per round and 16 and 17 after the last round.
   */
  static void initKeyTable() {
    keyTable = new int[]{-996821445, 51034573, 147376759, 991484650, -912700591, 1625031110, 583699917, 280777367,
            877450622, 398452093, -1845610634, -1597122422, 87930062, -2052232604, 1173642245, -429604346,
            -750392090, 1982907248};
  }
}
