package com.example.gmails4

import android.accounts.*
import android.os.Environment.DIRECTORY_PICTURES
import android.os.Looper
import com.google.api.client.googleapis.extensions.android.gms.auth.*
import java.io.ByteArrayOutputStream
import java.io.File
import javax.mail.internet.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SendMailUsingGmailServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val to = "dono@gmail.com"
        .also { shadowOf(AccountManager.get(app)).addAccount(Account(it, "com.google")) }

    private fun task(image: String, onFailure: () -> Unit = {}) = SendMailUsingGmailService(app, GoogleAccountCredential.usingOAuth2(app,
        listOf("https://www.googleapis.com/auth/gmail.send")).apply { selectedAccountName = to }, to, "Assunto", "Texto", image, { fail("$it") }, onFailure)

    /** Reads the message back as it is sent; returns parts and HTML. */
    private fun parts(task: SendMailUsingGmailService): Pair<MimeMultipart, String> {
        val sent = ByteArrayOutputStream().also { (task.javaClass.getDeclaredField("message")
            .apply { isAccessible = true }.get(task) as MimeMessage).writeTo(it) }
        val message = MimeMessage(null, sent.toByteArray().inputStream())
        assertEquals(listOf(to, to, "Assunto"), listOf("${message.from[0]}", "${message.allRecipients[0]}", message.subject))
        val parts = message.content as MimeMultipart
        return parts to (parts.getBodyPart(parts.count - 1).content as String).replace("\r\n", "\n")
    }

    @Test
    fun intruderMessageHasDateTextAndInlinePhoto() {
        File(app.getExternalFilesDir(DIRECTORY_PICTURES), "CAPTURAS/20240316153000.jpg")
            .apply { parentFile!!.mkdirs(); writeText("x") }
        val (parts, html) = parts(task("20240316153000.jpg"))
        assertTrue("<h2>Foto capturada em: sábado, 16 de mar. de 2024 as 15:30:00</h2>\n<p>Texto</p>" in html)
        val photo = parts.getBodyPart(0)
        assertEquals(listOf("<image_capture>", "inline"), listOf(photo.getHeader("Content-ID")[0], photo.disposition))
    }

    @Test
    fun plainMessageAndItsFailedSendReported() {
        var failed = false
        val task = task("") { failed = true }
        val (parts, html) = parts(task)
        assertTrue(parts.count == 1 && "<h2>Guardian</h2>\n<p>Texto</p>" in html)
        // Gmail's send asks Play services (absent here) for the token, and fails with an IOException.
        var thrown: Throwable? = null
        task.executeOnExecutor({ Thread { thrown = runCatching(it::run).exceptionOrNull() }.apply { start(); join() } })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(failed && thrown == null)
    }
}
