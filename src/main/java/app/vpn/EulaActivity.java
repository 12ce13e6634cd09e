/*
 * Shows the licence-agreement screen: the agreement text, two underlined links that open policy
 * messages, an analytics opt-in check box and an accept button. Accepting stores "EulaAccepted"
 * and the check box state as "AllowAnalytics" in one apply, calls AnalyticsCore, starts
 * MainActivity and finishes this screen. onStart builds a user id with decodeString from the
 * static keyChars and passes it to AnalyticsCore. The static counters are shared by every instance
 * and stepped modulo 128 in each method.
 */
package app.vpn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.preference.ListPreference;

import com.telteno.freedome.vpn.security.privacy.android.MainActivity;

public class EulaActivity extends EolBaseActivity {

  /**
   * Static, so their values carry over between instances and calls; each update keeps them in
   * 0..127.
   */
  private static int counterA3 = 0;
  private static int counterB3 = 1;
  private static int seedA = 0;
  private static int seedB = 1;
  /**
   * Read only by decodeString, which unmasks a copy and leaves this array unchanged.
   */
  private static char[] keyChars = {'\u86d0', '\u868f', '\u8692', '\u8684'};

  /**
   * Static entry used by both link listeners; it forwards the title and content resource ids to
   * showPolicy.
   */
  static void openPolicy(EulaActivity activity, int titleId, int contentId) {
    int temp = seedA + 55;
    seedB = temp % 128;
    boolean fail = temp % 2 == 0;
    activity.showPolicy(titleId, contentId);
    if (fail) {
      // Throws a NullPointerException when reached
      ((Object) null).hashCode();
    }
    temp = seedB + 25;
    seedA = temp % 128;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentAndAddOverlay(2131558434);

    TextView eulaTextView = (TextView) findViewById(2131362388);
    // Each newline in the layout text becomes a space, so the agreement shows as one paragraph.
    eulaTextView.setText(eulaTextView.getText().toString().replace('\n', ' '));

    TextView privacyLink = (TextView) findViewById(2131362148);
    TextView termsLink = (TextView) findViewById(2131362147);
    ViewHelper.setPressableUnderline(privacyLink);
    ViewHelper.setPressableUnderline(termsLink);

    // Final reference captured by the anonymous listeners to call back into this activity.
    final EulaActivity activity = this;
    privacyLink.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { EulaActivity.openPolicy(activity, 2131821896, 2131821307); }
    });
    termsLink.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { EulaActivity.openPolicy(activity, 2131821599, 2131821009); }
    });

    final CheckedTextView checkBox = (CheckedTextView) findViewById(2131362417);
    Button acceptButton = (Button) findViewById(2131361921);

    // Clicking only toggles the checked state; the state is read when accept is pressed.
    checkBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { ((CheckedTextView) v).toggle(); }
    });
    checkBox.requestFocus();

    acceptButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Both flags go through one editor and one apply call, so they are written together before
        // the analytics calls run.
        AppController.getSettingsEditor()
            .putBoolean("EulaAccepted", true)
            .putBoolean("AllowAnalytics", checkBox.isChecked())
            .apply();

        AnalyticsCore.reportPreferences();
        AnalyticsCore.applySettings();
        // finish() after startActivity removes this screen from the back stack, so Back from
        // MainActivity does not return to the agreement.
        activity.startActivity(new Intent(activity.getApplicationContext(), MainActivity.class));
        activity.finish();
      }
    });

    int temp = seedA + 101;
    seedB = temp % 128;
  }

  /**
   * Shows the message only when markHandledOnce() returns true; otherwise it returns without
   * showing anything.
   */
  private void showPolicy(int titleId, int contentId) {
    int temp2 = seedB + 23;
    seedA = temp2 % 128;
    if (!markHandledOnce()) {
      return;
    }

    VpnHelper.showMessage(this, titleId, true, contentId);
    int temp = seedA + 67;
    seedB = temp % 128;
  }

  @Override
  public void onStart() {
    int temp2 = seedB + 101;
    seedA = temp2 % 128;
    String s;
    // Both branches run the same steps; the branch depends only on the parity of the seed.
    if (temp2 % 2 != 0) {
      super.onStart();
      byte[] b = new byte[]{1, 0, 1, 1};
      int[] a = new int[]{0, 4, 0, 0};
      Object[] o = new Object[1];
      // Decodes four chars from keyChars starting at index 0; mode {1,0,1,1} sends chars 0, 2 and
      // 3 through DecoderForms.K and char 1 through CharCipher, and zero shift and rotation plus
      // escape false skip the later steps.
      decodeString(b, false, a, o);
      s = (String) o[0];
    } else {
      super.onStart();
      byte[] b = new byte[]{1, 0, 1, 1};
      int[] a = new int[]{0, 4, 0, 0};
      Object[] o = new Object[1];
      decodeString(b, false, a, o);
      s = (String) o[0];
    }
    // The decoded string is interned before being set as the analytics user id.
    AnalyticsCore.setUserId(s.intern());
  }

  // Builds a string from keyChars; key holds start, length, shift and rotation, mode picks the cipher per char
  private static void decodeString(byte[] mode, boolean escape,
      int[] key, Object[] text) {
    DecodeIndex state = new DecodeIndex();
    int start = key[0];
    int len = key[1];
    int shift = key[2];
    int rotate = key[3];
    char[] source = keyChars;
    // Each char is passed through KeyDecoder.unmask into a fresh array.
    if (source != null) {
      int count = source.length;
      char[] unmasked = new char[count];
      for (int i = 0; i < count; i++) {
        unmasked[i] = KeyDecoder.unmask(source[i]);
      }
      source = unmasked;
    }
    char[] intermediate = new char[len];
    // start plus len must not exceed the source length, or System.arraycopy throws
    // IndexOutOfBoundsException.
    System.arraycopy(source, start, intermediate, 0, len);
    if (mode != null) {
      int temp = counterA3 + 97;
      counterB3 = temp % 128;
      char[] output = new char[len];
      state.index = 0;

      // Each output char is fed into the next char's decoding as prevChar; the first char gets 0.
      char prevChar = 0;

      while (state.index < len) {
        int temp2 = counterB3 + 51;
        counterA3 = temp2 % 128;
        // mode needs at least len entries; a value of 1 selects DecoderForms.K and any other value
        // selects CharCipher.
        if (mode[state.index] == 1) {
          output[state.index] = DecoderForms.K(intermediate[state.index], prevChar);
        } else {
          output[state.index] = CharCipher.instance.decode(intermediate[state.index], prevChar);
        }
        prevChar = output[state.index];
        // The loop ends only once Stepper.advance has moved state.index up to len.
        Stepper.advance(state, state);
      }

      intermediate = output;
    }
    // Rotates left by rotate places: with len 4 and rotate 1, "abcd" becomes "bcda"; rotate must
    // not exceed len.
    if (rotate > 0) {
      char[] output = new char[len];
      System.arraycopy(intermediate, 0, output, 0, len);
      System.arraycopy(output, 0, intermediate, len - rotate, rotate);
      System.arraycopy(output, rotate, intermediate, 0, len - rotate);
    }
    if (escape) {
      int temp = counterB3 + 23;
      counterA3 = temp % 128;
      char[] output;
      if (temp % 2 == 0) {
        output = new char[len];
        state.index = 0;
      } else {
        output = new char[len];
        state.index = 1;
      }

      int temp2 = counterA3 + 97;
      counterB3 = temp2 % 128;
      while (state.index < len) {
        int temp3 = counterB3 + 93;
        counterA3 = temp3 % 128;
        // Reverses the array, so "abc" becomes "cba".
        output[state.index] = intermediate[len - state.index - 1];
        state.index++;
      }

      intermediate = output;
    }
    // The only caller in this class passes a shift of 0, so this step is skipped for it.
    if (shift > 0) {
      state.index = 0;
      int temp = counterA3 + 35;
      counterB3 = temp % 128;

      while (state.index < len) {
        int temp2 = counterA3 + 25;
        counterB3 = temp2 % 128;
        if (temp2 % 2 == 0) {
          intermediate[state.index] = (char) (intermediate[state.index] + key[3]);
          state.index = state.index >> 1;
        } else {
          intermediate[state.index] = (char) (intermediate[state.index] - key[2]);
          state.index = state.index + 1;
        }
      }
    }

    // The result is returned through text[0], since the method itself returns nothing.
    text[0] = new String(intermediate);
  }
}
