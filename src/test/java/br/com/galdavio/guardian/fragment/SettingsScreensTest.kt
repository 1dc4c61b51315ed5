package br.com.galdavio.guardian.fragment

import android.Manifest.permission.*
import android.accounts.*
import android.app.admin.DevicePolicyManager.*
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings.*
import android.widget.*
import androidx.preference.*
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import br.com.galdavio.guardian.R
import br.com.galdavio.guardian.R.string.*
import br.com.galdavio.guardian.activity.MainActivity
import br.com.galdavio.guardian.activity.PINActivity
import br.com.galdavio.guardian.extensions.getPrefs
import br.com.galdavio.guardian.model.PlanSubscribe.PLUS
import br.com.galdavio.guardian.receiver.AdminDeviceGaldavio
import br.com.galdavio.guardian.utils.Utils
import com.google.android.gms.common.SignInButton
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowNotificationListenerService.getRebindRequestCount
import org.robolectric.shadows.ShadowSettings.setCanDrawOverlays

/** Starts the launcher, opens a screen from its entry and answers what it asks or starts. */
@RunWith(RobolectricTestRunner::class)
abstract class ScreenTest {
    val app = RuntimeEnvironment.getApplication()
    lateinit var c: ActivityController<MainActivity>
    val a get() = c.get()

    fun start(entry: String? = null, plus: Boolean = false) {
        if (plus) Utils.savePurchases(app, listOf(PLUS.productId), true)
        c = Robolectric.buildActivity(MainActivity::class.java).setup()
        entry?.let { click(it) }
    }
    fun idle(s: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    fun comeBack() = idle(1).also { c.pause().resume() }
    fun <T : Preference> p(k: String) = (a.supportFragmentManager.findFragmentById(R.id.settings_container)
        as PreferenceFragmentCompat).run { findPreference<T>(k) ?: findPreference("key_preference_$k") ?: findPreference<T>("perm_$k")!! }
    fun click(k: String) = p<Preference>(k).performClick().also { idle() }
    fun on(k: String) = p<TwoStatePreference>(k).isChecked
    fun str(id: Int) = app.getString(id)
    fun prefs() = app.getPrefs()
    fun toast() = ShadowToast.getTextOfLatestToast()
    fun dialog() = ShadowDialog.getLatestDialog()
    fun message() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    fun ok() = dialog().findViewById<Button>(android.R.id.button1).performClick().also { idle() }
    fun access() = Secure.putString(app.contentResolver, "enabled_notification_listeners",
        "${app.packageName}/br.com.galdavio.guardian.service.NotificationService11")
    fun type(k: String, v: String) = click(k).also { dialog().findViewById<EditText>(android.R.id.edit).setText(v); ok() }
    fun digitsOnly(k: String, good: String, vararg bad: String) {
        type(k, good)
        for (b in bad) type(k, b).also { assertEquals("$b " + str(is_an_invalid_number), toast()) }
        assertEquals(good, prefs().getString(p<Preference>(k).key, null))
    }
    fun needsPlus(k: String) {
        click(k)
        assertEquals(str(recurso_disponivel_versao_plus), message())
        assertFalse(on(k))
    }
    // As in Android, a rationale is due only after a plain denial; the answer ends the request.
    fun answer(grant: Boolean) = shadowOf(a).lastRequestedPermission.requestedPermissions.also { perms ->
        if (grant) shadowOf(app).grantPermissions(*perms)
        perms.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, !grant) }
        back(-1, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(perms.size) { if (grant) 0 else -1 }))
    }.joinToString()
    fun back(result: Int = 0, data: Intent? = null): Intent = shadowOf(a).nextStartedActivityForResult.intent
        .also { shadowOf(a).receiveResult(it, result, data); idle() }
}

class SettingsFragment2Test : ScreenTest() {
    private fun signIn() {
        click("send_email")
        dialog().findViewById<SignInButton>(R.id.btnLoginGoogle).getChildAt(0).performClick()
    }
    private fun choose(name: String?) = back(-1, name?.let { Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, it) })
    private fun account() = prefs().getString("accountName", null)

    @Test
    fun pinTakesDigitsOnly() = start().also { digitsOnly("password_pin", "4321", "", "12a") }

    @Test
    fun hideNotificationsOpensSettings() {
        start()
        click("hide_notifications")
        val i = shadowOf(app).nextStartedActivity
        assertEquals(ACTION_APP_NOTIFICATION_SETTINGS to app.packageName, i.action to i.getStringExtra(EXTRA_APP_PACKAGE))
    }

    @Test
    fun takePhotoAndTriesNeedPlus() {
        prefs().edit().putBoolean("key_preference_take_photo", true).apply()
        start()
        assertFalse(on("take_photo"))
        needsPlus("take_photo")
        click("pref_number_tries_lock")
        assertEquals(str(funcionalidade_nao_disponivel_na_versao_gratuita), toast())
        start(plus = true)
        click("take_photo")
        assertTrue(on("take_photo"))
        click("pref_number_tries_lock")
        assertNotNull(dialog().findViewById(android.R.id.edit))
    }

    @Test
    fun sendEmailSignsInAndSendsMail() {
        val sent = mutableListOf<Runnable>()
        ShadowPausedAsyncTask.overrideExecutor { sent += it }
        shadowOf(AccountManager.get(app)).addAccount(Account("a@gmail.com", "com.google"))
        start()
        needsPlus("send_email")
        start(plus = true)
        signIn()
        assertEquals(GET_ACCOUNTS, answer(grant = true))
        choose(null)
        assertEquals(false to "", on("send_email") to account())
        signIn()
        choose("a@gmail.com")
        assertEquals("a@gmail.com" to 1, account() to sent.size)
        Thread(sent[0]).apply { start(); join() } // the send fails: no Play services here
        idle()
        assertEquals(false to "", on("send_email") to account())
        shadowOf(app).denyPermissions(GET_ACCOUNTS)
        signIn()
        answer(grant = false)
        assertEquals(listOf(false, "", str(permissao_negada)), listOf(on("send_email"), account(), toast()))
    }

    @Test
    fun alarmScreenShowsMessage() {
        start()
        type("pref_message_alarm", "Devolva")
        val pin = Robolectric.buildActivity(PINActivity::class.java).setup().get()
        assertEquals("Devolva", pin.findViewById<TextView>(R.id.txtMensagemAlarme).text.toString())
        pin.desativarAlarme()
    }
}

