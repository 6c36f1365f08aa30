package com.lorvidex.neurozoid.util;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

/**
 * Developer-interface class to the builder of the notification
 */
public class NotifyBuilder extends NotificationCompat.Builder {

    /**
     * Constructor
     * @param context Context
     */
    public NotifyBuilder(Context context) {
        super( context );
    }

    /**
     * The id under which NotifyManager stores this builder and posts its notification; it is set
     * at creation.
     */
    private int notifyId;

    // Get build's id (to manage it)
    public int getNotifyId() { return notifyId; }

    // Set build's id (to manage it)
    public void setNotifyId(int value) { notifyId = value; }
}
