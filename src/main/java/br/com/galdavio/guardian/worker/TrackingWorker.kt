package br.com.galdavio.guardian.worker

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import br.com.galdavio.guardian.extensions.getPrefs
import br.com.galdavio.guardian.extensions.toDateFormatAmerican
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Saves the last known location, and today's date in DATE_LAST_LOCATION.
 */
class TrackingWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = locationManager.getProviders(true)
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull(Location::getTime)
            ?: return Result.success()
        applicationContext.getPrefs().edit()
            .putString(KEY_LATITUDE, location.latitude.toString())
            .putString(KEY_LONGITUDE, location.longitude.toString())
            .putString("DATE_LAST_LOCATION", Date().time.toDateFormatAmerican())
            .apply()
        return Result.success()
    }

    companion object {
        const val KEY_LATITUDE = "LAST_LOCATION_LATITUDE"
        const val KEY_LONGITUDE = "LAST_LOCATION_LONGITUDE"

        /** Enqueues one run after delayMillis. */
        fun now(context: Context, delayMillis: Int) {
            val request = OneTimeWorkRequest.Builder(TrackingWorker::class.java)
                .setInitialDelay(delayMillis.toLong(), TimeUnit.MILLISECONDS)
                .build()
            WorkManager.getInstance(context).enqueue(request)
        }
    }
}
