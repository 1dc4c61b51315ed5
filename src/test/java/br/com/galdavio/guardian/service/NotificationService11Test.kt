package br.com.galdavio.guardian.service

import android.app.*
import android.content.*
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings
import androidx.work.*
import androidx.work.testing.*
import br.com.galdavio.guardian.R
import br.com.galdavio.guardian.activity.*
import br.com.galdavio.guardian.extensions.getPrefs
import br.com.galdavio.guardian.model.PlanSubscribe.PLUS
import br.com.galdavio.guardian.utils.Utils
import br.com.galdavio.guardian.worker.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationListenerService.getRebindRequestCount

private const val N = "5511999998888"

@RunWith(RobolectricTestRunner::class)
class NotificationService11Test {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getPrefs()
    private val ALARM = R.string.comando_whatsapp_alarme
    private fun s(id: Int) = app.getString(id)
    private fun set(key: Int, v: Any) = prefs.edit().apply {
        if (v is Boolean) putBoolean(s(key), v) else putString(s(key), "$v") }.apply()

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        set(R.string.key_preference_command_whatsapp, true)
        Utils.savePurchases(app, listOf(PLUS.productId), true)
    }

    private fun post(text: Int, title: String = N, pkg: String = "com.whatsapp"): Intent? {
        val r = PendingIntent.getBroadcast(app, 0, Intent("reply"), PendingIntent.FLAG_MUTABLE)
        val n = Notification.Builder(app, "c").setContentTitle(title).setContentText(s(text))
            .addAction(Notification.Action.Builder(0, "r", r).addRemoteInput(RemoteInput.Builder("k").build()).build()).build()
        val sv = Robolectric.buildService(NotificationService11::class.java).create().get()
        shadowOf(sv).addActiveNotification(pkg, 1, n)
        sv.onNotificationPosted(sv.activeNotifications[0])
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun alarmWordFromWhatsAppStartsPin() {
        val i = post(ALARM)!!
        assertEquals(PINActivity::class.java.name, i.component!!.className)
        assertNotEquals(0, i.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun otherPackageTextOrOffDoNothing() {
        assertNull(post(ALARM, pkg = "com.other"))
        assertNull(post(R.string.app_name))
        set(R.string.key_preference_command_whatsapp, false)
        assertNull(post(ALARM))
        set(R.string.key_preference_command_whatsapp, true)
        Utils.savePurchases(app, listOf(), true)
        assertNull(post(ALARM))
    }

    class Contacts : ContentProvider() {
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply { if (u.lastPathSegment == N) addRow(arrayOf("Maria")) }
        override fun onCreate() = true
        override fun getType(u: Uri) = null
        override fun insert(u: Uri, v: ContentValues?) = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun onlyChosenNumberOrItsContact() {
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        set(R.string.key_preference_exec_only_to_number_whatsapp, true)
        set(R.string.key_preference_number_exec_command_whatsapp, N)
        assertNotNull(post(ALARM, "+55 11 99999-8888"))
        assertNotNull(post(ALARM, "Maria"))
        assertNull(post(ALARM, "Joao"))
        assertNull(post(ALARM, "5511988887777"))
    }

    @Test
    fun locateTracksAndRepliesMapLink() {
        prefs.edit().putString(TrackingWorker.KEY_LATITUDE, "1").putString(TrackingWorker.KEY_LONGITUDE, "2").apply()
        post(R.string.comando_whatsapp_localizar)
        val sent = shadowOf(app).broadcastIntents.single { it.action == "reply" }
        assertEquals(app.getString(R.string.localizacao_atual, "https://maps.google.com/?q=1,2"),
            RemoteInput.getResultsFromIntent(sent)!!.getCharSequence("k").toString())
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(TrackingWorker::class.java.name).get().size)
        for (h in listOf(R.string.dialog_message_help_whats, R.string.dialog_message_help_whats2))
            for (w in listOf(ALARM, R.string.comando_whatsapp_localizar)) assertTrue(s(h).contains(s(w)))
    }

    @Test
    fun workerRebindsListenerEnabledNotRunning() {
        NotificationWorker.schedule(app)
        NotificationWorker.schedule(app)
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork(NotificationWorker.WORK_NAME).get().single().id
        val l = ComponentName(app, NotificationService11::class.java)
        fun rebinds(enabled: String): Boolean {
            Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", enabled)
            val count = getRebindRequestCount()
            WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(id)
            return getRebindRequestCount() > count
        }
        assertTrue(rebinds("a/.B:" + l.flattenToString()))
        assertFalse(rebinds("a/.B"))
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        am.setServices(listOf(ActivityManager.RunningServiceInfo().apply { service = l }))
        assertFalse(rebinds(l.flattenToString()))
        am.setServices(listOf())
        set(R.string.key_preference_command_whatsapp, false)
        assertFalse(rebinds(l.flattenToString()))
    }
}
