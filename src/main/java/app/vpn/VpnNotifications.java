/*
 * Builds the ongoing VPN status notification that VpnClient obtains through the provider hooks and
 * the notificationProvider factory. initialize() must run first, because building reads vpnClient
 * and channelHelper. For type 48 with the client enabled, the title, text and icon follow the
 * connection state, and Off and Connect buttons are added. Every other case yields a generic
 * notification with an On button. NotificationHelper.buildGroupNotification() finishes each
 * builder.
 */
package app.vpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

public final class VpnNotifications implements Events.NotificationProvider {
    /**
     * The one notification type that gets content based on state; buildNotification() with no
     * arguments always passes it.
     */
    private static final int VPN_ANDROID_CHANNEL = 48;

    // Table and key read by decodeString()
    private static char[] cipherTable;
    /**
     * After mapping through CharMapper, gives the grid width that decodeString() uses to turn a
     * row and column into a table index.
     */
    private static char cipherKey;

    private NotificationManager notificationManager;
    private VpnClient vpnClient;
    private AppContextWrapper channelHelper;
    /**
     * Lets VpnClient request any type; types other than VPN_ANDROID_CHANNEL get the generic
     * content.
     */
    private final VpnClient.NotificationFactory notificationProvider = new VpnClient.NotificationFactory() {
        @Override
        public final Notification create(int notificationType) {
            return buildNotification(channelHelper, notificationType);
        }
    };

    static {
        // Runs once at class load, so the cipher data is set before any decodeString() call.
        initCipherData();
    }

