/*
 * Shows two ranked lists in a sheet: tracker hosts counted by tracking attempts, and sites counted
 * by visits, with two buttons to switch between them. loadTrackers parses a JSON response into two
 * item lists, pads each to five rows and redraws whichever tab is selected. Button clicks go
 * through onTabClick, log a message, then select a tab with notify true so the tab listener hears
 * of it; loadTrackers and onListTypeChanged select with notify false. Row clicks pass the selected
 * tab's node type and the row's name to a DetailsListener. The buttons are only assigned in
 * onViewCreated, so loadTrackers and the tab methods must run after it.
 */
package app.vpn;

import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.telteno.clp.protlog.CLPNodeType;

import java.net.IDN;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackersListFragment extends SheetFragment {
  /**
   * Static settings for decodeString, all assigned by initStrings from the static initializer.
   */
  private static int alphabetKey;
  private static boolean useCharInput;
  private static char[] alphabet;
  private static boolean useByteInput;
  Button visitsButton;
  Button attemptsButton;
  private TrackersFragment.TrackersListener tabListener;
  /**
   * Both lists outlive tab switches; the adapter is refilled from one of them on every switch.
   */
  private List<ListAdapters.ListItem> topTrackers = new ArrayList();
  private List<ListAdapters.ListItem> topTrackingSites = new ArrayList();

  static {
    // Must run before any decodeString call, since decodeString reads the table and flags set
    // here.
    initStrings();
    MotionEvent.axisFromString("");
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
    inflateViews(inflater, group, 2131558481);
    ViewGroup container = this.container;
    return container;
  }

  @Override
  public void onViewCreated(View view, Bundle bundle) {
    super.onViewCreated(view, bundle);
    // If the view with this id is not a ScalableTextView, the minimum scale is skipped and setup
    // continues.
    try {
      ((ScalableTextView) view.findViewById(2131362402)).setMinTextScale(0.55F);
    } catch (ClassCastException ignored) {
    }
    this.visitsButton = (Button) view.findViewById(2131361924);
    this.attemptsButton = (Button) view.findViewById(2131361923);
    // The attempts tab starts selected, which is also the branch loadTrackers takes while visits
    // is not selected.
    this.attemptsButton.setSelected(true);
    this.attemptsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View clicked) {
        onTabClick(attemptsButton);
      }
    });
    this.visitsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View clicked) {
        onTabClick(visitsButton);
      }
    });
    // Hidden and pushed down by the sheet's own height, so the sheet sits below its resting place
    // until other code shows it.
    this.container.setVisibility(View.INVISIBLE);
    View sheet = this.sheet;
    sheet.setTranslationY(sheet.getHeight());
  }

  public final void onTabClick(View view) {
    // The attempts id goes to updateMinOffset, which logs the click and selects the attempts tab;
    // any other id is ignored.
    if (view.getId() == 2131361923) {
      updateMinOffset();
    } else if (view.getId() == 2131361924) {
      showVisitsTab();
    }
  }

  /**
   * Replaces any item click listener already set on listView.
   */
  public final void setItemClickListener(final ListAdapters.DetailsListener listener) {
    this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      private static final long DECODE_KEY = -4334458211738830842L;

      @Override
      public final void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        Object[] words = {"item clicked"};
        char[] encoded = {};
        float length = PointF.length(0.0F, 0.0F);
        // PointF.length(0, 0) is 0, so the sign term is 0 and offset is 1.
        int offset = (length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 1;
        Object[] decoded = new Object[1];
        decode(encoded, offset, decoded);
        String tag = ((String) decoded[0]).intern();
        String message = TextUtils.join(" ", words);
        AppLog.LogSink logger = AppLog.sink;
        // Logging is skipped when no sink is installed; the click is still handled.
        if (logger != null) {
          logger.log(4, tag, message);
        }
        CLPNodeType type;
        // The node type follows the selected tab: visits gives NodeSite, otherwise NodeTracker.
        if (visitsButton.isSelected()) {
          type = CLPNodeType.NodeSite;
        } else {
          type = CLPNodeType.NodeTracker;
        }
        String url = ((ListAdapters.ListItem) listView.getAdapter().getItem(position)).name;
        // Padding rows have a null name, so clicks on them are ignored.
        if (url == null) {
          return;
        }
        listener.onNodeClicked(type, url, true);
      }

      // Decodes an obfuscated string into out[0].
      private void decode(char[] chars, int offset, Object[] out) {
        CharCursor cursor = new CharCursor();
        // The first four chars of the expanded array act as a key: each later char is XORed with
        // key char index % 4, then mixed with its position counted from the end of the key.
        char[] result = CharCursor.expand(DECODE_KEY ^ 0x6132146c6e54ff15L, chars, offset);
        cursor.index = 4;
        while (cursor.index < result.length) {
          cursor.position = cursor.index - 4;
          result[cursor.index] = CharMixer.instance.mix(result[cursor.index] ^ result[cursor.index % 4], cursor.position, DECODE_KEY);
          CursorSteps.advance(cursor, cursor);
        }
        // The four key chars are dropped from the result.
        out[0] = new String(result, 4, result.length - 4);
      }
    });
  }

  public final void setTabListener(TrackersFragment.TrackersListener listener) {
    this.tabListener = listener;
  }

  /**
   * A missing url key or an empty url both give "Unknown"; otherwise punycode labels are shown in
   * Unicode, e.g. "xn--bcher-kva.example" becomes "bücher.example".
   */
  static String toDisplayHost(JSONObject item) {
    try {
      String url = item.getString("url");
      if (url.length() > 0) {
        return IDN.toUnicode(url);
      }
      return "Unknown";
    } catch (JSONException e) {
      return "Unknown";
    }
  }

  public final void loadTrackers(JSONObject response) {
    try {
      // Cleared first so each response replaces, rather than extends, the previous lists.
      this.topTrackers.clear();
      this.topTrackingSites.clear();
      JSONArray trackers = response.getJSONArray("topTrackers");
      for (int i = 0; i < trackers.length(); i++) {
        JSONObject item = trackers.getJSONObject(i);
        // Counters of zero or below show as 1, keeping real rows at 1 or more while padding rows
        // use -1.
        this.topTrackers.add(new ListAdapters.ListItem(CLPNodeType.NodeTracker, toDisplayHost(item), Math.max(1, item.getInt("counter"))));
      }
      JSONArray sites = response.getJSONArray("topTrackingSites");
      for (int i = 0; i < sites.length(); i++) {
        JSONObject item = sites.getJSONObject(i);
        this.topTrackingSites.add(new ListAdapters.ListItem(CLPNodeType.NodeSite, toDisplayHost(item), Math.max(1, item.getInt("counter"))));
      }
      // Pad both lists to five rows
      for (int size = this.topTrackers.size(); size < 5; size++) {
        // For example, 3 trackers get two padding rows; 7 trackers get none and are not cut to
        // five.
        this.topTrackers.add(new ListAdapters.ListItem(CLPNodeType.NodeTracker, null, -1));
      }
      for (int size = this.topTrackingSites.size(); size < 5; size++) {
        this.topTrackingSites.add(new ListAdapters.ListItem(CLPNodeType.NodeSite, null, -1));
      }
    } catch (JSONException e) {
      // On any JSON error the lists keep whatever was added before it, and the adapter is not
      // refreshed.
      return;
    }
    // Redraws the tab the user is on without notifying the tab listener.
    if (!this.visitsButton.isSelected()) {
      selectAttemptsTab(false);
    } else {
      selectVisitsTab(false);
    }
  }

  public final void onListTypeChanged(TrackersFragment.TrackersListType type) {
    // Only the attempts type selects the attempts tab; any other value, null included, selects
    // visits.
    if (type != TrackersFragment.TrackersListType.TRACKERS_LIST_TYPE_TRACKING_ATTEMPS) {
      selectVisitsTab(false);
      return;
    }
    selectAttemptsTab(false);
  }

  private void updateMinOffset() {
    Object[] words = {"onButtonByTrackingAttemptsClick"};
    byte[] encoded = {};
    long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
    // With a positive zoom controls timeout the sign term is 1, giving a shift of 127.
    int shift = 128 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1);
    Object[] decoded = new Object[1];
    decodeString(encoded, null, null, shift, decoded);
    String tag = ((String) decoded[0]).intern();
    String message = TextUtils.join(" ", words);
    AppLog.LogSink logger = AppLog.sink;
    if (logger != null) {
      logger.log(4, tag, message);
    }
    selectAttemptsTab(true);
  }

  /**
   * Only the click paths pass notify as true, so onListTypeSelected fires for user clicks and not
   * for changes made by loadTrackers or onListTypeChanged.
   */
  private void selectAttemptsTab(boolean notify) {
    this.attemptsButton.setSelected(true);
    this.visitsButton.setSelected(false);
    // The adapter is emptied before adding, so the rows never mix the two lists.
    this.adapter.clear();
    this.adapter.addAll(this.topTrackers);
    this.adapter.notifyDataSetChanged();
    TrackersFragment.TrackersListener listener = this.tabListener;
    if (listener != null && notify) {
      listener.onListTypeSelected(TrackersFragment.TrackersListType.TRACKERS_LIST_TYPE_TRACKING_ATTEMPS);
    }
  }

  private void showVisitsTab() {
    Object[] words = {"onButtonByVisitClick"};
    byte[] encoded = {};
    float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
    // complexToFraction of data 0 is 0, so the sign term is 0 and the shift is 127.
    int shift = 127 - (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1);
    Object[] decoded = new Object[1];
    decodeString(encoded, null, null, shift, decoded);
    String tag = ((String) decoded[0]).intern();
    String message = TextUtils.join(" ", words);
    AppLog.LogSink logger = AppLog.sink;
    if (logger != null) {
      logger.log(4, tag, message);
    }
    selectVisitsTab(true);
  }

  private void selectVisitsTab(boolean notify) {
    this.attemptsButton.setSelected(false);
    this.visitsButton.setSelected(true);
    this.adapter.clear();
    this.adapter.addAll(this.topTrackingSites);
    this.adapter.notifyDataSetChanged();
    TrackersFragment.TrackersListener listener = this.tabListener;
    if (listener != null && notify) {
      listener.onListTypeSelected(TrackersFragment.TrackersListType.TRACKERS_LIST_TYPE_VISITS);
    }
  }

  // Decodes an obfuscated string into out[0].
  private static void decodeString(byte[] bytes, char[] chars, int[] ints, int shift, Object[] out) {
    ByteCursor cursor = new ByteCursor();
    char[] table = alphabet;
    // When a table is set, each entry is passed through CharTables.map into a new array, leaving
    // the static array unchanged.
    if (table != null) {
      int length = table.length;
      char[] mapped = new char[length];
      for (int i = 0; i < length; i++) {
        mapped[i] = CharTables.map(table[i]);
      }
      table = mapped;
    }
    int keyOffset = KeyOffsets.of(alphabetKey);
    // initStrings sets useByteInput to true, so the byte branch below is the one taken unless the
    // flags are changed later.
    if (!useByteInput) {
      if (useCharInput) {
        cursor.length = chars.length;
        char[] result = new char[cursor.length];
        cursor.index = 0;
        while (cursor.index < cursor.length) {
          // Input is read back to front: with length 3, result index 0 comes from input index 2.
          // The char and int branches subtract the shift before the table lookup; the byte branch
          // adds it.
          result[cursor.index] = (char) (table[chars[cursor.length - 1 - cursor.index] - shift] - keyOffset);
          DecoderForms.o(cursor, cursor);
        }
        out[0] = new String(result);
        return;
      }
      cursor.length = ints.length;
      char[] result = new char[cursor.length];
      cursor.index = 0;
      while (cursor.index < cursor.length) {
        result[cursor.index] = (char) (table[ints[cursor.length - 1 - cursor.index] - shift] - keyOffset);
        cursor.index++;
      }
      out[0] = new String(result);
      return;
    }
    cursor.length = bytes.length;
    char[] result = new char[cursor.length];
    cursor.index = 0;
    while (cursor.index < cursor.length) {
      // Each output char is the table entry at byte plus shift, minus the key offset derived from
      // alphabetKey.
      result[cursor.index] = (char) (table[bytes[cursor.length - 1 - cursor.index] + shift] - keyOffset);
      DecoderForms.o(cursor, cursor);
    }
    out[0] = new String(result);
  }

  /**
   * Sets the table and flags read by decodeString; both flags true means the byte branch is used.
   */
  static void initStrings() {
    useByteInput = true;
    useCharInput = true;
    alphabet = new char[]{};
    alphabetKey = 1239097605;
  }
}
