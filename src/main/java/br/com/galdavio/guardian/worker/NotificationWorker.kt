package br.com.galdavio.guardian.worker

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import br.com.galdavio.guardian.R
import br.com.galdavio.guardian.extensions.getPrefs
import br.com.galdavio.guardian.service.NotificationService11
import br.com.galdavio.guardian.utils.NotificationListenerUtils
import java.util.concurrent.TimeUnit

/**
 * Keeps the WhatsApp command listener bound while its setting is on.
 */
class NotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val context = applicationContext
        if (context.getPrefs().getBoolean(context.getString(R.string.key_preference_command_whatsapp), false) &&
            NotificationListenerUtils.isListenerEnabled(context, NotificationService11::class.java) &&
            !NotificationListenerUtils.isNotificationListenerServiceRunning(context)
        ) {
            NotificationListenerUtils.enableNotificationListenerService(context)
        }
        return Result.success()
    }

    companion object {
        const val WORK_NAME = "NotificationWorker"

        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(NotificationWorker::class.java, 15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
