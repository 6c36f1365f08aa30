package com.lorvidex.neurozoid.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lorvidex.neurozoid.R;

import java.util.HashMap;

/**
 * Manager of the notifications
 */
public class NotifyManager {

    /**
     * Singleton instance
     */
    private static NotifyManager mInstance = null;

    /**
     * Application context
     */
    private android.content.Context context;

    /**
     * ID for next notify
     */
    private int nextNotifyId;

    /**
     * List of the notify builders ( key: notify id, value: Builder )
     */
    private HashMap<Integer, NotifyBuilder> notifications;
    /**
     * Maps a persistent item name to its fixed id, so recreating that item reuses and replaces the
     * same notification.
     */
    private HashMap<String, Integer> persistentNotifications;

    /**
     * Android system notify manager instance
     */
    private NotificationManager notifyManager;

    /**
     * Getter to the singleton of notify manager
     *
     * @return Singleton instance
     */
    public static NotifyManager getInstance() {
        return getInstance(null);
    }

    /**
     * Getter to the singleton of notify manager
     *
     * @param context Application context
     * @return Singleton instance
     */
    public static NotifyManager getInstance(android.content.Context context) {
        // The context is applied only when the instance is first created. Later contexts passed
        // here are ignored, so use setContext for those.
        if (mInstance == null) {
            mInstance = new NotifyManager();
            if (context != null) {
                mInstance.setContext(context);
            }
        }
        return mInstance;
    }

    /**
     * Constructor
     */
    public NotifyManager() {
        this.context = null;
        // Ids start at 1.
        this.nextNotifyId = 1;
        this.notifications = new HashMap<Integer, NotifyBuilder>();
        this.persistentNotifications = new HashMap<String, Integer>();
    }

    /**
     * Set application context
     *
     * @param context Application context
     */
    public void setContext(android.content.Context context) {
        this.context = context;
        // get notification manager
        if (context != null)
            this.notifyManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    /**
     * Create next notify item
     *
     * @param title title for notification item
     * @param text main message for notification item
     * @return builder of the notification item
     */
    public NotifyBuilder createNotify(String title, String text) {
        return createNotify( title, text, null );
    }

    /**
     * Create next notify item (for persistent item)
     *
     * @param title              title for notification item
     * @param text               main message for notification item
     * @param persistentItemName ID for persistent item (notification to be shown all the time)
     * @return builder of the notification item
     */
    public NotifyBuilder createNotify(String title, String text, String persistentItemName) {
        NotifyBuilder notifyBuild;
        try {
            // A named item keeps the id it got first. A new name takes nextNotifyId and advances
            // it here. Unnamed items advance it in the finally block, even if building throws.
            int notifyId = nextNotifyId;
            if (persistentItemName != null && !"".equals(persistentItemName)) {
                if (persistentNotifications.containsKey(persistentItemName)) {
                    notifyId = persistentNotifications.get(persistentItemName);
                } else {
                    persistentNotifications.put(persistentItemName, notifyId);
                    nextNotifyId++;
                }
            }
            // The cast is needed because the inherited setters are declared to return
            // NotificationCompat.Builder; they return this same object.
            notifyBuild = (NotifyBuilder) new NotifyBuilder(context)
                    .setContentTitle(title)
                    .setContentText(text);
            // API 21 and later use a separate icon resource.
            if (Build.VERSION.SDK_INT < 21) {
                notifyBuild.setSmallIcon(R.drawable.ic_launcher);
            } else {
                notifyBuild.setSmallIcon(R.drawable.ic_launcher5);
            }
            notifyBuild.setNotifyId(notifyId);
            // Replaces any earlier builder stored under the same id.
            notifications.put(notifyId, notifyBuild);
        } finally {
            if (persistentItemName == null || "".equals(persistentItemName))
                nextNotifyId++;
        }
        return notifyBuild;
    }

    public NotificationCompat.Builder getNotifyBuilder( int notifyId ) {
        // An unknown id gives null, and the setters below then do nothing.
        return ( notifications.containsKey(notifyId) ) ? notifications.get(notifyId) : null;
    }

    /**
     * Set progress for notification item
     * @param notifyId ID for notification item
     * @param max Max value for progress
     * @param position Current value for progress
     * @param indeterminate If the progress is it
     */
    public void setProgress(int notifyId, int max, int position, boolean indeterminate) {
        NotificationCompat.Builder notifyBuild = getNotifyBuilder( notifyId );
        if (notifyBuild != null)
            notifyBuild.setProgress(max, position, indeterminate);
    }

    /**
     * Set main text for notification item
     * @param notifyId ID for notification item
     * @param text Main text for notification item
     */
    public void setText(int notifyId, String text) {
        NotificationCompat.Builder notifyBuild = getNotifyBuilder( notifyId );
        if (notifyBuild != null)
            notifyBuild.setContentText(text);
    }

    /**
     * Set Intention to the item, which will be called on notification's click
     * @param notifyId ID for notification item
     * @param pendingIntent Intent to be called on click
     */
    public void setContentIntent(int notifyId, PendingIntent pendingIntent) {
        NotificationCompat.Builder notifyBuild = getNotifyBuilder( notifyId );
        if (notifyBuild != null)
            notifyBuild.setContentIntent(pendingIntent);
    }

    /**
     * Show notification item (according to properties from builder )
     *
     * @param notifyId ID for notification item
     */
    public void show(int notifyId) {
        NotificationCompat.Builder notifyBuild = getNotifyBuilder( notifyId );
        // Needs a non-null context set first, since notifyManager is only assigned in setContext.
        if (notifyBuild != null)
            notifyManager.notify(notifyId, notifyBuild.build());
    }

    /**
     * Close notification item
     *
     * @param notifyId ID for notification item
     */
    public void close(int notifyId) {
        NotificationCompat.Builder notifyBuild = getNotifyBuilder( notifyId );
        if (notifyBuild != null)
            notifications.remove(notifyId);
        // Cancel is sent even for ids that have no stored builder.
        notifyManager.cancel(notifyId);
    }
}