class SettingsCommandsFragmentTest : ScreenTest() {
    private val only = "exec_only_to_number_whatsapp"
    private val number = "key_preference_number_exec_command_whatsapp"

    @Test
    fun whatsAppNeedsPlusAndNotificationAccess() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        start("pref_commands")
        needsPlus("command_whatsapp")
        start("pref_commands", plus = true)
        for (granted in listOf(false, true)) {
            click("command_whatsapp")
            assertEquals(ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
            if (granted) access()
            comeBack()
            assertEquals(granted, on("command_whatsapp"))
        }
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("NotificationWorker").get().size)
        assertTrue(getRebindRequestCount() > 0)
    }

    @Test
    fun onlyThisNumberAsksForContacts() {
        start("pref_commands")
        click(only)
        assertEquals(str(dialog_message_permission_contact), message())
        ok()
        assertEquals(READ_CONTACTS, answer(grant = true))
        assertTrue(on(only))
        assertNull(shadowOf(a).nextStartedActivityForResult)
        shadowOf(app).denyPermissions(READ_CONTACTS)
        click(only)
        click(only)
        ok()
        answer(grant = false)
        assertEquals(listOf(false, "", str(permissao_negada)), listOf(on(only), prefs().getString(number, null), toast()))
    }

    @Test
    fun numberTakesDigitsOnly() = start("pref_commands").also { digitsOnly(number, "5511999", "+55 11", "") }

    @Test
    fun helpShowsStepByStep() {
        start("pref_commands")
        click("help_whatsapp")
        assertEquals(str(dialog_message_help_whats), message())
        ok()
        assertEquals(str(dialog_message_help_whats2), message())
    }
}

class PermissionsFragmentTest : ScreenTest() {
    private val keys = listOf("location", "device_admin", "notifications", "camera", "storage", "contact", "battery")
    private val perms = mapOf("location" to arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
        "storage" to arrayOf(WRITE_EXTERNAL_STORAGE), "contact" to arrayOf(GET_ACCOUNTS), "camera" to arrayOf(CAMERA))
    private fun battery() = shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    private fun visible() = keys.filter { p<Preference>(it).isVisible }

    @Test
    fun switchesShowWhileMissing() {
        start("pref_permissions")
        assertEquals(keys, visible())
        perms.values.forEach { shadowOf(app).grantPermissions(*it) }
        setCanDrawOverlays(true)
        access()
        battery()
        start("pref_permissions")
        assertEquals(listOf("device_admin"), visible())
    }

    @Test
    fun firstTapAsksDenialUnchecksGrantChecks() {
        start("pref_permissions")
        for ((k, granted) in perms) {
            click(k)
            assertEquals(listOf(granted.joinToString(), false, str(permissao_negada)), listOf(answer(grant = false), on(k), toast()))
            granted.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, false) }
            click(k) // asked before and no rationale due: denied for good, so app settings
            shadowOf(app).grantPermissions(*granted)
            back()
            if (k == "camera") {
                assertEquals(ACTION_MANAGE_OVERLAY_PERMISSION, back().action)
                setCanDrawOverlays(true)
                comeBack()
            }
            assertTrue(on(k))
        }
    }

    @Test
    fun adminNotificationsBatteryFollowSystem() {
        start("pref_permissions")
        click("device_admin")
        val i = back()
        assertEquals(ACTION_ADD_DEVICE_ADMIN, i.action)
        assertEquals(ComponentName(app, AdminDeviceGaldavio::class.java), i.getParcelableExtra(EXTRA_DEVICE_ADMIN))
        assertFalse(on("device_admin"))
        click("device_admin")
        back(-1)
        assertTrue(on("device_admin"))
        click("notifications")
        assertEquals(ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
        access()
        comeBack()
        assertTrue(on("notifications"))
        click("battery")
        battery()
        assertEquals(ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, back().action)
        assertTrue(on("battery"))
    }

    @Test
    fun locationGrantAfterRationaleChecksWithoutSettings() {
        val location = perms.getValue("location")
        location.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        start("pref_permissions")
        click("location")
        ok()
        answer(grant = true)
        assertNull(shadowOf(a).nextStartedActivityForResult)
        assertTrue(on("location"))
    }
}
