/*
 * A dialog fragment whose title and text resource ids are stored in its arguments Bundle by
 * chained builder calls and read back in onCreateDialog to fill an inflated layout. A link row
 * appears only if the arguments carry a non-zero "linkId" and a non-empty "linkUrl"; this class
 * reads those keys but never sets them. show derives a tag string with decodeString and passes it
 * to showFragment. keyOffset is set once from the static initializer and feeds that decoding.
 */
package app.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceScreen;

public class InfoDialogFragment extends BaseDialogActivity {

  private static int counterA2 = 0;
  private static int counterB2 = 1;
  private static long keyOffset;
  private static int counterC;
  private static int counterD;

  static {
    counterD = 1;
    // Sets keyOffset before any decodeString call can run, since show can only be reached after
    // class initialisation.
    notifyListener();
    android.os.Process.getElapsedCpuTime();
    int temp = counterC + 47;
    counterD = temp % 128;
    if (temp % 2 == 0) {
      // Throws a NullPointerException when reached
      int length = ((Object[]) null).length;
    }
  }

  public InfoDialogFragment() {
    // The Bundle is created here so the with methods can call requireArguments without it
    // throwing.
    setArguments(new Bundle());
  }

  /**
   * Stores one fixed title id and returns this for chaining, for example new
   * InfoDialogFragment().withTitle().withText(id).show(activity).
   */
  public final InfoDialogFragment withTitle() {
    int temp = counterC + 105;
    counterD = temp % 128;
    requireArguments().putInt("titleId", 2131821333);
    temp = counterC + 95;
    counterD = temp % 128;
    return this;
  }

  public final InfoDialogFragment withText(final int res) {
    int temp = counterC + 47;
    counterD = temp % 128;
    requireArguments().putInt("textId", res);
    temp = counterC + 33;
    counterD = temp % 128;
    return this;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
    final View v = View.inflate(requireActivity(), 2131558466, null);
    final BaseBundle a = requireArguments();
    // getInt returns 0 for a missing key, so 0 means not set and the matching view keeps its
    // layout text.
    final int t = a.getInt("titleId");
    final int m = a.getInt("textId");
    final int l = a.getInt("linkId");
    final String u = a.getString("linkUrl");

    if (t != 0) {
      TextView title = (TextView) v.findViewById(2131362389);
      title.setText(t);
    }

    if (m != 0) {
      TextView about = (TextView) v.findViewById(2131362375);
      about.setText(m);
      int temp = counterD + 21;
      counterC = temp % 128;
    }

    if (l != 0) {
      int temp = counterC + 87;
      counterD = temp % 128;
      boolean hasUrl;
      if (temp % 2 != 0) {
        // TextUtils.isEmpty is also true for null, so a missing "linkUrl" hides the link.
        hasUrl = !TextUtils.isEmpty(u);
      } else {
        hasUrl = !TextUtils.isEmpty(u);
        // Throws an ArithmeticException when reached
        int fail = 17 / 0;
      }
      if (hasUrl) {
        TextView link = (TextView) v.findViewById(2131362373);
        link.setText(getString(l));
        ViewHelper.setPressableUnderline(link);
        link.setVisibility(View.VISIBLE);

        final Activity activity = requireActivity();
        link.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            // Opens the stored URL with the link's string id as the title.
            VpnHelper.openUrlWithTitle(activity, u, false, l);
          }});
      }
    }

    final InfoDialogFragment fragment = this;
    // The close view only dismisses this fragment.
    v.findViewById(2131361979).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        fragment.dismiss();
      }});

    builder.setView(v);
    AlertDialog dialog = builder.create();
    int temp = counterD + 109;
    counterC = temp % 128;
    return dialog;
  }

  public final boolean show(FragmentActivity a) {
    int temp = counterD + 13;
    counterC = temp % 128;
    char[] chars = {'\u5089', '\u83df', '\uf65b', '\u2ac0', '\u1d69', '\u71cf', '\ua442', '\u98f0', '\ucb76', '\u3ff5'};
    Object[] b = new Object[1];
    // getTrimmedLength("") is 0, so the seed passed is 54139.
    decodeString(chars, 54139 - TextUtils.getTrimmedLength(""), b);
    // Returns showFragment's result, with the decoded tag interned.
    boolean r = showFragment(a, ((String) b[0]).intern(), false);
    temp = counterD + 121;
    counterC = temp % 128;
    return r;
  }

  // Turns the encoded chars into the fragment tag
  private static void decodeString(char[] k, int l, Object[] res) {
    // Two passes: the first combines KeyStream.next with keyOffset XOR a constant, and the second
    // narrows each value to a char; both loops rely on DecoderForms.M to advance state.index.
    CipherState state = new CipherState();
    state.seed = l;
    int slen = k.length;
    long[] t = new long[slen];
    state.index = 0;
    while (state.index < k.length) {
      t[state.index] = KeyStream.next(k[state.index], state, state) ^ (keyOffset ^ 0xafa20f2fd15dcc84L);
      DecoderForms.M(state, state);
    }
    char[] c = new char[slen];
    state.index = 0;
    while (state.index < k.length) {
      int temp = counterB2 + 61;
      counterA2 = temp % 128;
      // The cast keeps only the low 16 bits of each long.
      c[state.index] = (char) (int) t[state.index];
      DecoderForms.M(state, state);
      temp = counterA2 + 29;
      counterB2 = temp % 128;
    }
    String s = new String(c);
    int temp = counterB2 + 25;
    counterA2 = temp % 128;
    res[0] = s;
  }

  static void notifyListener() {
    // decodeString's output depends on this value being set first.
    keyOffset = -8126296696582464443L;
  }
}
