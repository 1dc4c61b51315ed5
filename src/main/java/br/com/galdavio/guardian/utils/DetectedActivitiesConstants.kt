package br.com.galdavio.guardian.utils

import com.google.android.gms.location.DetectedActivity

/**
 * An interval of 30000 ms means one detection about every 30 seconds. Only the five listed
 * activity types are monitored.
 */
object DetectedActivitiesConstants {
    /**
     * The desired time between activity detections.
     */
    const val DETECTION_INTERVAL_IN_MILLISECONDS = 30000L

    /**
     * List of DetectedActivity types that are monitored.
     */
    val MONITORED_ACTIVITIES = intArrayOf(
            DetectedActivity.STILL,
            DetectedActivity.WALKING,
            DetectedActivity.RUNNING,
            DetectedActivity.ON_BICYCLE,
            DetectedActivity.IN_VEHICLE
    )
}
