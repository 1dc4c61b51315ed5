package br.com.galdavio.guardian.worker

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.work.Worker
import androidx.work.WorkerParameters
import br.com.galdavio.guardian.receiver.DetectedActivitiesBroadcast
import br.com.galdavio.guardian.utils.DetectedActivitiesConstants
import com.google.android.gms.location.ActivityRecognition

/**
 * Asks activity recognition for updates, delivered to DetectedActivitiesBroadcast.
 */
class DetectedActivitiesWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val intent = Intent(applicationContext, DetectedActivitiesBroadcast::class.java)
            .setAction(DetectedActivitiesBroadcast.INTENT_ACTION)
        val pendingIntent = PendingIntent.getBroadcast(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        ActivityRecognition.getClient(applicationContext)
            .requestActivityUpdates(DetectedActivitiesConstants.DETECTION_INTERVAL_IN_MILLISECONDS, pendingIntent)
        return Result.success()
    }
}
