/*
 * Builds and posts Android notifications along several separate paths that differ in channel id
 * format, importance and icon. createNotification and sendNotification each create their own
 * channel on Android O and later, then post. makeStatusNotification posts what getNotification
 * builds, and getNotification creates a high-importance channel and returns a silent notification,
 * or null below Android O. An id of 0 maps to NOTIFICATION_ID in both makeStatusNotification and
 * cancelNotification, so posting and cancelling stay paired. No state is kept between calls apart
 * from the constants.
 */
package br.com.galdavio.guardian.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import br.com.galdavio.guardian.R
import br.com.galdavio.guardian.extensions.getNotifcationManager
import java.util.Calendar
import java.util.Locale

/**
 * Channel ids are CHANNEL_ID plus a suffix. createNotification inserts an extra "." and the other
 * methods do not, so channel "x" becomes "br.com.galdavio.guardian..x" here and
 * "br.com.galdavio.guardian.x" there. Callers must use the same method to reach the same channel.
 */
object NotificationUtils {

    /**
     * Used in place of an id of 0, both when posting in makeStatusNotification and when
     * cancelling, so a default status notification can be cancelled with the default arguments.
     */
    private const val NOTIFICATION_ID: Int = 271187
    const val NOTIFICATION_ID_LOCATE = 2001
    const val NOTIFICATION_ID_ACTIVITIES = 2002
    const val NOTIFICATION_ID_COMMAND = 2003
    const val NOTIFICATION_ID_SAVE_IMAGE = 2004
    const val NOTIFICATION_ID_MESSAGE = 2005
    const val NOTIFICATION_ID_SEND_EMAIL = 2006
    const val NOTIFICATION_ID_COMMANDS_BY_NOTIFICATIONS = 2007
    const val NOTIFICATION_ID_MONITOR_SERVICE = 2008
    const val REQUEST_NOTIFICATION = 999
    private const val CHANNEL_ID = "br.com.galdavio.guardian."
    private val TAG = NotificationUtils::class.java.simpleName

    /**
     * Adds the parent activities declared for the intent's target as a back stack, so back
     * navigation after a tap goes to the parent. The intent must name a component or the !!
     * throws. The request code is the notification id, so each id gets its own PendingIntent.
     */
    private fun getPendingIntent(context: Context, intent: Intent, requestCode: Int): PendingIntent {
        val taskStackBuilder = TaskStackBuilder.create(context)
        taskStackBuilder.addParentStack(intent.component!!)
        taskStackBuilder.addNextIntent(intent)
        return taskStackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * A null intent leaves the notification with no tap action. A non-null intent must name an
     * explicit component.
     */
    fun createNotification(context: Context, intent: Intent?, contentTitle: String?, contentText: String?, id: Int, channel: String) {

        val pendingIntent = if (intent != null) {
            getPendingIntent(context, intent, id)
        } else {
            null
        }

        val notificationBuilder: NotificationCompat.Builder =
                NotificationCompat.Builder(context, CHANNEL_ID + "." + channel)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(R.drawable.ic_alarm)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
        if (pendingIntent != null) {
            notificationBuilder
                    .setContentIntent(pendingIntent)
        }
        notificationBuilder.setAutoCancel(true)
        // Only the channel named ALARME, in any case such as "alarme", gives an ongoing
        // notification that the user cannot swipe away.
        notificationBuilder.setOngoing("ALARME" == channel.toUpperCase(Locale.getDefault()))
        notificationBuilder.setSound(null)
        notificationBuilder.setNotificationSilent()
        notificationBuilder.setColor(Color.GRAY)
        // The channel is created on every call. Android treats a repeat creation as an update of
        // name and description only, so the importance set here applies only the first time a
        // channel id is seen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = CHANNEL_ID + "." + channel
            val name = channel
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel(channelId, name, importance)
            mChannel.description = channel
            mChannel.setSound(null, null)
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(mChannel)
            notificationManager.notify(id, notificationBuilder.build())
        } else {
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.notify(id, notificationBuilder.build())
        }
    }

    /**
     * Posts nothing below Android O, because getNotification returns null there.
     */
    fun makeStatusNotification(context: Context, message: String, channelID: String, notificationID: Int = 0, notificationChannelName: String = "") {
        getNotification(context, message, channelID, notificationID, notificationChannelName)?.let { notification ->
            if (notificationID == 0) {
                NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
            } else {
                NotificationManagerCompat.from(context).notify(notificationID, notification)
            }
        }
    }

    fun sendNotification(context: Context, title: String, messageBody: String, channelID: String, channelName: String, intent: Intent) {
        // No extra separator is added, so channelID "sync" becomes
        // "br.com.galdavio.guardian.sync", the same channel getNotification uses.
        val id = CHANNEL_ID + channelID

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(id, channelName, NotificationManager.IMPORTANCE_HIGH)
            mChannel.setSound(null, null)
            context.getNotifcationManager().createNotificationChannel(mChannel)
        }

        // With FLAG_ONE_SHOT the PendingIntent can be sent only once. FLAG_UPDATE_CURRENT gives one
        // still unsent the new intent's extras.
        val pendingIntent = PendingIntent.getActivity(context, REQUEST_NOTIFICATION, intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val builder: NotificationCompat.Builder =
                NotificationCompat.Builder(context, id)
                        .setSmallIcon(R.drawable.ic_notifications)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(null)
                        .setNotificationSilent()
                        .setContentIntent(pendingIntent)
        val manager = context.getNotifcationManager()
        // The id is fixed at 0, so each call replaces the previous notification posted by this
        // method.
        manager.notify(0, builder.build())
    }

    /**
     * Builds a notification without posting it; makeStatusNotification posts the result. Below
     * Android O no channel or notification is made and null is returned.
     */
    fun getNotification(context: Context, message: String, channelID: String, notificationID: Int = 0, notificationChannelName: String = ""): Notification? {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val id = CHANNEL_ID + channelID
            var name = notificationChannelName
            // A blank or default channel name falls back to the background-service channel name
            // resource.
            if (name.isBlank()) {
                name = context.getString(R.string.channel_name_servico_segundo_plano)
            }

            val notifcationManager = context.getNotifcationManager()

            val mChannel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH)
            mChannel.description = context.getString(R.string.channel_description_segundo_plano)
            // Sound is cleared on the channel as well as on the builder, because on Android O and
            // later the channel's sound setting is the one that applies.
            mChannel.setSound(null, null)
            notifcationManager.createNotificationChannel(mChannel)

            val notification = NotificationCompat.Builder(context, id)
                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                    .setWhen(Calendar.getInstance().timeInMillis)
                    .setContentTitle(context.getString(R.string.servico_em_execucao))
                    .setContentText(message)
                    .setSound(null)
                    .setNotificationSilent()
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVibrate(LongArray(0))

            return notification.build()
        }

        return null
    }

    /**
     * Mirrors makeStatusNotification's id mapping, so an id of 0 cancels NOTIFICATION_ID. A tag is
     * used only with a nonzero id and must match the tag used when posting, yet every notify call
     * in this object posts without a tag.
     */
    fun cancelNotification(context: Context, notificationID: Int = 0, notificationTag: String = "") {
        if (notificationID == 0) {
            context.getNotifcationManager().cancel(NOTIFICATION_ID)
        } else {
            if (notificationTag.length > 0) {
                context.getNotifcationManager().cancel(notificationTag, notificationID)
            } else {
                context.getNotifcationManager().cancel(notificationID)
            }
        }
    }
}
