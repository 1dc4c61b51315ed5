package br.com.galdavio.guardian.activity

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import br.com.galdavio.guardian.R
import br.com.galdavio.guardian.fragment.SettingsFragment2
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: launches the manifest's launcher activity and prints what the settings screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launcherShowsSettingsScreenWithItsEntries() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get() as AppCompatActivity

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings_container)
        assertTrue(fragment is SettingsFragment2)
        val titles = titlesOf((fragment as PreferenceFragmentCompat).preferenceScreen)
        titles.forEach { println(it) }
        for (title in listOf(R.string.pref_title_take_photo, R.string.perm_send_email, R.string.pref_title_permissions,
                R.string.pref_title_commands, R.string.pref_title_plans)) {
            assertTrue(titles.any { it.trim() == activity.getString(title) })
        }
    }

    private fun titlesOf(group: PreferenceGroup, indent: String = ""): List<String> =
        (0 until group.preferenceCount).flatMap {
            val preference: Preference = group.getPreference(it)
            listOf(indent + preference.title) +
                if (preference is PreferenceGroup) titlesOf(preference, "$indent  ") else emptyList()
        }
}
