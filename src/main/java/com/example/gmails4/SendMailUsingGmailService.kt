/*
 * Sends an email through the Gmail API on a background AsyncTask. The secondary constructors build
 * the MimeMessage up front on the calling thread. Its body is an HTML part filled from a raw
 * layout resource, with the captured photo attached inline when a file name is given.
 * doInBackground builds a Gmail client from the credential, serializes the message to URL-safe
 * Base64 and sends it as the selected account. Results come back on the main thread: onPostExecute
 * hands an auth Intent or null to onAuthError, and onCancelled calls onFailure.
 */
package com.example.gmails4

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Environment

import br.com.galdavio.guardian.R

import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.json.gson.GsonFactory
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64
import com.google.api.services.gmail.Gmail
import com.google.api.services.gmail.model.Message

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties

import javax.mail.MessagingException
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart

/**
 * Takes an already built message. onAuthError also runs with null after a successful send, so
 * callers must read null as success.
 */
class SendMailUsingGmailService(
    private val credential: GoogleAccountCredential,
    private val message: MimeMessage,
    private val onAuthError: (Intent?) -> Unit,
    private val onFailure: () -> Unit = {}
) : AsyncTask<Unit, Unit, Intent?>() {

    // Passes an empty onAuthError, so a consent Intent from a recoverable auth failure is dropped.
    // Building the message here reads resources and the image file, and any exception it throws
    // escapes from this constructor.
    constructor(
        context: Context,
        credential: GoogleAccountCredential,
        toAddress: String,
        subject: String,
        text: String,
        imageFileName : String = ""
    ) : this(credential, constructMessageCapturePhoto(context, credential.selectedAccountName, toAddress, subject, text , imageFileName), {})

    // Because imageFileName has a default but onAuthError does not, callers who skip the image
    // must pass the callbacks as named arguments.
    constructor(
        context: Context,
        credential: GoogleAccountCredential,
        toAddress: String,
        subject: String,
        text: String,
        imageFileName : String = "",
        onAuthError: (Intent?) -> Unit,
        onFailure: () -> Unit = {}
    ) : this(credential, constructMessageCapturePhoto(context, credential.selectedAccountName, toAddress, subject, text , imageFileName), onAuthError, onFailure)

    // This is not reached when the task was cancelled, whether by doInBackground or by a caller.
    override fun onPostExecute(authError: Intent?) {
        onAuthError(authError)
    }

    // Runs instead of onPostExecute after cancel(false) in doInBackground, or when a caller
    // cancels the task.
    override fun onCancelled() {
        onFailure()
    }

    override fun doInBackground(vararg params: Unit): Intent? {
        try {
            send(buildService(credential), message)
        } catch (e: UserRecoverableAuthIOException) {
            // A recoverable auth failure returns the consent intent, which onPostExecute hands to
            // onAuthError on the main thread.
            return e.intent
        } catch (e: IOException) {
            // Any other failure (no network, a refused send) cancels the task, so onCancelled
            // hands it to onFailure and onAuthError is not run.
            cancel(false)
        }
        // This is also reached after cancel(false), but a cancelled task delivers no result to
        // onPostExecute.
        return null
    }

    private fun buildService(credential: GoogleAccountCredential): Gmail {
        val transport = AndroidHttp.newCompatibleTransport()
        return Gmail.Builder(transport, GsonFactory(), credential)
            .setApplicationName("Send Mail").build()
    }

    private fun send(gmailService: Gmail, email: MimeMessage) {
        // The sender user id is the credential's selected account, which is also the From address
        // set by the constructors.
        gmailService.users()
            .messages()
            .send(credential.selectedAccountName, createMessage(email))
            .execute()
    }

    @Throws(IOException::class, MessagingException::class)
    private fun createMessage(email: MimeMessage): Message {
        return Message().apply {
            ByteArrayOutputStream().let { outputStream ->
                email.writeTo(outputStream)
                // The Gmail API raw field expects the whole RFC 2822 message, so writeTo
                // serializes the headers and every body part before base64url encoding.
                raw = Base64.encodeBase64URLSafeString(outputStream.toByteArray())
            }
        }
    }

    companion object {

        /**
         * Builds a single plain-text message with no sent date and no HTML or attachment.
         */
        @Throws(MessagingException::class)
        private fun createMimeMessage(
            fromAddress: String,
            toAddress: String,
            subjectTitle: String,
            bodyText: String
        ): MimeMessage {

            val props = Properties()
            // No properties are needed because sending goes through the Gmail API rather than an
            // SMTP transport.
            val session = Session.getDefaultInstance(props)

            return MimeMessage(session).apply {
                setFrom(InternetAddress(fromAddress))
                addRecipient(
                    javax.mail.Message.RecipientType.TO,
                    InternetAddress(toAddress)
                )
                subject = subjectTitle
                setText(bodyText)
            }
        }

        @Throws(Exception::class)
        private fun constructMessageCapturePhoto(
            context: Context,
            fromAddress: String,
            toAddress: String,
            subjectTitle: String,
            bodyText: String,
            imageFileNameCapture : String = ""
        ): MimeMessage {

            val props = Properties()
            val session = Session.getDefaultInstance(props)
            return MimeMessage(session).apply {
                setFrom(InternetAddress(fromAddress))
                addRecipient(
                    javax.mail.Message.RecipientType.TO,
                    InternetAddress(toAddress)
                )
                subject = subjectTitle
                // setContent(mimeMultipart) below replaces this plain body, so bodyText reaches
                // the email only through the TITLE_DESCRIPTION placeholder.
                setText(bodyText)
                setSentDate(Date())

                val mimeMultipart = MimeMultipart()

                var htmlText = ""

                // An empty file name selects the plain message layout and attaches no image.
                if (imageFileNameCapture.isNotEmpty()) {

                    // Data e hora da captura (tirada do nome do arquivo) no formato brasileiro, com dia da semana
                    val datahora = SimpleDateFormat("yyyyMMddHHmmss").parse(
                        imageFileNameCapture.replace(".jpg","")
                    )
                    // The file name must be yyyyMMddHHmmss digits followed by .jpg. A name that
                    // does not parse makes parse throw, and that exception leaves the constructor.
                    val myDate =
                        SimpleDateFormat(
                            "EEEE, d 'de' MMM 'de' yyyy 'as' HH:mm:ss",
                            Locale("pt", "BR")
                        ).format(datahora ?: Date())

                    // The formatted date is appended directly to the resource string, with no
                    // separator added here.
                    val textoHeaderEmail =
                        context.getString(R.string.foto_capturada) + myDate


                    MimeBodyPart().apply {
                        // Attach the captured image inline so the HTML layout can reference it
                        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "CAPTURAS")
                        attachFile(File(file,imageFileNameCapture))

                        // The angle brackets are part of the Content-ID syntax, and HTML refers to
                        // this image as cid:image_capture.
                        setContentID("<image_capture>");
                        setFileName("capture");
                        setDisposition("inline");
                        mimeMultipart.addBodyPart(this)
                    }



                    // String.replace swaps every occurrence of each placeholder, and bodyText is
                    // inserted as it is.
                    htmlText = context.resources.openRawResource(R.raw.email_layout_intruder)
                        .bufferedReader().use { it.readText() }
                        .replace("DATA_HORA_CAPTURA_FOTO", textoHeaderEmail)
                        .replace("TITLE_DESCRIPTION", bodyText)

                } else {
                    htmlText = context.resources.openRawResource(R.raw.email_layout_message)
                        .bufferedReader().use { it.readText() }
                        .replace("TITLE_DESCRIPTION", bodyText)
                }


                MimeBodyPart().apply {
                    // Message part of type HTML for the text of the message
                    setContent(htmlText, "text/html; charset=utf-8")
                    mimeMultipart.addBodyPart(this)
                }

                // A MimeMultipart built with no arguments has the mixed subtype, so the image part
                // comes before the HTML part.
                setContent(mimeMultipart)
            }
        }


        /**
         * Replaces the first "id=<id>" with text. For example, id x in "<p id=x>" with text "a"
         * gives "<p a>". If the attribute is absent, indexOf returns -1 and replace throws.
         */
        private fun setTextOfId(stringBuilder: StringBuilder, id: String, text: String) {
            val idAttribute = "id=$id"
            val index = stringBuilder.indexOf(idAttribute)
            stringBuilder.replace(index, idAttribute.length + index, text)
        }
    }
}
