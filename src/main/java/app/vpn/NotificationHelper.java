/*
 * Builds and posts the app's notifications and sorts them by id into NotificationGroup instances,
 * which track the posted notifications and keep a group summary. createChannels registers the
 * channels, and the build methods return preconfigured builders. notifyWithPendingIntent adds a
 * content intent, with the parent task stack when there is one, and a delete action naming a
 * callback class. postNotification then lets the group decide grouping before posting. Every
 * delete intent targets NotificationClearedService, whose handleCleared call reaches cancelChild,
 * so the summary is updated or removed as notifications are swiped away. Groups are cached per
 * group id and never removed.
 */
package app.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class NotificationHelper {

    public static void createChannels(Context context) {
        List<NotificationChannel> channels = new ArrayList();
        NotificationChannel connectionStatus = new NotificationChannel("1200", context.getString(2131820624), 2);
        // Only the connection-status channel, id "1200", turns off its launcher badge.
        connectionStatus.setShowBadge(false);
        channels.add(connectionStatus);
        // Channel "1270" is created only on API level 29 and above.
        if (Build.VERSION.SDK_INT >= 29) {
            channels.add(new NotificationChannel("1270", context.getString(2131820618), 3));
        }
        channels.add(new NotificationChannel("1300", context.getString(2131820622), 2));
        channels.add(new NotificationChannel("1400", context.getString(2131820623), 2));
        ((NotificationManager) context.getSystemService("notification")).createNotificationChannels(channels);
    }

    public static NotificationCompat.Builder buildNotification(Context context, String channelId, CharSequence title, CharSequence message, boolean highPriority) {
        // Auto-cancel removes the notification when it is tapped, and the big-text style repeats
        // the message so the expanded view shows all of it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId).setContentTitle(title).setContentText(message).setSmallIcon(2131230875).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setColor(context.getColor(2131099780)).setShowWhen(true).setVisibility(1).setAutoCancel(true).setPriority(highPriority ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
        return builder;
    }

    public static NotificationCompat.Builder buildDefaultNotification(Context context, String channelId) {
        // Uses the fixed default title and text resources at normal priority.
        return buildNotification(context, channelId, context.getString(2131822013), context.getString(2131822012), false);
    }

    public static void notifyWithPendingIntent(Context context, int id, NotificationCompat.Builder builder, Intent intent, Class<?> callClass) {
        if (intent != null) {
            int flags;
            PendingIntent intentActivities;
            // Copied, so the caller's intent keeps its own flags.
            Intent activityIntent = new Intent(intent);
            // Default flags are applied only when the caller set none; caller-supplied flags are
            // kept.
            if (activityIntent.getFlags() == 0) {
                flags = 335544320;
                activityIntent.setFlags(flags);
            }
            TaskStackBuilder stack = TaskStackBuilder.create(context);
            stack.addNextIntentWithParentStack(activityIntent);
            // A count above one means the target activity has a parent chain. That whole stack is
            // launched through getActivities so back navigation passes through the parents;
            // otherwise a single activity PendingIntent is used.
            if (stack.getIntentCount() > 1) {
                AbstractCollection stackIntents = new ArrayList<>(Arrays.asList(stack.getIntents()));
                if (!stackIntents.isEmpty()) {
                    Intent[] intents = (Intent[]) stackIntents.toArray(new Intent[stackIntents.size()]);
                    intents[0] = new Intent(intents[0]).addFlags(268484608);
                    flags = 335544320;
                    // The notification id is the request code, so different notifications get
                    // distinct PendingIntents.
                    intentActivities = PendingIntent.getActivities(context, id, intents, flags, null);
                    builder.setContentIntent(intentActivities);
                    Intent clearedIntent = new Intent();
                    // The action names the class whose onNotificationCleared
                    // NotificationClearedService will call, by default the target activity. When
                    // callClass is null, the intent must name an explicit component, or
                    // getComponent() returns null and this throws.
                    if (callClass != null) {
                        clearedIntent.setAction(callClass.getCanonicalName());
                    } else {
                        clearedIntent.setAction(activityIntent.getComponent().getClassName());
                    }
                    // Copies the activity intent's extras, so the callback receives the same
                    // values the activity would.
                    clearedIntent.putExtras(activityIntent);
                    postNotification(context, id, builder, clearedIntent);
                    return;
                }
                throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
            }
            flags = 335544320;
            intentActivities = PendingIntent.getActivity(context, id, activityIntent, flags);
            builder.setContentIntent(intentActivities);
            Intent clearedIntent = new Intent();
            if (callClass != null) {
                clearedIntent.setAction(callClass.getCanonicalName());
            } else {
                clearedIntent.setAction(activityIntent.getComponent().getClassName());
            }
            clearedIntent.putExtras(activityIntent);
            postNotification(context, id, builder, clearedIntent);
            return;
        }
        // With no intent, the notification has no content intent and its delete intent carries
        // only group extras, so clearing it updates groups but calls no callback.
        postNotification(context, id, builder, null);
    }

    public static void cancelNotification(int id) {
        // Uses the application singleton as context. After the system cancel, cancelChild with
        // true drops the id from tracking without reposting it.
        NotificationGroup v = getGroup( AppController.getInstance(), id );
        if ( v.manager != null ) {
            v.manager.cancel( id );
            v.cancelChild( id, true );
        }
    }

    public static NotificationGroup getGroup( Context context, int id ) {
        // Id 2 maps to group 9, and every other id to group 49.
        return id == 2 ? NotificationGroup.getInstance( context, 9 ) :
            NotificationGroup.getInstance( context, 49 );
    }

    /**
     * Nothing is shown when the group has no manager, but the built notification is still
     * returned.
     */
    public static Notification postNotification(Context context, int id, NotificationCompat.Builder builder, Intent intent) {
        builder.setSortKey(String.format(Locale.US, "", new Object[]{Integer.valueOf(id)}));
        NotificationGroup group = getGroup( context, id );
        Notification notification = group.buildChildNotification( id, builder, intent, false );
        if (group.manager != null) {
            group.manager.notify( id, notification );
            group.updateChild( id, notification );
        }
        return notification;
    }

    static Notification buildGroupNotification( Context context, int id, NotificationCompat.Builder builder ) {
        NotificationGroup group = getGroup( context, id );
        // forceSummary is true here, and the result is only recorded in the group, not posted.
        Notification notification = group.buildChildNotification( id, builder, null, true );
        group.updateChild( id, notification );
        return notification;
    }

    public static void cancelGroupNotification( Context context )
    {
        // By the mapping in getGroup, id 48 resolves to group 49.
        NotificationGroup group = getGroup( context, 48 );
        if ( null == group.manager ) {
            return;
        }

        int notificationId = 48;
        group.manager.cancel( notificationId );
        group.cancelChild( notificationId, true );
    }

    /**
     * Tracks notifications for one group id. children holds those whose group key is the group
     * id's string, and otherNotifications the rest. Once children outnumber summaryThreshold, a
     * summary is posted under the group id itself; when the count falls back to the threshold, the
     * summary is cancelled.
     */
    public static class NotificationGroup {
        /**
         * Guarded by the class lock in getInstance and handleCleared.
         */
        private static final SparseArray<NotificationGroup> groups = new SparseArray();
        private final SparseArray<Notification> children = new SparseArray();
        private final Context context;
        private final int groupId;
        public final NotificationManager manager;
        /**
         * Notifications routed through this group but not in its group key, kept so restoreChild
         * can repost them.
         */
        private final SparseArray<Notification> otherNotifications = new SparseArray();
        private Notification summary;
        /**
         * getInstance passes 1, so a summary appears once two children are tracked; on a
         * Chromebook it is 0 and one child suffices.
         */
        private final int summaryThreshold;
        private final NotificationCompat.Builder summaryBuilder;

        private NotificationGroup(Context context, int groupId, int summaryThreshold) {
            // May be null; every notify path checks it first.
            this.manager = (NotificationManager) context.getSystemService("notification");
            this.context = context.getApplicationContext();
            this.groupId = groupId;
            if (PermissionChecker.isChromebook()) {
                summaryThreshold = 0;
            }
            this.summaryThreshold = summaryThreshold;
            // The summary starts with an empty channel id; updateSummary later copies the first
            // child's channel when that channel is non-null.
            this.summaryBuilder = new NotificationCompat.Builder(context, "").setContentTitle((CharSequence) "Tunnelwise").setColor(context.getColor(2131099780)).setShowWhen(true).setVisibility(1).setAutoCancel(true).setGroup(String.valueOf(groupId)).setGroupSummary(true).setGroupAlertBehavior(2);
            // The summary's delete intent has no action, and its notificationId equals groupId, so
            // clearing it takes the summary branch of cancelChild.
            this.summaryBuilder.setDeleteIntent(createContentIntent(groupId, null));
            StatusBarNotification[] activeNotifications;
            // Adopts notifications that are already active, so a group created after they were
            // posted starts with them. A null manager throws NullPointerException here, which
            // counts as no notifications.
            try {
                activeNotifications = manager.getActiveNotifications();
            } catch (NullPointerException e) {
                activeNotifications = new StatusBarNotification[0];
            }
            for (StatusBarNotification notification : activeNotifications) {
                int id = notification.getId();
                // Skips the summary itself, which is posted under groupId.
                if (id != this.groupId) {
                    updateChild(id, notification.getNotification());
                }
            }
        }

        /**
         * Created lazily under the class lock, so the context argument matters only on the first
         * call for a given id.
         */
        public static NotificationGroup getInstance(Context context, int groupId) {
            NotificationGroup group;
            synchronized (NotificationGroup.class) {
                group = (NotificationGroup) groups.get(groupId);
                if (group == null) {
                    group = new NotificationGroup(context, groupId, 1);
                    groups.put(groupId, group);
                }
            }
            return group;
        }

        /**
         * Moves the id between children and otherNotifications by its group key. With threshold 1,
         * adding a second child makes the count 2 > 1 and triggers updateSummary. A child
         * regrouped away, leaving 1, equals the threshold and cancels the summary.
         */
        final void updateChild(int id, Notification notification) {
            synchronized (this) {
                if (this.manager == null) {
                } else if (String.valueOf(this.groupId).equals(notification.getGroup())) {
                    this.children.put(id, notification);
                    this.otherNotifications.delete(id);
                    if (this.children.size() > this.summaryThreshold) {
                        updateSummary();
                    }
                } else {
                    this.otherNotifications.put(id, notification);
                    if (this.children.get(id) != null) {
                        this.children.delete(id);
                        // The equality test fires only on the step that crosses back down to the
                        // threshold.
                        if (this.children.size() == this.summaryThreshold) {
                            int id2 = this.groupId;
                            if (this.manager != null) {
                                this.manager.cancel(id2);
                                // cancelChild on the group id drops the summary and reposts
                                // children.
                                cancelChild(id2, true);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Called only when children outnumber a non-negative threshold, so at least one child
         * exists. The summary is ongoing only if every child has bit 2 of its flags set. Icon and
         * channel come from the first child, the lowest id, since SparseArray keeps keys in
         * ascending order.
         */
        private void updateSummary() {
            boolean allSilent = true;
            for (int i = 0; i < this.children.size(); i++) {
                boolean z;
                if ((((Notification) this.children.valueAt(i)).flags & 2) != 0) {
                    z = true;
                } else {
                    z = false;
                }
                if (!z) {
                    allSilent = false;
                    break;
                }
            }
            int iconRes = ((Notification) this.children.valueAt(0)).icon;
            String channelId = ((Notification) this.children.valueAt(0)).getChannelId();
            // Returns without reposting when the icon, the bit-2 state and the channel all match
            // the current summary.
            if (!(this.summary == null || iconRes != this.summary.icon)) {
                boolean z2;
                if ((this.summary.flags & 2) != 0) {
                    z2 = true;
                } else {
                    z2 = false;
                }
                if (z2 == allSilent && TextUtils.equals(channelId, this.summary.getChannelId())) {
                    return;
                }
            }
            this.summaryBuilder.setSmallIcon(iconRes);
            this.summaryBuilder.setOngoing(allSilent);
            if (channelId != null) {
                this.summaryBuilder.setChannelId(channelId);
            }
            this.summary = this.summaryBuilder.build();
            // Posted under groupId, so no child may use that id.
            this.manager.notify(this.groupId, this.summary);
        }

        /**
         * Reposts a tracked notification and records it again. childOnly limits the lookup to
         * children; onlySilentChildren requires bit 2 of flags. Returns true if found, even when
         * the manager is null.
         */
        private boolean restoreChild(int id, boolean childOnly, boolean onlySilentChildren) {
            Notification notification = (Notification) this.children.get(id);
            if (notification == null && !childOnly) {
                notification = (Notification) this.otherNotifications.get(id);
            }
            if (notification == null) {
                return false;
            }
            if (onlySilentChildren && (notification.flags & 2) == 0) {
                return false;
            }
            if (this.manager != null) {
                this.manager.notify(id, notification);
                updateChild(id, notification);
            }
            return true;
        }

        /**
         * For the group id, the summary is dropped. If one existed, passing true reposts every
         * child and false only children with bit 2 set. For any other id, passing false first
         * tries to repost the notification if it has bit 2, keeping it tracked. Otherwise it is
         * removed and the summary is adjusted.
         */
        public final void cancelChild(int id, boolean onlySilentChildren) {
            synchronized (this) {
                if (this.manager == null) {
                    return;
                }
                if (id == this.groupId) {
                    this.manager.cancel(this.groupId);
                    if (this.summary != null) {
                        this.summary = null;
                        for (int i = 0; i < this.children.size(); i++) {
                            restoreChild(this.children.keyAt(i), true, !onlySilentChildren);
                        }
                    }
                } else if (onlySilentChildren || !restoreChild(id, false, true)) {
                    int size = this.children.size();
                    this.otherNotifications.delete(id);
                    this.children.delete(id);
                    // Adjusts the summary only when a child was actually removed.
                    if (this.children.size() < size) {
                        if (this.children.size() == this.summaryThreshold) {
                            int id2 = this.groupId;
                            if (this.manager != null) {
                                this.manager.cancel(id2);
                                cancelChild(id2, true);
                            }
                        } else if (this.children.size() > this.summaryThreshold) {
                            updateSummary();
                        }
                    }
                }
            }
        }

        /**
         * A true result makes buildChildNotification post the notification outside the group. On
         * API level 29 and above, forceSummary alone gives true. Otherwise the notification stays
         * grouped when its channel is missing, or below importance 4 with no vibration, lights or
         * sound. The manager must be non-null here.
         */
        private boolean shouldShowSummary(NotificationCompat.Builder builder, boolean forceSummary) {
            if (Build.VERSION.SDK_INT >= 29 && forceSummary) {
                return true;
            }
            Notification notification = builder.build();
            NotificationChannel channel = this.manager.getNotificationChannel(notification.getChannelId());
            if (channel == null) {
                return false;
            }
            if (channel.getImportance() < 4 && !channel.shouldVibrate() && !channel.shouldShowLights() && channel.getSound() == null) {
                return false;
            }
            return true;
        }

        final Notification buildChildNotification(int groupId, NotificationCompat.Builder builder, Intent intent, boolean forceSummary) {
            // Set before build so the built notification carries the delete intent.
            builder.setDeleteIntent(createContentIntent(groupId, intent));
            if (shouldShowSummary(builder, forceSummary)) {
                builder.setGroup(null);
            } else {
                builder.setGroup(String.valueOf(this.groupId));
            }
            return builder.build();
        }

        /**
         * Runs for every delete intent. Missing extras default to -1: no group means nothing
         * happens, and only cached groups are used, never created.
         */
        static void handleCleared(Intent intent) {
            synchronized (NotificationGroup.class) {
                int groupId = intent.getIntExtra("notificationGroup", -1);
                if (groupId != -1) {
                    NotificationGroup group = (NotificationGroup) groups.get(groupId);
                    if (group != null) {
                        group.cancelChild(intent.getIntExtra("notificationId", -1), false);
                    }
                }
            }
        }

        /**
         * The first argument is stored as notificationId and used as the request code, giving each
         * notification its own PendingIntent. setClass redirects any passed intent to
         * NotificationClearedService while keeping its action and extras.
         */
        private PendingIntent createContentIntent(int groupId, Intent intent) {
            if (intent == null) {
                intent = new Intent();
            }
            intent.setClass(this.context, NotificationClearedService.class);
            intent.putExtra("notificationId", groupId);
            intent.putExtra("notificationGroup", this.groupId);
            int flags = 335544320;
            return PendingIntent.getService(this.context, groupId, intent, flags);
        }
    }

}
