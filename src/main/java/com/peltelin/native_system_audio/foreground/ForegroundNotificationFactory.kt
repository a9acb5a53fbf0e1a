/*
 * Builds the ongoing, low-priority notification for a foreground service of a given kind, creating
 * its channel first and taking the texts, channel and icon from the config with kind defaults.
 * Tapping it opens the app's launch activity, and every kind shares one notification id.
 */
package com.peltelin.native_system_audio.foreground

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat

object ForegroundNotificationFactory {
  private const val UNIFIED_NOTIFICATION_ID = 9000

  fun ensureChannel(
    context: Context,
    kind: ForegroundServiceKind,
    config: ForegroundNotificationConfig,
  ) {
    // Low importance with badge, sound and vibration turned off keeps the notification silent.
    val channel =
      NotificationChannel(
        config.resolveChannelId(kind),
        config.resolveChannelName(kind),
        NotificationManager.IMPORTANCE_LOW,
      ).apply {
        description = config.resolveChannelDescription(kind)
        setShowBadge(false)
        setSound(null, null)
        enableVibration(false)
      }

    val notificationManager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.createNotificationChannel(channel)
  }

  fun buildNotification(
    context: Context,
    kind: ForegroundServiceKind,
    config: ForegroundNotificationConfig,
  ): Notification {
    // Called on every build so the channel exists before the builder refers to its id.
    ensureChannel(context, kind, config)

    val channelId = config.resolveChannelId(kind)
    val launchIntent =
      context.packageManager.getLaunchIntentForPackage(context.packageName)
    // The request code is the kind's ordinal, so each kind gets its own pending intent;
    // FLAG_UPDATE_CURRENT refreshes an existing one.
    val contentIntent =
      PendingIntent.getActivity(
        context,
        kind.ordinal,
        launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

    return NotificationCompat.Builder(context, channelId)
      .setContentTitle(config.resolveTitle(kind))
      .setContentText(config.resolveContent(kind))
      .setSmallIcon(config.resolveSmallIcon(kind))
      .setContentIntent(contentIntent)
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setShowWhen(false)
      .build()
  }

  fun unifiedNotificationId(): Int = UNIFIED_NOTIFICATION_ID
}
