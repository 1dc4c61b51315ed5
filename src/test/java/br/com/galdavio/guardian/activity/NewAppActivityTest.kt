package br.com.galdavio.guardian.activity

import android.content.Intent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewAppActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(intent: Intent) = Robolectric.buildActivity(NewAppActivity::class.java, intent).setup().get()

    @Test
    fun appOpensStorePage() {
        assertTrue(open(Intent().putExtra("app", "com.exemplo")).isFinishing)
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.exemplo", store.dataString)
    }

    @Test
    fun noAppOnlyFinishes() {
        assertTrue(open(Intent()).isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
