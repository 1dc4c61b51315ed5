package br.com.galdavio.guardian.fragment

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.*
import br.com.galdavio.guardian.R
import br.com.galdavio.guardian.activity.MainActivity
import br.com.galdavio.guardian.extensions.getPrefs
import br.com.galdavio.guardian.model.PlanSubscribe
import br.com.galdavio.guardian.utils.Utils
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import java.time.Duration

/** Starts the launcher as a user does, opens a screen from its entry and answers what it asks. */
abstract class ScreenTest {
    val app = RuntimeEnvironment.getApplication()
    lateinit var c: ActivityController<MainActivity>
    val a get() = c.get()

    fun start(entry: String? = null, plus: Boolean = false) {
        if (plus) Utils.savePurchases(app, listOf(PlanSubscribe.PLUS.productId), true)
        c = Robolectric.buildActivity(MainActivity::class.java).setup()
        entry?.let { click(it) }
    }
    fun idle(s: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    fun <T : Preference> p(k: String) = (a.supportFragmentManager.findFragmentById(R.id.settings_container)
        as PreferenceFragmentCompat).run { findPreference<T>(k) ?: findPreference<T>("key_preference_$k")!! }
    fun click(k: String) = p<Preference>(k).performClick().also { idle() }
    fun on(k: String) = p<TwoStatePreference>(k).isChecked
    fun str(id: Int) = app.getString(id)
    fun prefs() = app.getPrefs()
    fun toast() = ShadowToast.getTextOfLatestToast()
    fun message() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    fun ok() = ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick().also { idle() }
    fun type(k: String, v: String) {
        click(k)
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.findViewById<EditText>(android.R.id.edit)!!.setText(v)
        d.getButton(-1).performClick().also { idle() }
    }
    /** Answers the last permission request; as in Android, a rationale is due only after a plain denial. */
    fun answer(grant: Boolean): List<String> = shadowOf(a).lastRequestedPermission.run {
        shadowOf(a).nextStartedActivityForResult
        for (it in requestedPermissions) {
            if (grant) shadowOf(app).grantPermissions(it)
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, !grant)
        }
        a.onRequestPermissionsResult(requestCode, requestedPermissions, IntArray(requestedPermissions.size) { if (grant) 0 else -1 })
        idle()
        requestedPermissions.toList()
    }
    /** Comes back from the activity that the screen started for a result; gives its intent. */
    fun back(result: Int = 0, data: Intent? = null): Intent = shadowOf(a).nextStartedActivityForResult.intent
        .also { shadowOf(a).receiveResult(it, result, data); idle() }
}
