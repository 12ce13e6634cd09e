package app.vpn;

public abstract class SettingsPreferenceFragment  extends MessageDialog {
    private static String tag;
    private boolean inUpdate;

    protected abstract void populatePreferences();

    public SettingsPreferenceFragment()
    {
        tag = getClass().getName();
        setButton1( 2131821298, 2131886326 );
        setButton2( 2131820828, 2131886259 );
    }

    @Override
    public final boolean handleEvent( HostActivity activity )
    {
        return showDialog( activity, tag, false );
    }

    @Override
    public final void onButton1Click() {
        closeDialog();
        inUpdate = true;
        populatePreferences();
        inUpdate = false;
    }
}
