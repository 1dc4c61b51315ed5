package br.com.galdavio.guardian.service

import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.telephony.PhoneNumberUtils
import br.com.galdavio.guardian.R
import br.com.galdavio.guardian.activity.PINActivity
import br.com.galdavio.guardian.extensions.getPrefs
import br.com.galdavio.guardian.helper.Develop
import br.com.galdavio.guardian.model.PlanSubscribe
import br.com.galdavio.guardian.utils.Utils
import br.com.galdavio.guardian.worker.TrackingWorker

/**
 * Runs the commands sent by WhatsApp: the alarm word starts the alarm, the locate word replies
 * with the last saved location.
 */
class NotificationService11 : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val prefs = getPrefs()
        // The commands are a PLUS feature: a setting kept from a lapsed plan runs nothing.
        var isPLUS = Utils.hasPurchased(this, PlanSubscribe.PLUS.productId) or
            Utils.hasPurchased(this, PlanSubscribe.PLUS.productIdAnual)
        Develop.ifDebug { isPLUS = true }
        if (sbn.packageName != WHATSAPP || !isPLUS || !prefs.getBoolean(getString(R.string.key_preference_command_whatsapp), false)) {
            return
        }
        val extras = sbn.notification.extras
        val sender = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: return
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.trim() ?: return
        if (prefs.getBoolean(getString(R.string.key_preference_exec_only_to_number_whatsapp), false) &&
            !isAllowedSender(sender, prefs.getString(getString(R.string.key_preference_number_exec_command_whatsapp), "")!!)
        ) {
            return
        }
        when {
            text.equals(getString(R.string.comando_whatsapp_alarme), ignoreCase = true) ->
                startActivity(Intent(this, PINActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            text.equals(getString(R.string.comando_whatsapp_localizar), ignoreCase = true) -> {
                TrackingWorker.now(this, 0)
                reply(sbn.notification, locationMessage())
            }
        }
    }

    /** The sender is the number itself, or a contact whose phone is that number. */
    private fun isAllowedSender(sender: String, number: String): Boolean {
        if (number.isEmpty()) return false
        if (PhoneNumberUtils.compare(sender, number)) return true
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)?.use {
            while (it.moveToNext()) if (it.getString(0) == sender) return true
        }
        return false
    }

    private fun locationMessage(): String {
        val prefs = getPrefs()
        val latitude = prefs.getString(TrackingWorker.KEY_LATITUDE, null)
        val longitude = prefs.getString(TrackingWorker.KEY_LONGITUDE, null)
        if (latitude == null || longitude == null) return getString(R.string.localizacao_indisponivel)
        return getString(R.string.localizacao_atual, "https://maps.google.com/?q=$latitude,$longitude")
    }

    /** Answers through the notification's own reply action. */
    private fun reply(notification: Notification, message: String) {
        val action = notification.actions?.firstOrNull { !it.remoteInputs.isNullOrEmpty() } ?: return
        val fillIn = Intent()
        val results = Bundle()
        action.remoteInputs.forEach { results.putCharSequence(it.resultKey, message) }
        RemoteInput.addResultsToIntent(action.remoteInputs, fillIn, results)
        action.actionIntent.send(this, 0, fillIn)
    }

    companion object {
        const val WHATSAPP = "com.whatsapp"
    }
}
