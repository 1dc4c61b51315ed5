package br.com.galdavio.guardian.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.service.notification.NotificationListenerService
import androidx.fragment.app.Fragment
import br.com.galdavio.guardian.extensions.isServiceRunning
import br.com.galdavio.guardian.service.NotificationService11

object NotificationListenerUtils {
    /** Whether the system's enabled notification listeners hold that component of this app. */
    fun isListenerEnabled(context: Context, listener: Class<*>): Boolean {
        val enabled = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
            ?: return false
        val component = ComponentName(context, listener)
        return enabled.split(":").any { ComponentName.unflattenFromString(it) == component }
    }

    fun launchNotificationAccessSettings(fragment: Fragment) {
        fragment.startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
    }

    fun isNotificationListenerServiceRunning(context: Context): Boolean =
        isServiceRunning(context, NotificationService11::class.java)

    /** Has the system bind NotificationService11 again. */
    fun enableNotificationListenerService(context: Context) {
        NotificationListenerService.requestRebind(ComponentName(context, NotificationService11::class.java))
    }
}
