package br.com.galdavio.guardian.fragment

import android.Manifest.permission.GET_ACCOUNTS
import android.accounts.*
import android.content.Intent
import android.widget.TextView
import br.com.galdavio.guardian.R
import br.com.galdavio.guardian.activity.PINActivity
import com.google.android.gms.common.SignInButton
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class SettingsFragment2Test : ScreenTest() {
    private fun signIn() {
        click("send_email")
        ShadowAlertDialog.getLatestAlertDialog().findViewById<SignInButton>(R.id.btnLoginGoogle).getChildAt(0).performClick()
    }
    private fun account(name: String?) = back(-1, name?.let { Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, it) })

    @Test
    fun pinTakesDigitsOnly() {
        start()
        type("password_pin", "4321")
        for (bad in listOf("", "12a")) {
            type("password_pin", bad)
            assertEquals("$bad " + str(R.string.is_an_invalid_number), toast())
        }
        assertEquals("4321", prefs().getString("key_preference_password_pin", null))
    }

    @Test
    fun hideNotificationsOpensTheAppsNotificationSettings() {
        start()
        click("hide_notifications")
        val i = shadowOf(app).nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", i.action)
        assertEquals(app.packageName, i.getStringExtra("android.provider.extra.APP_PACKAGE"))
    }

    @Test
    fun freeInstallKeepsPlusFeaturesOff() {
        prefs().edit().putBoolean("key_preference_take_photo", true).apply()
        start()
        assertFalse(on("take_photo"))
        for (k in listOf("take_photo", "send_email")) {
            click(k)
            assertEquals(str(R.string.recurso_disponivel_versao_plus), message())
            assertFalse(on(k))
        }
        click("pref_number_tries_lock")
        assertEquals(str(R.string.funcionalidade_nao_disponivel_na_versao_gratuita), toast())
    }

    @Test
    fun plusKeepsTakePhotoOnAndEditsTries() {
        start(plus = true)
        click("take_photo")
        assertTrue(on("take_photo"))
        click("pref_number_tries_lock")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun sendEmailSignsInAndSendsTheVerificationMail() {
        val sent = mutableListOf<Runnable>()
        ShadowPausedAsyncTask.overrideExecutor { sent += it }
        shadowOf(AccountManager.get(app)).addAccount(Account("a@gmail.com", "com.google"))
        start(plus = true)
        signIn()
        assertEquals(listOf(GET_ACCOUNTS), answer(grant = true))
        account("a@gmail.com")
        assertEquals("a@gmail.com", prefs().getString("accountName", null))
        assertEquals(1, sent.size)
    }

    @Test
    fun refusalOrNoAccountTurnsSendEmailOff() {
        start(plus = true)
        signIn()
        answer(grant = false)
        assertEquals(listOf(false, "", str(R.string.permissao_negada)),
            listOf(on("send_email"), prefs().getString("accountName", null), toast()))
        shadowOf(app).grantPermissions(GET_ACCOUNTS)
        signIn()
        account(null)
        assertEquals(false to "", on("send_email") to prefs().getString("accountName", null))
    }

    @Test
    fun alarmScreenShowsTheSavedMessage() {
        start()
        type("pref_message_alarm", "Devolva")
        val pin = Robolectric.buildActivity(PINActivity::class.java).setup().get()
        assertEquals("Devolva", pin.findViewById<TextView>(R.id.txtMensagemAlarme).text.toString())
        pin.finish()
    }
}
