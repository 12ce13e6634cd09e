/*
 * Base for settings dialogs built on MessageDialog. The constructor sets both buttons, and
 * handleEvent shows the dialog under its tag. Button 1 dismisses the dialog, then runs the
 * subclass's populatePreferences with inUpdate set.
 */
package app.vpn;

import androidx.fragment.app.FragmentActivity;

public abstract class SettingsPreferenceFragment  extends MessageDialog {
    private String tag;
    /**
     * True only while onButton1Click is running populatePreferences.
     */
    private boolean inUpdate;

    protected abstract void populatePreferences();

    public SettingsPreferenceFragment()
    {
        tag = getClass().getName();
        setButton1( 2131821298, 2131886326 );
        setButton2( 2131820828, 2131886259 );
    }

    /**
     * Replaces the tag under which handleEvent shows this dialog.
     */
    final void setFragmentTag(String fragmentTag) {
        tag = fragmentTag;
    }

    @Override
    public final boolean handleEvent( FragmentActivity activity )
    {
        return showFragment( activity, tag, false );
    }

    @Override
    public final void onButton1Click() {
        dismissAllowingStateLoss();
        inUpdate = true;
        populatePreferences();
        inUpdate = false;
    }
}
