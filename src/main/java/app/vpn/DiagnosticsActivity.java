/*
 * Shows the app version, help links and a hidden log-sending button, and sets the analytics user
 * id when the screen starts. onCreate fills the version text and wires the click handlers. Two
 * links open message dialogs through launchDialog, the third opens the license screen, and seven
 * taps on the version text reveal the log button and a masked key. The log button hands a prepared
 * email intent to a chooser, and onActivityResult sends a copy of it to the chosen app. Static
 * fields hold a character table and key, set by the static initializer, that decodeString uses to
 * turn byte arrays into the strings used for a log tag and the user id.
 */
package app.vpn;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.TextView;

public class DiagnosticsActivity extends EolBaseActivity {
   /**
    * Created in onCreate and read by both onFinish2 and onActivityResult, so those handlers depend
    * on onCreate having run.
    */
   private EmailIntent feedbackMailer;
   /**
    * Reset to 0 in every onResume, so the seven taps must happen within one visible session of the
    * screen.
    */
   private int clickCount;
   private static int decodeIndexA;
   private static char[] decodeTable;
   private static int decodeKey;
   private static boolean tableReady;
   private static boolean reverseMode;
   private static int decodeIndexB = 1;
   private static int stateIndex;
   private static int stateCounter;

   static {
      // onClearClicked must run here, before any decodeString call, because decodeString reads the
      // table, the key and both mode flags that it sets.
      stateCounter = 1;

      try {
         onClearClicked();
         ViewConfiguration.getPressedStateDuration();
      } catch (Exception e) {
         throw e;
      }

      int next = stateIndex + 111;
      stateCounter = next % 128;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentAndBanner(2131558429, 2131820578);
      DiagnosticsActivity activity = this;
      this.feedbackMailer = new EmailIntent(this, "support-logs@vendor.example", "Log from Example VPN (Android)", "Please describe the problem here:");
      TextView version = (TextView)this.findViewById(2131362393);

      try {
         // The format resource receives the installed versionName; looking up the app's own
         // package fails only in the exceptional case caught below.
         version.setText(String.format(this.getString(2131820579), this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName));
      } catch (PackageManager.NameNotFoundException e) {
         byte[] encodedTag = new byte[]{-119, -123, -121, -120, -121, -123, -122, -127, -123, -124, -125, -126, -127};
         int offset = this.getApplicationInfo().targetSdkVersion + 93;
         Object[] decoded = new Object[1];
         // Builds the log tag from the byte array; the offset depends on targetSdkVersion, so the
         // decoded text depends on the build settings.
         decodeString(encodedTag, null, null, offset, decoded);
         String tag = ((String)decoded[0]).intern();
         String stackTrace = Log.getStackTraceString(e);
         AppLog.LogSink sink = AppLog.sink;
         if(sink != null) {
            // The stack trace is logged at level 5 only when a log sink has been installed;
            // otherwise the failure is silently skipped and the version text stays unset.
            sink.log(5, tag, stackTrace);
         }
      }

      TextView usageReportText = (TextView)this.findViewById(2131362148);
      TextView hackingPreventionText = (TextView)this.findViewById(2131362147);
      TextView openSourceLicenseText = (TextView)this.findViewById(2131362149);
      // All three links get the same underline styling so they read as pressable text.
      ViewHelper.setPressableUnderline(usageReportText);
      ViewHelper.setPressableUnderline(hackingPreventionText);
      ViewHelper.setPressableUnderline(openSourceLicenseText);
      usageReportText.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            // Each link passes its own title and body resource ids to the same dialog helper.
            activity.launchDialog(2131821896, 2131821307);
         }
      });
      hackingPreventionText.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            activity.launchDialog(2131821599, 2131821009);
         }
      });
      openSourceLicenseText.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            // The license screen opens only when markHandledOnce returns true, the same guard
            // launchDialog uses.
            if(activity.markHandledOnce()) {
               activity.startActivity(new Intent(activity.getApplicationContext(), ThirdPartyLicenseActivity.class));
            }

         }
      });
      final Button button = (Button)this.findViewById(2131361946);
      button.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            activity.onFinish2();
         }
      });
      // Tapping the version text seven times reveals the hidden log button
      version.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            // The pre-increment compares against exactly 7: taps one to six do nothing, the
            // seventh reveals, and taps eight onward skip the block until onResume resets the
            // count.
            if(++activity.clickCount == 7) {
               button.setVisibility(View.VISIBLE);
               button.playSoundEffect(0);
               VpnController2 watchdog = AppContext.appCore;
               if(watchdog == null) {
                  // Revealing requires the app core to have been set up; if it is missing, the tap
                  // throws instead of showing the button.
                  throw new RuntimeException("You must call initialize() first before getInstance()");
               }

               String displayText = watchdog.getMaskedKey();
               // The masked key view becomes visible only when a non-empty key is returned, while
               // the log button is revealed either way.
               if(!TextUtils.isEmpty(displayText)) {
                  TextView displayView = (TextView)activity.findViewById(2131362370);
                  displayView.setVisibility(View.VISIBLE);
                  displayView.setText(displayText);
               }
            }

         }
      });
      int next = stateIndex + 123;
      stateCounter = next % 128;
      if(next % 2 == 0) {
         Object trap = null;
         trap.hashCode();
      }

   }

   private void launchDialog(int titleId, int bodyId) {
      int next = stateCounter + 47;
      stateIndex = next % 128;

      show: {
         if(next % 2 == 0) {
            // The message appears only when markHandledOnce returns true; otherwise the method
            // returns without showing anything.
            if(this.markHandledOnce()) {
               break show;
            }
         } else {
            boolean handled = this.markHandledOnce();
            Object trap = null;
            trap.hashCode();
            if(handled) {
               break show;
            }
         }

         int skip = stateIndex + 81;
         stateCounter = skip % 128;
         return;
      }

      VpnHelper.showMessage(this, titleId, true, bodyId);
   }

   private void onFinish2() {
      int next = stateCounter + 1;
      stateIndex = next % 128;
      AppLog.LogSink sink;
      if(next % 2 == 0) {
         sink = AppLog.sink;
         if(sink != null) {
            // A null message is passed to the sink before the chooser opens, and only when a sink
            // exists.
            sink.logMessage(null);
         }
      } else {
         sink = AppLog.sink;
         int length = ((Object[])null).length;
         if(sink != null) {
            sink.logMessage(null);
         }
      }

      // The chooser is shown with a title from resources; the app the user picks comes back
      // through onActivityResult with request code 1.
      this.feedbackMailer.showChooser(this, this.getString(2131820584));
      int after = stateIndex + 97;
      stateCounter = after % 128;
      if(after % 2 == 0) {
         int length = ((Object[])null).length;
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      int next = stateCounter + 27;
      stateIndex = next % 128;
      super.onActivityResult(requestCode, resultCode, data);
      // -1 is the platform value for RESULT_OK, so a cancelled chooser sends nothing.
      if(requestCode == 1 && resultCode == -1) {
         EmailIntent mailer = this.feedbackMailer;
         // A fresh copy is made so setting the component and type does not alter the mailer's
         // stored intent used by later sends.
         Intent sendIntent = new Intent(mailer.intent);
         if(data != null) {
            int step = stateIndex + 109;
            stateCounter = step % 128;
            // Without result data the copy keeps no explicit component, and the system resolves a
            // target itself.
            sendIntent.setComponent(data.getComponent());
         }

         sendIntent.setType("text/plain");

         try {
            // If no activity can handle the intent, the exception is ignored and nothing is sent.
            this.startActivity(sendIntent);
         } catch (ActivityNotFoundException ignored) {
            ;
         }
      }
   }

   @Override
   public void onResume() {
      int next = stateIndex + 31;
      stateCounter = next % 128;
      if(next % 2 == 0) {
         super.onResume();
         // Both branches reset the tap counter after super.onResume(), so returning to the screen
         // always needs seven fresh taps.
         this.clickCount = 0;
      } else {
         super.onResume();
         this.clickCount = 0;
      }

      int after = stateIndex + 21;
      stateCounter = after % 128;
      if(after % 2 == 0) {
         Object trap = null;
         trap.hashCode();
      }

   }

   @Override
   public void onStart() {
      int next = stateCounter + 29;
      stateIndex = next % 128;
      Object decodedName;
      if(next % 2 != 0) {
         super.onStart();
         byte[] encoded = new byte[]{-123, -124, -125, -126, -118};
         int offset = 11 % this.getApplicationInfo().targetSdkVersion;
         Object[] decoded = new Object[1];
         // The same five bytes are decoded in both branches, but the offset is computed
         // differently (a remainder in one, a sum in the other), so the resulting text depends on
         // which branch runs.
         decodeString(encoded, null, null, offset, decoded);
         decodedName = decoded[0];
      } else {
         super.onStart();
         byte[] encoded = new byte[]{-123, -124, -125, -126, -118};
         int offset = this.getApplicationInfo().targetSdkVersion + 93;
         Object[] decoded = new Object[1];
         decodeString(encoded, null, null, offset, decoded);
         decodedName = decoded[0];
      }

      // The decoded text is interned and set as the analytics user id each time the activity
      // starts.
      AnalyticsCore.setUserId(((String)decodedName).intern());
   }

   /**
    * Turns an encoded sequence into a String by reading it from its last element to its first,
    * shifting each value by offset, looking the result up in the character table and subtracting a
    * key derived by KeyMixer. Because onClearClicked sets tableReady, the byte-array branch is the
    * one taken, and the src and dst inputs may be null.
    */
   private static void decodeString(byte[] in, char[] src, int[] dst, int offset, Object[] out) {
      DecodeState state = new DecodeState();
      char[] map = decodeTable;
      // When a table exists, it is first rebuilt entry by entry through CharMapper2, so the
      // lookups below use mapped characters, not the raw table.
      if(map != null) {
         int length = map.length;
         char[] mapped = new char[length];
         int i = 0;

         while(i < length) {
            int next = decodeIndexA + 121;
            decodeIndexB = next % 128;
            if(next % 2 == 0) {
               mapped[i] = CharMapper2.mapChar(map[i]);
               i %= 1;
               continue;
            }

            mapped[i] = CharMapper2.mapChar(map[i]);
            ++i;
         }

         map = mapped;
      }

      int mix = KeyMixer.deriveKey(decodeKey);
      if(tableReady) {
         state.length = in.length;
         char[] dataBuffer = new char[state.length];
         state.position = 0;

         while(state.position < state.length) {
            // The output is reversed: with an input of length 3, position 0 reads in[2] and
            // position 2 reads in[0]. Each in[...] + offset must fall inside the table, which has
            // ten entries, or the lookup throws.
            dataBuffer[state.position] = (char)(map[in[state.length - 1 - state.position] + offset] - mix);
            // The loop relies on DecoderForms.o changing state.position to reach state.length; the
            // position is not advanced here.
            DecoderForms.o(state, state);
         }

         out[0] = new String(dataBuffer);
         return;
      }

      if(reverseMode) {
         int next = decodeIndexB + 97;
         decodeIndexA = next % 128;
         state.length = src.length;
         char[] dataBuffer = new char[state.length];
         state.position = 0;

         while(state.position < state.length) {
            int step = decodeIndexA + 17;
            decodeIndexB = step % 128;
            // This char-array branch subtracts offset instead of adding it, and is reached only
            // when tableReady is false and reverseMode is true.
            dataBuffer[state.position] = (char)(map[src[state.length - 1 - state.position] - offset] - mix);
            DecoderForms.o(state, state);
         }

         out[0] = new String(dataBuffer);
         return;
      }

      state.length = dst.length;
      char[] dataBuffer = new char[state.length];
      state.position = 0;

      while(state.position < state.length) {
         int next = decodeIndexA + 71;
         decodeIndexB = next % 128;
         if(next % 2 == 0) {
            dataBuffer[state.position] = (char)(map[dst[state.length + 1 >> state.position] / offset] % mix);
         } else {
            dataBuffer[state.position] = (char)(map[dst[state.length - 1 - state.position] - offset] - mix);
         }

         ++state.position;
      }

      out[0] = new String(dataBuffer);
   }

   static void onClearClicked() {
      // Setting tableReady selects the byte-array branch of decodeString, so the reverseMode and
      // dst branches are not reached while these values hold.
      tableReady = true;
      reverseMode = true;
      decodeTable = new char[]{'\u20ea', '\u208b', '\u2098', '\u209e', '\u209d', '\u208c', '\u2092', '\u209f', '\u20a2', '\u208a'};
      decodeKey = 1239097641;
   }
}
