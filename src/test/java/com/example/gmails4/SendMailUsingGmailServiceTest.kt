package com.example.gmails4

import android.accounts.*
import android.os.Environment.DIRECTORY_PICTURES
import com.google.api.client.googleapis.extensions.android.gms.auth.*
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

    private fun task(image: String) = SendMailUsingGmailService(app, GoogleAccountCredential.usingOAuth2(app,
        listOf("https://www.googleapis.com/auth/gmail.send")).apply { selectedAccountName = to }, to, "Assunto", "Texto", image)

    /** Prints the message; returns parts and HTML. */
    private fun parts(task: SendMailUsingGmailService): Pair<MimeMultipart, String> {
        val message = task.javaClass.getDeclaredField("message").apply { isAccessible = true }.get(task) as MimeMessage
        message.writeTo(System.out)
        assertEquals(listOf(to, to, "Assunto"), listOf("${message.from[0]}", "${message.allRecipients[0]}", message.subject))
        val parts = message.content as MimeMultipart
        return parts to parts.getBodyPart(parts.count - 1).content as String
    }

    @Test
    fun intruderMessageHasDateTextAndInlinePhoto() {
        File(app.getExternalFilesDir(DIRECTORY_PICTURES), "CAPTURAS/20240315153000.jpg")
            .apply { parentFile!!.mkdirs(); writeText("x") }
        val (parts, html) = parts(task("20240315153000.jpg"))
        assertTrue("<h2>Foto capturada em: sexta-feira, 15 de mar. de 2024 as 15:30:00</h2>\n<p>Texto</p>" in html)
        val photo = parts.getBodyPart(0)
        assertEquals(listOf("<image_capture>", "inline"), listOf(photo.getHeader("Content-ID")[0], photo.disposition))
    }

    @Test
    fun plainMessageAndItsSendUpToGoogleSignIn() {
        val task = task("")
        val (parts, html) = parts(task)
        assertTrue(parts.count == 1 && "<h2>Guardian</h2>\n<p>Texto</p>" in html)
        // Gmail's send asks Play services (absent here) for the token.
        assertTrue(runCatching { task.execute().get() }.exceptionOrNull()!!.cause is GoogleAuthIOException)
    }
}
