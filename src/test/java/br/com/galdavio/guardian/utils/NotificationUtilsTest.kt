package br.com.galdavio.guardian.utils

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent.FLAG_ONE_SHOT
import android.content.Intent
import br.com.galdavio.guardian.R
import br.com.galdavio.guardian.activity.MainActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationUtilsTest {
    private val u = NotificationUtils
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)
    private val posted = shadowOf(nm)
    private val default = 271187 // NOTIFICATION_ID
    private val main = MainActivity::class.java.name
    private val ch = "br.com.galdavio.guardian."

    private fun text(n: Notification, key: String = "android.text") = n.extras.getString(key)
    private fun channel(n: Notification) = n.channelId + " " + nm.getNotificationChannel(n.channelId).name

    /** Its parent in the manifest: MainActivity. */
    private val subscribe = main.replace("Main", "Subscribe")

    @Test
    fun createNotification() {
        u.createNotification(app, Intent().setClassName(app, subscribe), "T", "X", 7, "planos")
        val n = posted.getNotification(7)
        assertEquals("$ch.planos planos", channel(n))
        assertEquals("T X", text(n, "android.title") + " " + text(n))
        assertEquals(0, n.flags and Notification.FLAG_ONGOING_EVENT) // only the alarm's stays
        assertEquals(listOf(main, subscribe),
            shadowOf(n.contentIntent).savedIntents.map { it.component!!.className })
    }

    @Test
    fun makeStatusNotification() {
        u.makeStatusNotification(app, "a", "c")
        u.makeStatusNotification(app, "b", "c", 9)
        assertEquals("a", text(posted.getNotification(default)))
        assertEquals("b", text(posted.getNotification(9)))
    }

    @Test
    fun getNotification() {
        val n = u.getNotification(app, "m", "svc")!!
        assertEquals("${ch}svc " + app.getString(R.string.channel_name_servico_segundo_plano), channel(n))
        assertEquals("${ch}x Nome", channel(u.getNotification(app, "m", "x", 0, "Nome")!!))
    }

    @Test
    fun sendNotification() {
        for (x in listOf("old", "new")) u.sendNotification(app, "T", "M", "cmd", "Comandos", Intent().setClassName(app, main).putExtra("x", x))
        val n = posted.getNotification(0)
        assertEquals("${ch}cmd Comandos", channel(n))
        val tap = shadowOf(n.contentIntent)
        assertTrue(tap.flags and FLAG_ONE_SHOT != 0)
        assertEquals(main to "new", tap.savedIntent.component!!.className to tap.savedIntent.getStringExtra("x"))
    }

    @Test
    fun cancelNotification() {
        val n = u.getNotification(app, "m", "c")!!
        nm.notify(default, n)
        nm.notify("t", 5, n)
        nm.notify(5, n)
        u.cancelNotification(app)
        u.cancelNotification(app, 5, "t")
        assertEquals(1, posted.size())
        assertNotNull(posted.getNotification(5))
        u.cancelNotification(app, 5)
        assertEquals(0, posted.size())
    }
}
