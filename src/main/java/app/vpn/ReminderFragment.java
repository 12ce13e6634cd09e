/*
 * ReminderFragment builds a reminder dialog whose title, message, bullet list and buttons depend
 * on the reminder id in its arguments and on the count, active flag and remaining times of the
 * Host held in AppContext.appCore. restoreState creates an instance with an argument bundle, and
 * onCreateView reads EXTRA_REMINDER_ID and calls refreshReminder to fill the MessageDialog content
 * before the superclass builds the view. refreshReminder also stores an analytics label made by
 * decode. Both button handlers report that label with a second key through AnalyticsCore and then
 * dismiss; onButton2Click may first set dialogId to 1 when the host state is confirmable. Each
 * Host lookup throws a RuntimeException when appCore has not been initialized.
 */
package app.vpn;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

/**
 * Works by calling the inherited MessageDialog setters (title, message, footer, bullets, buttons),
 * which must all run before super.onCreateView is reached.
 */
public class ReminderFragment extends MessageDialog
{

    /**
     * Fragments need a public no-argument constructor so the system can recreate them, so any
     * per-instance input arrives through setArguments instead.
     */
    public ReminderFragment()
    {
    }

    /**
     * The bundle becomes the fragment's arguments and should carry EXTRA_REMINDER_ID; onCreateView
     * reads it later, not this factory.
     */
    public static ReminderFragment restoreState(Bundle bundle)
    {
        ReminderFragment reminderfragment = new ReminderFragment();
        reminderfragment.setArguments(bundle);
        int i = nextSlot + 91;
        prevSlot = i % 128;
        if (i % 2 != 0)
        {
            ((Object) null).hashCode();
        }
        return reminderfragment;
    }

