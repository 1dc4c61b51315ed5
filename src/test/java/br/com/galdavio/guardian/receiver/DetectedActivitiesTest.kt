package br.com.galdavio.guardian.receiver

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.os.Looper
import androidx.work.*
import androidx.work.testing.*
import br.com.galdavio.guardian.R
import br.com.galdavio.guardian.extensions.*
import br.com.galdavio.guardian.worker.*
import com.google.android.gms.location.*
import com.google.android.gms.location.DetectedActivity.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetectedActivitiesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getPrefs()

    @Before
    fun setUp() = WorkManagerTestInitHelper.initializeTestWorkManager(app,
        Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    private fun works(c: Class<*> = TrackingWorker::class.java) = WorkManager.getInstance(app).getWorkInfosByTag(c.name).get()

    private fun send(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun detect(type: Int, confidence: Int) = send(Intent(DetectedActivitiesBroadcast.INTENT_ACTION)
        .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
            ActivityRecognitionResult(listOf(DetectedActivity(type, confidence)), 1L, 1L)))

    @Test
    fun bootCompletedEnqueuesDetectionOnce() {
        send(Intent(Intent.ACTION_BOOT_COMPLETED))
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertEquals(WorkInfo.State.SUCCEEDED, works(DetectedActivitiesWorker::class.java).single().state)
    }

    @Test
    fun workerAsksUpdatesForBroadcast() {
        val worker = TestListenableWorkerBuilder.from(app, DetectedActivitiesWorker::class.java).build() as Worker
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        val intent = Intent(app, DetectedActivitiesBroadcast::class.java).setAction(DetectedActivitiesBroadcast.INTENT_ACTION)
        assertNotNull(PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_NO_CREATE))
    }

    @Test
    fun newActivityIsStoredAndNotified() {
        detect(WALKING, 71)
        assertEquals(WALKING, prefs.getInt("DETECTED_ACTIVITY", -1))
        val nm = app.getSystemService(NotificationManager::class.java)
        val n = shadowOf(nm).getNotification(3001)
        assertEquals(app.getString(R.string.atividade_andando), shadowOf(n).contentText)
        assertEquals(app.getString(R.string.iniciou_uma_atividade), nm.getNotificationChannel(n.channelId).name)
        assertTrue(works().isEmpty())
    }

    @Test
    fun trackingRunsOnStillOrOnANewDayOnly() {
        detect(WALKING, 90)
        detect(STILL, 70)
        detect(TILTING, 90)
        assertEquals(WALKING, prefs.getInt("DETECTED_ACTIVITY", -1))
        assertEquals(0, works().size)
        detect(STILL, 90)
        detect(STILL, 95)
        assertEquals(1, works().size)
        prefs.edit().putString("DATE_LAST_LOCATION", "01/01/2000").apply()
        detect(IN_VEHICLE, 80)
        assertEquals(2, works().size)
    }

    private fun track() {
        TrackingWorker.now(app, 100)
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(works().single().id)
        assertEquals(WorkInfo.State.SUCCEEDED, works().single().state)
    }

    @Test
    fun trackingSavesLastLocationOrNothing() {
        track()
        assertTrue(prefs.all.isEmpty())
        WorkManager.getInstance(app).pruneWork()
        shadowOf(app).grantPermissions(*app.permsLocations())
        shadowOf(app.getSystemService(android.location.LocationManager::class.java))
            .simulateLocation(Location("gps").apply { latitude = -23.5; longitude = -46.6 })
        track()
        assertEquals(System.currentTimeMillis().toDateFormatAmerican(), prefs.getString("DATE_LAST_LOCATION", null))
        assertEquals("-23.5", prefs.getString(TrackingWorker.KEY_LATITUDE, null))
    }
}
