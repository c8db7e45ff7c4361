/*
 * Builds the notification shown for each incoming push message. Every call first raises the stored
 * badge count and broadcasts it, even when no notification follows. A notification is built only
 * when h.a returns false for message.d(), notifications are enabled in preferences, and the extras
 * carry "notification" set to "true"; otherwise null is returned. When the lookup of message.c()
 * yields a richMessage, tapping the notification opens RoadblockActivity; otherwise it is built
 * without that content intent. buildNotificationBuilder may download a big picture and fill the
 * remoteViews field, which a(...) then installs as the expanded view, so the two methods share
 * that field.
 */
package com.pelrofen.mygalaxy.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.activity.MainActivity;
import com.pelrofen.mygalaxy.activity.RoadblockActivity;
import com.pelrofen.mygalaxy.util.AppPreferences;
import com.pelrofen.mygalaxy.util.BadgeCounter;
import com.urbanairship.d.h;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.a.e;
import com.urbanairship.r;
import com.urbanairship.richpush.c_2;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Custom rich push notification layout
 *
 */
public class RichPushNotificationBuilder extends e {

	public static final String CLASS_NAME = RichPushNotificationBuilder.class.getName();
	/**
	 * Set by buildNotificationBuilder only when a picture downloads, and cleared at the start of
	 * each a(...) call so one message's layout is not applied to the next.
	 */
	private RemoteViews remoteViews = null;

	/**
	 *
	 * @param context  the {@link android.content.Context}.
	 */
	public RichPushNotificationBuilder(Context context) {
		super(context);
	}

	@Override
	public final int a() {
		return com.urbanairship.d.e.a();
	}

	@Override
	public final Notification a(final PushMessage message,
			final int notificationId) {
		URL picUrl = null;
		Notification notification = null;
		remoteViews = null;

		// increment badge counter
		BadgeCounter badgeCounter = BadgeCounter.getInstance(b_4);
		// The badge is read, incremented, saved and broadcast before any filtering, so a stored 3
		// becomes 4 even if this message produces no notification.
		int currentBadgeCount = AppPreferences.getNotificationBadge() + 1;
		AppPreferences.setNotificationBadge(currentBadgeCount);
		badgeCounter.updateBadgeCount(currentBadgeCount);

		c_2 richMessage = r.a().k_2.c()
				.a(message.c());

		if (!h.a(message.d())
				&& AppPreferences.isNotificationsEnabled()) {
			// get the extras bundle from the push
			Bundle extras = new Bundle(message.a);
			// A missing key defaults to "false", so only an explicit "true" string leads to a
			// notification.
			if (extras.getString("notification", "false").equals("true")) { //$NON-NLS-1$ //$NON-NLS-2$
				// its a notification so we deal with it
				String picUrlString = extras.getString("big_picture"); //$NON-NLS-1$

				// Strings of 7 characters or fewer, and malformed URLs, leave picUrl null.
				if (picUrlString != null && picUrlString.length() > 7) {
					try {
						picUrl = new URL(picUrlString);
					} catch (MalformedURLException e) {
						// do nothing - malformed URL
					}
				}

				// With a richMessage present, hasDeeplinkMetadata is true, so
				// buildNotificationBuilder takes the picture path even when picUrl is null.
				if (richMessage != null) {
					// create builder
					NotificationCompat.Builder ncBuilder = buildNotificationBuilder(
							message, true, picUrl, notificationId);
					// open the roadblock screen on top of the main activity
					Intent roadblockIntent = new Intent(b_4, RoadblockActivity.class);
					// The roadblock screen receives message.c(), the same value used to look up
					// richMessage.
					roadblockIntent.putExtra("EXTRA_DEEP_BUNDLE", message.c()); //$NON-NLS-1$
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(b_4);
					// The pending intent below starts the stack built from MainActivity's parent
					// chain, followed by the roadblock intent.
					stackBuilder.addParentStack(MainActivity.class);
					stackBuilder.addNextIntent(roadblockIntent);
					// new task, clear task, task on home
					ncBuilder.setContentIntent(stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT));
					ncBuilder.extend(b(message, notificationId));
					// build notification
					notification = ncBuilder.build();
					// Only the downloaded-picture path sets remoteViews; assigning it after build
					// replaces the expanded view the big-picture style produced.
					if (remoteViews != null) {
						notification.bigContentView = remoteViews;
					}
				} else {
					// create builder and build notification
					notification = buildNotificationBuilder(
							message, false, picUrl, notificationId).build();
				}
			}
		}
		return notification;
	}

	/**
	 * Returns one of three builders: plain big-text when there is no deeplink flag and no picture,
	 * big-picture with a custom layout when the download succeeds, or big-text with the launcher
	 * icon when it fails; only the big-picture path writes remoteViews.
	 */
	private NotificationCompat.Builder buildNotificationBuilder(final PushMessage message,
			final boolean hasDeeplinkMetadata, final URL picUrl,
			final int notificationId) {
		NotificationCompat.Builder ncBuilder = null;

		if (!hasDeeplinkMetadata && picUrl == null) {
			ncBuilder = new NotificationCompat.Builder(b_4)
			.setContentTitle(b_4.getString(R.string.app_name))
			.setContentText(message.d())
			.setSmallIcon(R.drawable.ic_notification)
			.setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle().bigText(message.d()));

		} else {
			// large icon
			Bitmap largeIcon = BitmapFactory.decodeResource(b_4.getResources(), R.drawable.ic_launcher);
			// main image
			Bitmap bigImage;
			// The download blocks the calling thread; any exception, including one from a null
			// picUrl when only the deeplink flag led here, goes to the text fallback, which
			// returns early.
			try (InputStream picStream = picUrl.openConnection().getInputStream()) {
				bigImage = BitmapFactory.decodeStream(picStream);
			} catch (Exception e) {
				// cannot retrieve picture
				NotificationCompat.Builder fallbackBuilder = new NotificationCompat.Builder(b_4)
				.setContentTitle(b_4.getString(R.string.app_name))
				.setContentText(message.d())
				.setSmallIcon(R.drawable.ic_notification);
				fallbackBuilder.setLargeIcon(largeIcon);
				ncBuilder = fallbackBuilder.setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle().bigText(message.d()));
				ncBuilder.extend(b(message, notificationId));
				return ncBuilder;
			}
			// RemoteViews remoteview
			remoteViews = new RemoteViews(b_4.getPackageName(), R.layout.view_rich_push_message);
			remoteViews.setTextViewText(R.id.text_view_header, b_4.getString(R.string.app_name));
			remoteViews.setTextViewText(R.id.text_view_body, message.d());
			remoteViews.setImageViewBitmap(R.id.image_view_background, bigImage);
			// build notification
			NotificationCompat.Builder imageBuilder = new NotificationCompat.Builder(b_4)
			.setContentTitle(b_4.getString(R.string.app_name))
			.setContentText(message.d())
			.setSmallIcon(R.drawable.ic_notification);
			imageBuilder.setLargeIcon(largeIcon);
			ncBuilder = imageBuilder.setAutoCancel(true);
			NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
			// set big picture
			bigStyle.bigPicture(bigImage);
			ncBuilder = ncBuilder.setStyle(bigStyle);
		}
		ncBuilder.extend(b(message, notificationId));
		return ncBuilder;
	}
}
