/*
 * Runs the timer screen for subclasses that supply a screen name through onClearClicked and drive
 * the layer and stats through setLayer and showStats. onCreate reads the client state once: only
 * in limited mode is the connect view shown, with a click handler that reports an analytics event
 * and opens SubscriptionActivity. onStart registers the activity as listener on AppContext.appCore
 * and pulls the current layer state and traffic once, and onStop unregisters it. Every state or
 * enabled callback recomputes the layer view from layerIndex, so the ring always reflects the last
 * index given to setLayer.
 */
package app.vpn;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.telephony.cdma.CdmaCellLocation;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

public abstract class BaseTimerActivity extends EolBaseActivity
    implements Events.BooleanListener, Events.TrafficListener, Events.StateListener {

  protected TextView titleText;
  protected TextView subtitleText;

  private SelectorCircleView layerView;
  /**
   * Stays -1 until a subclass calls setLayer, and is passed to TrackerUtils.isStateActive on every
   * refresh of the layer view.
   */
  private int layerIndex = -1;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.timer);

    Window window = getWindow();
    window.setStatusBarColor(getColor(R.color.trans_status));

    layerView = (SelectorCircleView) findViewById(R.id.root);
    layerView.setLower();

    titleText = (TextView) findViewById(R.id.title);
    subtitleText = (TextView) findViewById(R.id.subtitle);

    TextView endText = (TextView) findViewById(R.id.subtitle2);

    // Both texts start empty so no layout text shows before showStats or the subclass fills them.
    endText.setText("");
    titleText.setText("");

    // Captured so the anonymous click handler can build its Intent from this activity.
    BaseTimerActivity activity = this;
    View clearView = findViewById(R.id.connect);

    // Checking if VPN is limited
    VpnClient client = AppContext.appCore;
    // AppContext.appCore must be set before this activity is created, or creation fails with a
    // RuntimeException.
    if (client == null) {
      throw new RuntimeException("You must call initialize() first before getInstance()");
    }
    // Read only once here, so the connect view, its handler and the subtitle colour stay fixed for
    // this activity even if the state changes later; showStats reads the state again on each call.
    boolean isLimited = client.getState().isLimited();

    // Redirect to subscription (limited mode only)
    if (isLimited) {
      // Each click reports the subclass screen name together with a key string rebuilt from
      // encoded, then opens the subscription screen.
      clearView.setOnClickListener(new View.OnClickListener() {
        private static int decodeCounter;
        private static int decodeToggle = 1;
        private static int clickState;
        private static int clickCounter = 1;
        private static char[] encoded = { '\u0f4e', '\uff68', '\uef1f', '\udf2e', '\ucfde', '\ubfef', '\uaf94',
            '\u9fbf', '\u8e58' };
        private static long key = 8542379748914015206L;

        @Override public final void onClick(View unused) {
          String screenName = onClearClicked();
          double quartSec = CdmaCellLocation.convertQuartSecToDecDegrees(0);
          // Both platform calls get zeros and return 0, so every sign term is 0: seed is 21755,
          // length is 9 (the size of encoded) and offset is 0.
          char seed = (char) (21755 - (quartSec > 0.0 ? 1 : quartSec == 0.0 ? 0 : -1));
          float pointLength = PointF.length(0.0F, 0.0F);
          int length = 9 - (pointLength > 0.0F ? 1 : pointLength == 0.0F ? 0 : -1);
          double quartSecOffset = CdmaCellLocation.convertQuartSecToDecDegrees(0);
          int offset = quartSecOffset > 0.0 ? 1 : quartSecOffset == 0.0 ? 0 : -1;
          Object[] out = new Object[1];
          decode(seed, length, offset, out);
          AnalyticsCore.reportWithKeys(screenName, ((String) out[0]).intern());
          startActivity(new Intent(activity, SubscriptionActivity.class));

          int next = clickCounter + 55;
          clickState = next % 128;
          if (next % 2 == 0) {
            return;
          }
          ((Object) null).hashCode();
        }

        // Rebuilds the string held in encoded
        private static void decode(char seed, int length, int offset, Object[] out) {
          // The first pass turns each encoded char at index plus offset into a number through
          // CipherTable and CharCipher with key and seed; the second pass narrows each number to a
          // char.
          DecodeCursor cursor = new DecodeCursor();
          long[] values = new long[length];
          cursor.index = 0;
          int step = decodeCounter + 119;
          decodeToggle = step % 128;
          while (cursor.index < length) {
            values[cursor.index] = CharCipher.decode(CipherTable.instance.lookup(encoded[cursor.index + offset]),
                cursor.index, key, seed);
            DecoderForms.h(cursor, cursor);
          }

          char[] chars = new char[length];
          cursor.index = 0;
          while (cursor.index < length) {
            int inner = decodeCounter + 33;
            decodeToggle = inner % 128;
            chars[cursor.index] = (char) (int) values[cursor.index];
            DecoderForms.h(cursor, cursor);
            int after = decodeToggle + 113;
            decodeCounter = after % 128;
          }
          out[0] = new String(chars);
        }
      });

      // The subtitle uses the geo colour only in limited mode.
      subtitleText.setTextColor(getColor(R.color.geo));
    }

    // Outside limited mode the connect view is gone, so it takes no space and gets no clicks.
    ViewHelper.setVisibleOrGone(clearView, isLimited);
  }

  @Override public void onStart() {
    super.onStart();

    // The same screen name serves as the analytics user id here and as the event key on connect
    // clicks.
    String eventListName = onClearClicked();
    AnalyticsCore.setUserId(eventListName);

    Events appCore = AppContext.appCore;
    if (appCore == null) {
      throw new RuntimeException("You must call initialize() first before getInstance()");
    }
    appCore.isActive();
    Events listenerCore = AppContext.appCore;
    if (listenerCore == null) {
      throw new RuntimeException("You must call initialize() first before getInstance()");
    }
    // Registering first and then refreshing the layer and traffic once shows the current state
    // without waiting for the next event.
    listenerCore.setListener(this);
    layerView.setLayerState(TrackerUtils.isStateActive(layerIndex), false);
    Events trafficCore = AppContext.appCore;
    if (trafficCore == null) {
      throw new RuntimeException("You must call initialize() first before getInstance()");
    }
    // onTraffic is empty here, so this pull only matters for subclasses that override it.
    onTraffic(trafficCore.getTrafficStats());

  }

  @Override public void onStop() {
    super.onStop();
    Events appCore = AppContext.appCore;
    if (appCore == null) {
      throw new RuntimeException("You must call initialize() first before getInstance()");
    }
    // Pairs with setListener in onStart, so no callbacks reach the activity while it is stopped.
    appCore.unregisterListener(this);
  }

  /**
   * Writes the ping in bold on the first line and the quantity text below it; limited mode adds a
   * third line with the opengraph string in upper case. Example: ping 42 gives "<b>42</b><br>"
   * followed by the quantity text. Speed is only passed on to getBagQuantityText.
   */
  protected final void showStats(int speed, int ping) {
    String bagText = ResourceUtils.getBagQuantityText(this, speed, ping);
    VpnClient client = AppContext.appCore;
    if (client == null) {
      throw new RuntimeException("You must call initialize() first before getInstance()");
    }
    boolean isLimited = client.getState().isLimited();

    if (isLimited) {
      String clearText = getString(R.string.opengraph).toUpperCase(LocaleProvider.instance.getLocale(false));

      subtitleText.setText(Html.fromHtml(String.format(LocaleProvider.instance.getLocale(false), "<b>%d</b><br>%s<br>%s",
          ping, bagText, clearText)));
    } else {
      subtitleText.setText(Html.fromHtml(String.format(
          LocaleProvider.instance.getLocale(false), "<b>%d</b><br>%s", ping, bagText)));
    }
  }

  /**
   * Stores the index and redraws the layer view at once instead of waiting for a state event.
   */
  protected final void setLayer(int index) {
    layerIndex = index;
    layerView.setLayerState(TrackerUtils.isStateActive(layerIndex), false);
  }

  /**
   * The argument is ignored; the active flag comes from TrackerUtils for the stored index.
   */
  @Override public void onStateChanged(Events.ConnectionState state) {
    layerView.setLayerState(TrackerUtils.isStateActive(layerIndex), false);
  }

  @Override public void onEnabledChanged(boolean enabled) {
    layerView.setLayerState(TrackerUtils.isStateActive(layerIndex), false);
  }

  @Override public void onTraffic(Events.TrafficStats2 traffic) {
  }

  @Override public final void navigate() {
    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
  }

  /**
   * Returns the screen name used as analytics user id and as the event key on connect clicks.
   */
  protected abstract String onClearClicked();
}
