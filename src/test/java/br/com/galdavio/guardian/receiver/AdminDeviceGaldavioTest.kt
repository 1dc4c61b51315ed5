package br.com.galdavio.guardian.receiver

import android.app.ActivityManager
import android.app.admin.DeviceAdminReceiver.*
import android.app.admin.DevicePolicyManager
import android.content.*
import br.com.galdavio.guardian.R
import br.com.galdavio.guardian.extensions.getPrefs
import br.com.galdavio.guardian.model.PlanSubscribe
import br.com.galdavio.guardian.service.CameraService
import br.com.galdavio.guardian.utils.Utils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class AdminDeviceGaldavioTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getPrefs()
    private fun tries() = prefs.getInt("NUMBER_TRIES_LOCK", -1)

    private fun send(action: String) = app.sendBroadcast(Intent(action)
        .setComponent(AdminDeviceGaldavio.getComponentName(app))).also { ShadowLooper.idleMainLooper() }

    /** Failed unlock: service started or null, count. */
    private fun fail() = send(ACTION_PASSWORD_FAILED).let { shadowOf(app).nextStartedService to tries() }

    private fun set(tries: String? = "3", photo: Boolean = true, plus: Boolean = true) {
        prefs.edit().putBoolean("key_preference_take_photo", photo).putString("pref_number_tries_lock", tries).apply()
        Utils.savePurchases(app, if (plus) listOf(PlanSubscribe.PLUS.productId) else listOf(), true)
    }

    @Test
    fun failedUnlockStartsCameraAndCallbacksAnswer() {
        set(null)
        val now = System.currentTimeMillis()
        val intent = fail().first!!
        assertEquals(listOf(CameraService::class.java.name, true, 0, 15L), listOf(intent.component!!.className,
            intent.getBooleanExtra("SEND_EMAIL", false), tries(), (prefs.getLong("TIMESTAMP_TAKED_LOCK", 0) - now) / 1000))
        fail()
        send(ACTION_PASSWORD_SUCCEEDED)
        assertEquals(0, tries())

        val texts = listOf(false, true).map {
            shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActivePasswordSufficient(it)
            send(ACTION_PASSWORD_CHANGED)
            ShadowToast.getTextOfLatestToast()
        } + AdminDeviceGaldavio().onDisableRequested(app, Intent())
        assertEquals(listOf(R.string.not_compliant, R.string.compliant, R.string.funcionalidades_deixaram_de_funcionar)
            .map(app::getString), texts)
    }

    @Test
    fun photoNeedsThresholdCooldownSettingPlusNoService() {
        set()
        assertEquals(listOf(null to 1, null to 2), listOf(fail(), fail()))
        assertNotNull(fail().first)
        assertEquals(listOf(null to 1, null to 2, null to 3), listOf(fail(), fail(), fail())) // cooldown
        prefs.edit().putLong("TIMESTAMP_TAKED_LOCK", 0).apply()
        set(photo = false)
        assertEquals(null to 4, fail())
        set(plus = false)
        assertEquals(null to 5, fail())
        set()
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        am.setServices(listOf(ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, CameraService::class.java) }))
        assertEquals(null to 6, fail())
        am.setServices(listOf())
        assertNotNull(fail().first)
    }
}