    public final void initialize(Context context, VpnClient vpnClient) {
        this.vpnClient = vpnClient;
        this.channelHelper = new AppContextWrapper(context);
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static NotificationCompat.Action createConnectAction(final Context context) {
        Intent intent = new Intent(context, SiteSelectActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing SiteSelectActivity forward and hands it the
        // intent instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
        // Subtracts the sign of the CPU time: a positive value gives 24, zero gives 25 and a
        // negative value gives 26; for example, 1200 ms gives 25 - 1 = 24.
        int length = 25 - (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1);
        // 31 plus the result of getDeadChar(), truncated to a byte.
        byte shift = (byte) (KeyEvent.getDeadChar(0, 0) + 31);
        char[] encoded = {};
        Object[] decoded = new Object[1];
        // The encoded array is empty, so decodeString() returns at its first check and leaves
        // length and shift unused.
        decodeString(length, shift, encoded, decoded);
        intent.putExtra(".ExtraActionName", ((String) decoded[0]).intern());
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Action(R.drawable.ic_vpn_quick_connect_24, context.getString(R.string.app_notification_action_connect), pendingIntent);
    }

    private String getLocationName() {
        // Falls back to an empty string when no default server is set, so String.format() still
        // gets its argument.
        Events.ServerDetails server = vpnClient.getDefaultServer();
        if (server == null) {
            return "";
        } else {
            return server.getId();
        }
    }

    private Notification buildNotification(Context context, int notificationType) {
        final String title;
        String contentText;
        int iconRes = R.drawable.ic_vpn_shield_note;

        final List<NotificationCompat.Action> actions = new ArrayList<>();

        if (notificationType == VPN_ANDROID_CHANNEL) {
            if (vpnClient.isEnabled()) {
                // When true, the alternate format strings are used and the Off button is left out.
                boolean showRemotePause = VpnHelper.isVpnConnected();
                // The cases are ordinals of Events.ConnectionState
                switch (vpnClient.getConnectionState().ordinal()) {
                    case 2:
                        title = context.getString(R.string.app_name);
                        contentText = context.getString(2131821584);
                        iconRes = 2131230880;
                        break;

                    case 4:
                        title = context.getString(R.string.app_name);
                        String formatText = showRemotePause ? context.getString(2131820681) : context.getString(2131820853);
                        contentText = String.format(formatText, getLocationName());
                        iconRes = 2131230880;
                        break;

                    case 3:
                        title = context.getString(R.string.app_name);
                        String formatText2 = showRemotePause ? context.getString(2131820682) : context.getString(2131820856);
                        contentText = String.format(formatText2, getLocationName());
                        iconRes = 2131230874;
                        break;

                    case 5:
                        title = context.getString(2131822037);
                        contentText = context.getString(2131822036);
                        break;

                    default:
                        title = context.getString(R.string.app_name);
                        contentText = context.getString(R.string.notification_title);
                        iconRes = 2131230880;
                        break;
                }
                if (!showRemotePause) {
                    actions.add(NotificationActionActivity.createOffAction(context));
                }
                // Added for every state except SUSPENDED and after the optional Off button, so the
                // button order is Off then Connect.
                if (vpnClient.getConnectionState() != Events.ConnectionState.SUSPENDED) {
                    actions.add(createConnectAction(context));
                }
            } else {
                title = context.getString(R.string.app_name_full);
                contentText = context.getString(R.string.notification_title);
                actions.add(NotificationActionActivity.createOnAction(context));
            }
        } else {
            title = context.getString(R.string.app_name_full);
            contentText = context.getString(R.string.notification_title);
            actions.add(NotificationActionActivity.createOnAction(context));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "1200");
        builder.setSmallIcon(iconRes);
        builder.setContentTitle(title);

        if (contentText != null) {
            builder.setContentText(contentText);
        }

        for (NotificationCompat.Action action : actions) {
            builder.addAction(action);
        }

        builder.setColor(context.getColor(R.color.flat_blue));
        // Ongoing keeps the notification from being swiped away. It alerts only once across
        // updates, stays on this device, and VISIBILITY_SECRET hides it on the secure lock screen.
        builder.setOngoing(true);
        builder.setVisibility(Notification.VISIBILITY_SECRET);
        builder.setCategory("service");
        builder.setOnlyAlertOnce(true);
        builder.setLocalOnly(true);
        builder.setContentIntent(AddressParser.createContentIntent(context));
        builder.setPriority(Notification.PRIORITY_LOW);
        builder.setWhen(0L);

        return NotificationHelper.buildGroupNotification(channelHelper, notificationType, builder);
    }

    // region Events.NotificationProvider
    @Override
    public final Notification buildNotification() {
        return buildNotification(channelHelper, VPN_ANDROID_CHANNEL);
    }

    @Override
    public final boolean shouldShow() {
        // Cancels the grouped notification as a side effect and always answers false.
        NotificationHelper.cancelGroupNotification(channelHelper);
        return false;
    }

    @Override
    public final int getIconRes() {
        return VPN_ANDROID_CHANNEL;
    }
    // endregion

    // Decodes a pair-substitution encoded string into result[0]
    private static void decodeString(int length, byte shift, char[] encoded, Object[] result) {
        // Returns before reading any cipher data when there is nothing to decode.
        if (encoded.length == 0) { result[0] = ""; return; }
        DecodeState state = new DecodeState();
        char[] table = cipherTable;
        char[] mappedTable;
        // Each table char passes through CharMapper into a fresh array, so cipherTable itself
        // stays unchanged; a null table stays null.
        if (table != null) {
            int tableLength = table.length;
            mappedTable = new char[tableLength];
            for (int k = 0; k < tableLength; k++) {
                mappedTable[k] = CharMapper.map(table[k]);
            }
        } else {
            mappedTable = table;
        }
        char size = CharMapper.map(cipherKey);
        char[] decoded = new char[length];
        int pairedLength;
        // Chars are decoded two at a time, and with an odd length the last one is only shifted
        // back; for example, length 7 gives the pairs 0-1, 2-3 and 4-5, with index 6 alone.
        if (length % 2 == 0) {
            pairedLength = length;
        } else {
            pairedLength = length - 1;
            decoded[pairedLength] = (char) (encoded[pairedLength] - shift);
        }
        if (pairedLength > 1) {
            for (state.index = 0; state.index < pairedLength; state.index += 2) {
                state.firstChar = encoded[state.index];
                state.secondChar = encoded[state.index + 1];
                // Equal chars in a pair are each shifted back by shift instead of being looked up
                // in the table.
                if (state.firstChar == state.secondChar) {
                    decoded[state.index] = (char) (state.firstChar - shift);
                    decoded[state.index + 1] = (char) (state.secondChar - shift);
                } else if (PairLocator.locate(state, state, size, state, state, size, state, state, size, state, state, size, state) == state.secondColumn) {
                    int first = ColumnShift.shiftedIndex(state, state, size, size, state, state, size, size, state, size, state);
                    int second = state.secondRow * size + state.secondColumn;
                    decoded[state.index] = mappedTable[first];
                    decoded[state.index + 1] = mappedTable[second];
                } else if (state.firstRow == state.secondRow) {
                    // Same row: both columns step one to the left and wrap around. Adding size - 1
                    // before the modulo keeps the result non-negative; for example, with size 5,
                    // column 0 becomes 4 and column 3 becomes 2.
                    state.firstColumn = (state.firstColumn + size - 1) % size;
                    state.secondColumn = (state.secondColumn + size - 1) % size;
                    int first = state.firstRow * size + state.firstColumn;
                    int second = state.secondRow * size + state.secondColumn;
                    decoded[state.index] = mappedTable[first];
                    decoded[state.index + 1] = mappedTable[second];
                } else {
                    // Different rows and columns: each char takes the other's column in its own
                    // row, so the corners of the pair's rectangle are swapped.
                    int first = state.firstRow * size + state.secondColumn;
                    int second = state.secondRow * size + state.firstColumn;
                    decoded[state.index] = mappedTable[first];
                    decoded[state.index + 1] = mappedTable[second];
                }
            }
        }
        // Applied after the table step to every char, including the lone odd one and the shifted
        // pairs.
        for (int k = 0; k < length; k++) {
            decoded[k] ^= 0x359a;
        }
        result[0] = new String(decoded);
    }

    /**
     * Sets the key and table that decodeString() reads; the static initializer calls it.
     */
    static void initCipherData() {
        cipherKey = '\ub3ef';
        cipherTable = new char[]{};
    }
}
