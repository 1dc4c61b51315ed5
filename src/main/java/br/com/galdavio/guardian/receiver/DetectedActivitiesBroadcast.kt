/*
 * Reacts to activity recognition results by storing the newly detected monitored activity in
 * default shared preferences, posting a silent notification that names it and, when the activity
 * changes into STILL or the last location date is not today, starting TrackingWorker.now. The
 * stored activity type is read once per broadcast and rewritten for each qualifying activity.
 * showNotification registers its channel on API 26 and above before posting under one fixed id.
 */
package br.com.galdavio.guardian.receiver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager
import br.com.galdavio.guardian.R
import br.com.galdavio.guardian.extensions.toDateFormatAmerican
import br.com.galdavio.guardian.utils.DetectedActivitiesConstants
import br.com.galdavio.guardian.utils.DetectedUtils
import br.com.galdavio.guardian.worker.TrackingWorker
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import java.util.Calendar
import java.util.Date

class DetectedActivitiesBroadcast: BroadcastReceiver() {
    companion object {
        private val TAG = DetectedActivitiesBroadcast::class.java.simpleName
        /**
         * Null intents and intents with any other action are ignored.
         */
        val INTENT_ACTION = "br.com.galdavio.guardian.ACTION_PROCESS_ACTIVITY_TRANSITIONS"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent != null) {
            if (INTENT_ACTION == intent.action) {
                val result = ActivityRecognitionResult.extractResult(intent)
                val detectedActivities = result?.probableActivities

                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                // -1 marks that no activity has been stored yet, so the first qualifying activity
                // always counts as new.
                val typeOld = prefs.getInt("DETECTED_ACTIVITY", -1)

                // When no date is stored, the default is today's formatted date, so differentDay
                // stays false until a stored date differs from today.
                val dateLastLoc = prefs.getString("DATE_LAST_LOCATION", Date().time.toDateFormatAmerican())
                var differentDay = false

                if(dateLastLoc != Date().time.toDateFormatAmerican()) {
                    differentDay = true
                }

                // typeOld is read once before the loop, so every qualifying activity in this
                // result is compared with the type stored before the broadcast arrived.
                for (activity in detectedActivities!!) {
                    // An activity qualifies only with confidence above 70 and a type in
                    // MONITORED_ACTIVITIES.
                    if (activity.confidence > 70 && DetectedActivitiesConstants.MONITORED_ACTIVITIES.contains(activity.type)) {
                        if(activity.type != typeOld || typeOld == -1) {
                            Log.i("DetectedActivityNew", DetectedUtils.getActivityString(context, activity.type) + " " + activity.confidence + "%")

                            prefs.edit().putInt("DETECTED_ACTIVITY", activity.type).apply()

                            showNotification(context, DetectedUtils.getActivityString(context, activity.type))

                            // This check runs only after the type has changed. Example: stored
                            // WALKING, new STILL starts the worker. Stored STILL, new WALKING on
                            // the same day does not, but on a new day it does.
                            if ((activity.type == DetectedActivity.STILL && typeOld != DetectedActivity.STILL) || differentDay) {
                                Log.i("DetectedActivitySave", "Save")
                                Log.i("DetectedActivitySave", "typeOld " + typeOld)
                                TrackingWorker.now(context, 100)
                            }
                        }
                    }
                    Log.i("DetectedActivity", DetectedUtils.getActivityString(context, activity.type) + " " + activity.confidence + "%")
                }

            }
        }
    }


    private fun showNotification(context: Context, msg: String) {
        val mNotificationManager = NotificationManagerCompat.from(context)

        if (Build.VERSION.SDK_INT >= 26) {
            val notificationChannel =
                NotificationChannel(
                    "br.com.galdavio.guardian.DetectedActivited.1",
                    context.getString(R.string.iniciou_uma_atividade),
                    NotificationManager.IMPORTANCE_HIGH
                )
            // The channel carries no sound, which matches the silent builder settings below.
            notificationChannel.setSound(null, null)

            mNotificationManager.createNotificationChannel(notificationChannel)
        }

        val mBuilder = NotificationCompat.Builder(context, "br.com.galdavio.guardian.DetectedActivited.1")
        mBuilder.setContentTitle(context.getString(R.string.app_name))
            .setPriority(Notification.PRIORITY_HIGH)
            .setWhen(Calendar.getInstance().timeInMillis)
            .setContentText(msg)
            .setOngoing(false)
            .setAutoCancel(true)
            .setSound(null)
            .setNotificationSilent()
            .setSmallIcon(R.drawable.ic_location_searching)
            .setCategory(Notification.CATEGORY_SYSTEM)
            .setOnlyAlertOnce(true)

        // The fixed id 3001 makes each new notice replace the previous one. setOnlyAlertOnce keeps
        // a replacement from alerting again.
        mNotificationManager.notify(3001, mBuilder.build())
    }


}
