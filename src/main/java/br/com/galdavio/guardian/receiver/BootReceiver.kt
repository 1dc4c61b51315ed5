package br.com.galdavio.guardian.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import br.com.galdavio.guardian.worker.DetectedActivitiesWorker

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        // Any other action is ignored, so the worker is queued only once per boot.
        if (intent.action != null && intent.action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            val workerRequest:  OneTimeWorkRequest = OneTimeWorkRequest.Builder(DetectedActivitiesWorker::class.java).build()
            WorkManager.getInstance(context).enqueue(workerRequest)
            Log.i("Antifurto", ">${intent.action}")
        }
    }
}
