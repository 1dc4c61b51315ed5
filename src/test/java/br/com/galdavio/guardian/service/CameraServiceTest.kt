package br.com.galdavio.guardian.service

import android.accounts.*
import android.content.Intent
import android.hardware.Camera.CameraInfo
import android.os.Environment.DIRECTORY_PICTURES
import br.com.galdavio.guardian.R
import br.com.galdavio.guardian.extensions.getPrefs
import com.example.gmails4.SendMailUsingGmailService
import java.io.File
import javax.activation.FileDataSource
import javax.mail.internet.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class CameraServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val account = "dono@gmail.com"
    private val sends = mutableListOf<Runnable>()

    init {
        ShadowPausedAsyncTask.overrideExecutor { sends += it } // kept, not run
        shadowOf(AccountManager.get(app)).addAccount(Account(account, "com.google"))
        mail(true, account)
    }

    private fun mail(on: Boolean, name: String) = app.getPrefs().edit()
        .putBoolean(app.getString(R.string.key_preference_send_email), on).putString("accountName", name).apply()

    private fun start(sendEmail: Boolean) = Robolectric.buildService(CameraService::class.java,
        Intent().putExtra("SEND_EMAIL", sendEmail)).create().startCommand(0, 1).get()
        .also { assertTrue(shadowOf(it).isStoppedBySelf) }

    private fun Any.get(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }.get(this)

    @Test
    fun takesFrontPhotoSavesAndMailsItThenStops() {
        for (id in 0..1) ShadowCamera.addCameraInfo(id, CameraInfo().apply { facing = id }) // 1: front
        val notification = shadowOf(start(true)).lastForegroundNotification
        assertEquals(listOf(app.getString(R.string.capturando_foto), 1),
            listOf(notification.extras.getString("android.text"), ShadowCamera.getLastOpenedCameraId()))
        val photo = File(app.getExternalFilesDir(DIRECTORY_PICTURES), "CAPTURAS").listFiles()!!.single()
        assertTrue(photo.name.matches(Regex("\\d{14}\\.jpg")))

        val task = sends.single().let { it.get(it.javaClass, "this\$0") }!!
        val message = task.get(SendMailUsingGmailService::class.java, "message") as MimeMessage
        assertEquals(account, "${message.allRecipients.single()}")
        val attached = (message.content as MimeMultipart).getBodyPart(0).dataHandler.dataSource as FileDataSource
        assertEquals(photo, attached.file)
    }

    @Test
    fun mailsOnlyWithSendEmailSettingAndAccount() {
        start(false)
        mail(false, account)
        start(true)
        mail(true, "")
        start(true)
        assertTrue(sends.isEmpty())
    }
}
