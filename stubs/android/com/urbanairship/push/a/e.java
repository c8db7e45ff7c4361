// Stand-in for the push service SDK's notification factory base.
package com.urbanairship.push.a;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.urbanairship.push.PushMessage;

public abstract class e {

    protected final Context b_4;

    public e(Context context) {
        b_4 = context;
    }

    /** The id to post the next notification under. */
    public abstract int a();

    /** The notification for a push, or null for none. */
    public abstract Notification a(PushMessage message, int notificationId);

    /** Extends a notification builder so the notification carries the push's data. */
    public NotificationCompat.Extender b(final PushMessage message, int notificationId) {
        return new NotificationCompat.Extender() {
            @Override
            public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                return builder.addExtras(message.a);
            }
        };
    }
}
