package br.com.galdavio.guardian.activity

import android.app.NotificationManager
import android.graphics.drawable.TransitionDrawable
import android.media.AudioManager
import android.media.AudioManager.STREAM_MUSIC
import android.os.Looper
import android.view.*
import android.widget.TextView
import androidx.preference.PreferenceManager
import br.com.galdavio.guardian.R
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State.*
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.getField
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PINActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val audio = app.getSystemService(AudioManager::class.java)
    private val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val c = Robolectric.buildActivity(PINActivity::class.java)
    private val a get() = c.get()
    private val flag = app.getString(R.string.ALARME_ATIVO)
    private val alarmOn get() = prefs.getBoolean(flag, false)
    private var siren: ShadowMediaPlayer? = null

    private fun start(pin: String? = null) {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { _, s -> siren = s }
        prefs.edit().putString("pref_message_alarm", "Oi")
            .putString(app.getString(R.string.key_preference_password_pin), pin).apply()
        c.setup()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Timers run in real time. */
    private fun waitTimers() { Thread.sleep(1300); idle(0) }

    private fun <T : View> view(id: Int) = a.findViewById<T>(id)

    /** Taps the keys; '<' is "Apagar". */
    private fun key(keys: String) = keys.forEach { k ->
        view<ViewGroup>(R.id.pin_lock_view).run { (0 until childCount).map { getChildAt(it) } }
            .first { (it as TextView).text == if (k == '<') "Apagar" else "$k" }.performClick()
    }

    private val dots get() = view<ViewGroup>(R.id.indicator_dots)

    private fun filled() = dots.run { (0 until childCount).count { getChildAt(it).isActivated } }

    @After
    fun end() = a.desativarAlarme()

    @Test
    fun startBlinksAndSoundsSirenAtMaxVolume() {
        audio.setStreamVolume(STREAM_MUSIC, 1, 0)
        start()
        assertEquals("Oi", view<TextView>(R.id.txtMensagemAlarme).text.toString())
        assertTrue(alarmOn)
        val bg = view<ViewGroup>(R.id.layoutPin).background as TransitionDrawable
        bg.resetTransition()
        idle(900)
        assertNull(siren)
        waitTimers()
        assertEquals(0, getField<Int>(bg, "mTransitionState")) // STARTING: reversed again
        idle(200)
        assertEquals(R.raw.siren, siren!!.sourceResId)
        assertEquals(STARTED, siren!!.state)
        assertEquals(audio.getStreamMaxVolume(STREAM_MUSIC), audio.getStreamVolume(STREAM_MUSIC))
    }

    @Test
    fun savedPinEndsAlarm() {
        start("9876")
        idle(1000)
        c.pause().stop()
        assertEquals(1, notes.size())
        key("9876")
        assertEquals(END, siren!!.state)
        assertEquals(0, notes.size())
        assertTrue(!alarmOn && a.isFinishing)
        audio.setStreamVolume(STREAM_MUSIC, 1, 0)
        waitTimers()
        assertEquals(1, audio.getStreamVolume(STREAM_MUSIC))
    }

    @Test
    fun wrongPinShakesAndAlarmGoesOn() {
        start("9876")
        key("1234")
        assertEquals(app.getString(R.string.pin_incorreto), ShadowToast.getTextOfLatestToast())
        assertEquals(0, filled())
        assertNotNull(dots.animation)
        assertTrue(alarmOn && !a.isFinishing)
        key("9876")
        assertTrue(a.isFinishing)
    }

    @Test
    fun backShakesLeavingNotifies() {
        start()
        a.onBackPressed()
        assertNotNull(dots.animation)
        assertFalse(a.isFinishing)
        c.pause().stop()
        val n = notes.allNotifications.single()
        assertEquals(app.getString(R.string.alarme_continua_ativo), n.extras.getString("android.text"))
        n.contentIntent.send()
        assertEquals(PINActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun clearedFlagEndsAlarm() {
        start()
        idle(1000)
        prefs.edit().putBoolean(flag, false).apply()
        waitTimers()
        assertTrue(a.isFinishing)
        assertEquals(END, siren!!.state)
    }

    @Test
    fun destroyedScreenStopsItsSirenAndTimers() { // as on rotation: the new screen starts its own
        start()
        idle(1000)
        c.pause().stop().destroy()
        assertEquals(END, siren!!.state)
        audio.setStreamVolume(STREAM_MUSIC, 1, 0)
        waitTimers()
        assertEquals(1, audio.getStreamVolume(STREAM_MUSIC))
        assertTrue(alarmOn)
    }

    @Test
    fun keysFillDotsDefaultPin1234() {
        start()
        key("12")
        assertEquals(2, filled())
        key("<")
        assertEquals(1, filled())
        key("234")
        assertTrue(a.isFinishing)
        idle(1000)
        assertNull(siren) // ended before it sounds
    }
}
