package br.com.galdavio.guardian.fragment

import android.Manifest.permission.READ_CONTACTS
import android.provider.Settings
import androidx.work.*
import androidx.work.testing.*
import br.com.galdavio.guardian.R
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationListenerService.getRebindRequestCount

@RunWith(RobolectricTestRunner::class)
class SettingsCommandsFragmentTest : ScreenTest() {
    private val number = "key_preference_number_exec_command_whatsapp"
    private fun access() = Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
        "${app.packageName}/br.com.galdavio.guardian.service.NotificationService11")
    private fun listenerStarted() {
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("NotificationWorker").get().size)
        assertTrue(getRebindRequestCount() > 0)
    }

    @Before
    fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(app,
        Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    @Test
    fun whatsAppCommandNeedsPlus() {
        start("pref_commands")
        click("command_whatsapp")
        assertEquals(str(R.string.recurso_disponivel_versao_plus), message())
        assertFalse(on("command_whatsapp"))
    }

    @Test
    fun whatsAppCommandFollowsNotificationAccessOnReturn() {
        start("pref_commands", plus = true)
        for (granted in listOf(false, true)) {
            click("command_whatsapp")
            assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
            idle(1)
            if (granted) access()
            c.pause().resume()
            assertEquals(granted, on("command_whatsapp"))
        }
        listenerStarted()
    }

    @Test
    fun whatsAppCommandWithAccessStartsTheListener() {
        access()
        start("pref_commands", plus = true)
        click("command_whatsapp")
        listenerStarted()
    }

    @Test
    fun onlyThisNumberAsksForContacts() {
        prefs().edit().putString(number, "5511").apply()
        start("pref_commands")
        click("exec_only_to_number_whatsapp")
        assertEquals(str(R.string.dialog_message_permission_contact), message())
        ok()
        assertEquals(listOf(READ_CONTACTS), answer(grant = false))
        assertFalse(on("exec_only_to_number_whatsapp"))
        assertEquals("" to str(R.string.permissao_negada), prefs().getString(number, null) to toast())
        click("exec_only_to_number_whatsapp")
        ok()
        answer(grant = true)
        assertTrue(on("exec_only_to_number_whatsapp"))
        assertNull(shadowOf(a).nextStartedActivityForResult)
    }

    @Test
    fun numberTakesDigitsOnly() {
        start("pref_commands")
        type(number, "5511999")
        for (bad in listOf("+55 11", "")) {
            type(number, bad)
            assertEquals("$bad " + str(R.string.is_an_invalid_number), toast())
        }
        assertEquals("5511999", prefs().getString(number, null))
    }

    @Test
    fun helpShowsTheStepByStepAfterEntendi() {
        start("pref_commands")
        click("help_whatsapp")
        assertEquals(str(R.string.dialog_message_help_whats), message())
        ok()
        assertEquals(str(R.string.dialog_message_help_whats2), message())
    }
}
