package br.com.galdavio.guardian.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import br.com.galdavio.guardian.R
import br.com.galdavio.guardian.fragment.SettingsFragment2

/**
 * The launcher: shows the settings screen, whose entries open the other screens.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_container, SettingsFragment2())
                .commit()
        }
    }
}