    /**
     * Returns false only when both the primary and the secondary remaining values are zero or
     * negative. For example, primary 0 and secondary 120 gives true, and both 0 gives false.
     */
    private static boolean hasTimeLeft()
    {
        Host host = AppContext.appCore;
        if (host == null)
        {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        long l = host.getPrimaryRemaining();
        Host host1 = AppContext.appCore;
        if (host1 == null)
        {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        int i = prevSlot + 89;
        nextSlot = i % 128;
        if (i % 2 == 0)
        {
            int trap = ((Object[]) null).length;
        }
        long l1 = host1.getSecondaryRemaining();
        // A positive primary value skips the secondary test and returns true at once.
        if (l <= 0L)
        {
            int j = nextSlot + 113;
            prevSlot = j % 128;
            if (l1 <= 0L)
            {
                int k = nextSlot + 109;
                prevSlot = k % 128;
                return false;
            }
        }
        return true;
    }

    /**
     * Fills the message, the footer and the usage bullets for a host that still has time left;
     * refreshReminder calls it on the branches where hasTimeLeft is true.
     */
    private void showUsage()
    {
        Context context = requireContext();
        Host host = AppContext.appCore;
        if (host == null)
        {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        // The long remaining values are narrowed to int because that is the type used for the
        // plural lookup and for the number formatted into each bullet.
        int i = (int) host.getPrimaryRemaining();
        int j = (int) host.getSecondaryRemaining();
        // The shown total is base duration plus added duration, formatted once and reused by both
        // the active and inactive branches.
        String s = TrackerUtils.formatDuration(host.getBaseDuration() + host.getAddedDuration());
        Host host1 = AppContext.appCore;
        if (host1 == null)
        {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        // An active state puts the total in its own bullet, while an inactive state formats the
        // total into the message text itself.
        if (host1.getState().isActive())
        {
            setMessage(2131820794, new Object[0]);
            setFooter(2131821952, new Object[0]);
            Object aobj1[] = {s};
            addBullet(String.format(LocaleProvider.instance.getLocale(false), context.getString(2131820867), aobj1));
        } else
        {
            setMessage(2131821817, new Object[] {
                s
            });
            setFooter(2131821818, new Object[0]);
        }
        // Each remaining value gets its own bullet only when positive. For example, i = 3 picks
        // the plural form for 3 and formats the number 3 into it.
        if (i > 0)
        {
            String s2 = ResourceUtils.getBagQuantityText(context, 2131755022, i);
            Object aobj3[] = {i};
            addBullet(String.format(LocaleProvider.instance.getLocale(false), s2, aobj3));
            int k = prevSlot + 39;
            nextSlot = k % 128;
        }
        if (j > 0)
        {
            int k1 = nextSlot + 113;
            prevSlot = k1 % 128;
            String s1 = ResourceUtils.getBagQuantityText(context, 2131755035, j);
            Object aobj4[] = {j};
            addBullet(String.format(LocaleProvider.instance.getLocale(false), s1, aobj4));
            int k2 = nextSlot + 71;
            prevSlot = k2 % 128;
        }
        int m = prevSlot + 33;
        nextSlot = m % 128;
        if (m % 2 == 0)
        {
            ((Object) null).hashCode();
        }
    }

    /**
     * Rebuilds every piece of dialog content from scratch: theme, both default buttons and an
     * empty bullet list first, then a branch chosen by reminderId and by the sign of the host
     * state's count. Every branch that completes assigns label, so the button handlers read a
     * value set here.
     */
    private void refreshReminder(Context context)
    {
        int i = nextSlot + 5;
        prevSlot = i % 128;
        // cleared when the standard hint bullets must not be appended
        boolean addHints = true;
        resetTheme();
        setButton1(2131821956, 2131886326);
        setButton2(2131821842, 2131886259);
        setCancelable(i % 2 != 0);
        // Clearing first keeps bullets from piling up if the content is rebuilt more than once.
        clearBullets();
        Host host = AppContext.appCore;
        if (host == null)
        {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        int j = nextSlot + 33;
        prevSlot = j % 128;
        if (j % 2 != 0)
        {
            int trap = 3 / 0;
        }
        Host.State state = host.getState();
        int count = state.getCount();
        int id = reminderId;
        // Ids 10 and 11 use the branch below that ends by replacing both buttons; every other id,
        // including the 0 default, goes through the count-based layouts here.
        if (id != 10 && id != 11)
        {
            // A negative count picks a title by the active flag, then either shows usage and
            // returns, or shows a fixed message with three hint bullets and returns; either way
            // the addHints block below is never reached.
            if (count < 0)
            {
                if (state.isActive())
                {
                    setTitle(2131821953, new Object[0]);
                    int k = prevSlot + 111;
                    nextSlot = k % 128;
                } else
                {
                    setTitle(2131821819, new Object[0]);
                }
                if (hasTimeLeft())
                {
                    int k = nextSlot + 97;
                    prevSlot = k % 128;
                    int length = 13 - TextUtils.indexOf("", "", 0);
                    byte key = (byte) (62 - TextUtils.indexOf("", ""));
                    char[] chars = {};
                    Object[] result = new Object[1];
                    decode(length, key, chars, result);
                    label = ((String) result[0]).intern();
                    showUsage();
                    // Returning here skips the hint bullets, so a usage view never carries them.
                    return;
                }
                int length = (ViewConfiguration.getPressedStateDuration() >> 16) + 15;
                float minVolume = AudioTrack.getMinVolume();
                byte key = (byte) (18 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1));
                char[] chars = {};
                Object[] result = new Object[1];
                decode(length, key, chars, result);
                label = ((String) result[0]).intern();
                setMessage(2131821310, new Object[0]);
                addBullet(context.getString(2131821311));
                addBullet(context.getString(2131821024));
                addBullet(context.getString(2131821313));
                return;
            }
            // For a count of zero or more, the label is set once here before the split into
            // positive and zero counts.
            int length = Color.green(0) + 16;
            byte key = (byte) (View.MeasureSpec.makeMeasureSpec(0, 0) + 66);
            char[] chars = {};
            Object[] result = new Object[1];
            decode(length, key, chars, result);
            label = ((String) result[0]).intern();
            // A positive active count gives reminder id 1 a fixed title, a fixed message and its
            // own second button; other ids get a plural title and then either usage or a fixed
            // message. A positive inactive count gets a plural title and message with no hints.
            if (count > 0)
            {
                int k = prevSlot + 3;
                nextSlot = k % 128;
                if (state.isActive())
                {
                    if (reminderId == 1)
                    {
                        int m = prevSlot + 15;
                        nextSlot = m % 128;
                        setTitle(2131821315, new Object[0]);
                        setMessage(2131821954, new Object[0]);
                        setButton2(2131821955, 2131886259);
                        if (m % 2 == 0)
                        {
                            addHints = false;
                        }
                    } else
                    {
                        String s = ResourceUtils.getBagQuantityText(context, 2131755044, count);
                        Object aobj[] = {count};
                        setTitleText(String.format(LocaleProvider.instance.getLocale(false), s, aobj));
                        if (hasTimeLeft())
                        {
                            showUsage();
                            addHints = false;
                        } else
                        {
                            setMessage(2131821954, new Object[0]);
                        }
                    }
                } else
                {
                    String s = ResourceUtils.getBagQuantityText(context, 2131755030, count);
                    Object aobj[] = {count};
                    setTitleText(String.format(LocaleProvider.instance.getLocale(false), s, aobj));
                    setMessage(2131821820, new Object[0]);
                    addHints = false;
                }
            } else
            {
                // This branch is reached only for a count of exactly 0, which is still passed to
                // the plural lookup so the zero form of the string is chosen.
                if (state.isActive())
                {
                    int k = nextSlot + 125;
                    prevSlot = k % 128;
                    String s = ResourceUtils.getBagQuantityText(context, 2131755044, count);
                    Object aobj[] = {count};
                    setTitleText(String.format(LocaleProvider.instance.getLocale(false), s, aobj));
                } else
                {
                    String s = ResourceUtils.getBagQuantityText(context, 2131755030, count);
                    Object aobj[] = {count};
                    setTitleText(String.format(LocaleProvider.instance.getLocale(false), s, aobj));
                    addHints = false;
                }
                setMessage(2131821316, new Object[0]);
            }
            // Hints are appended unless an earlier branch cleared the flag, as happens after
            // showUsage or for an inactive state.
            if (addHints)
            {
                addBullet(context.getString(2131821311));
                addBullet(context.getString(2131821024));
                addBullet(context.getString(2131821313));
            }
        } else
        {
            // For ids 10 and 11, a count of zero or more gives a plural title and a message, while
            // a negative count gives fixed title and message texts.
            if (count >= 0)
            {
                String s = ResourceUtils.getBagQuantityText(context, 2131755050, count);
                Object aobj[] = {count};
                setTitleText(String.format(LocaleProvider.instance.getLocale(false), s, aobj));
                setMessage(2131821910, new Object[0]);
                int length = View.resolveSizeAndState(0, 0, 0) + 16;
                byte key = (byte) (TextUtils.getTrimmedLength("") + 66);
                char[] chars = {};
                Object[] result = new Object[1];
                decode(length, key, chars, result);
                label = ((String) result[0]).intern();
            } else
            {
                setTitle(2131821816, new Object[0]);
                setMessage(2131822051, new Object[0]);
                int length = 15 - Color.alpha(0);
                float scrollFriction = ViewConfiguration.getScrollFriction();
                byte key = (byte) (19 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1));
                char[] chars = {};
                Object[] result = new Object[1];
                decode(length, key, chars, result);
                label = ((String) result[0]).intern();
            }
            // Counts of zero and below also get the special title style, so a count of 5 keeps the
            // default style while 0 or -1 does not.
            if (count <= 0)
            {
                setTitleStyle();
            }
            // These replace the two buttons set at the start of refreshReminder.
            setButton1(2131821850, 2131886326);
            setButton2(2131821849, 2131886259);
        }
    }

    /**
     * Content is built from the arguments before the superclass creates the view, and null is
     * passed on as the saved state to the superclass.
     */
    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        int i = nextSlot + 79;
        prevSlot = i % 128;
        // Without arguments reminderId keeps its field default of 0, which is handled by the
        // non-10/11 branches.
        BaseBundle bundle1 = getArguments();
        if (bundle1 != null)
        {
            // Bundle.getInt returns 0 when the key is missing.
            reminderId = bundle1.getInt("EXTRA_REMINDER_ID");
        }
        refreshReminder(layoutinflater.getContext());
        View view = super.onCreateView(layoutinflater, viewgroup, null);
        int j = prevSlot + 1;
        nextSlot = j % 128;
        return view;
    }

    /**
     * Clears dialogId to -1, reports the label together with a decoded second key, and dismisses.
     */
    @Override
    public final void onButton1Click()
    {
        int i = nextSlot + 57;
        prevSlot = i % 128;
        dialogId = -1;
        String s = label;
        long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
        int length = 9 - (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1);
        byte key = (byte) View.getDefaultSize(0, 0);
        char[] chars = {};
        Object[] result = new Object[1];
        decode(length, key, chars, result);
        AnalyticsCore.reportWithKeys(s, ((String) result[0]).intern());
        dismiss();
        int j = nextSlot + 11;
        prevSlot = j % 128;
        if (j % 2 != 0)
        {
            ((Object) null).hashCode();
        }
    }

    /**
     * Reports the label with its own decoded key, then, for any reminder other than 11, sets
     * dialogId to 1 when the host state is confirmable; otherwise dialogId keeps whatever value it
     * already had.
     */
    @Override
    public final void onButton2Click()
    {
        int i = nextSlot + 125;
        prevSlot = i % 128;
        String s = label;
        int length = 6 - Color.argb(0, 0, 0, 0);
        byte key = (byte) (Drawable.resolveOpacity(0, 0) + 12);
        char[] chars = {};
        Object[] result = new Object[1];
        decode(length, key, chars, result);
        AnalyticsCore.reportWithKeys(s, ((String) result[0]).intern());
        if (reminderId != 11)
        {
            Host host = AppContext.appCore;
            if (host == null)
            {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            int j = prevSlot + 13;
            nextSlot = j % 128;
            if (j % 2 == 0)
            {
                boolean confirmable = host.getState().isConfirmable();
                int trap = ((Object[]) null).length;
                if (confirmable)
                {
                    dialogId = 1;
                }
            } else
            if (host.getState().isConfirmable())
            {
                dialogId = 1;
            }
        }
        dismiss();
    }

    // Decodes an obfuscated string pair by pair through the key table
    private static void decode(int i, byte byte0, char ac[], Object aobj[])
    {
        // An empty input array returns at once without touching the key table; every call in this
        // class passes an empty array.
        if (ac.length == 0) { aobj[0] = ""; return; }
        CipherState ciphersta = new CipherState();
        // Each key character is mapped through CharMapper into a fresh array, so the static table
        // itself is never changed; a null table passes through as null.
        char ac1[] = keyChars;
        char ac2[];
        if (ac1 != null)
        {
            int k = slotBase + 15;
            slotIndex = k % 128;
            int j1 = ac1.length;
            ac2 = new char[j1];
            for (int m = 0; m < j1; m++)
            {
                ac2[m] = CharMapper.map(ac1[m]);
            }
        } else
        {
            ac2 = ac1;
        }
        // The mapped key character is the grid width, so a cell at row r and column c is found at
        // r * gridSize + c in the mapped table.
        char gridSize = CharMapper.map(keyChar);
        char out[] = new char[i];
        int end;
        // An odd length decodes its last character on its own by subtracting the key, so the pair
        // loop covers only the even prefix. For example, i = 5 gives end = 4, sets out[4] from
        // ac[4], then decodes pairs (0,1) and (2,3).
        if (i % 2 != 0)
        {
            int k = slotBase + 25;
            slotIndex = k % 128;
            if (k % 2 == 0)
            {
                end = i + 40;
                out[end] = (char) (ac[end] % byte0);
            } else
            {
                end = i - 1;
                out[end] = (char) (ac[end] - byte0);
            }
        } else
        {
            end = i;
        }
        if (end > 1)
        {
            ciphersta.index = 0;
            // Characters are consumed two at a time; CipherState carries the current index, both
            // characters and their row and column positions between the helper calls.
            while (ciphersta.index < end)
            {
                int k = slotBase + 77;
                slotIndex = k % 128;
                ciphersta.first = ac[ciphersta.index];
                if (k % 2 == 0)
                {
                    ciphersta.second = ac[ciphersta.index * 0];
                } else
                {
                    ciphersta.second = ac[ciphersta.index + 1];
                }
                // Two equal characters skip the grid and are each shifted down by the key.
                if (ciphersta.first == ciphersta.second)
                {
                    out[ciphersta.index] = (char) (ciphersta.first - byte0);
                    out[ciphersta.index + 1] = (char) (ciphersta.second - byte0);
                } else
                if (CipherMath.locate(ciphersta, ciphersta, gridSize, ciphersta, ciphersta, gridSize, ciphersta, ciphersta, gridSize, ciphersta, ciphersta, gridSize, ciphersta) == ciphersta.secondColumn)
                {
                    // When locate reports the second character's column, the first output index
                    // comes from Mixer.verticalIndex and the second from the plain row and column
                    // formula.
                    int firstIndex = Mixer.verticalIndex(ciphersta, ciphersta, gridSize, gridSize, ciphersta, ciphersta, gridSize, gridSize, ciphersta, gridSize, ciphersta);
                    int secondIndex = ciphersta.secondRow * gridSize + ciphersta.secondColumn;
                    out[ciphersta.index] = ac2[firstIndex];
                    out[ciphersta.index + 1] = ac2[secondIndex];
                } else
                if (ciphersta.firstRow == ciphersta.secondRow)
                {
                    // Characters in the same row each move one column left with wraparound; adding
                    // gridSize - 1 before the modulo keeps the result non-negative. For example,
                    // with gridSize 5, column 0 becomes (0 + 4) % 5 = 4.
                    ciphersta.firstColumn = (ciphersta.firstColumn + gridSize - 1) % gridSize;
                    ciphersta.secondColumn = (ciphersta.secondColumn + gridSize - 1) % gridSize;
                    out[ciphersta.index] = ac2[ciphersta.firstRow * gridSize + ciphersta.firstColumn];
                    out[ciphersta.index + 1] = ac2[ciphersta.secondRow * gridSize + ciphersta.secondColumn];
                } else
                {
                    // Otherwise the two characters trade columns: (r1, c1) and (r2, c2) become
                    // (r1, c2) and (r2, c1).
                    out[ciphersta.index] = ac2[ciphersta.firstRow * gridSize + ciphersta.secondColumn];
                    out[ciphersta.index + 1] = ac2[ciphersta.secondRow * gridSize + ciphersta.firstColumn];
                }
                ciphersta.index += 2;
            }
        }
        // Every output character, including an odd tail, is XOR-masked with the same constant
        // after the pair step.
        for (int j = 0; j < i; j++)
        {
            out[j] ^= 0x359a;
        }
        // The method returns void, so the result goes back through the caller's one-element array.
        aobj[0] = new String(out);
    }

    /**
     * Set from the arguments in onCreateView and read by refreshReminder and onButton2Click.
     */
    private int reminderId;
    /**
     * Analytics label chosen by refreshReminder and reported by both button handlers.
     */
    private String label;
    private static int slotBase = 0;
    private static int slotIndex = 1;
    /**
     * Mapped through CharMapper in decode to give the grid width.
     */
    private static char keyChar = '\uB3EE';
    /**
     * Shared static counters; each update adds a constant and takes % 128, so they stay in the
     * range 0 to 127.
     */
    private static int nextSlot = 1;
    private static int prevSlot = 0;
    private static char keyChars[];

    static 
    {
        // The key table starts with no entries, so decode's mapped table has length 0.
        keyChars = new char[0];
    }
}
