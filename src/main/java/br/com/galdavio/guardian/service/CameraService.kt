package br.com.galdavio.guardian.service

import android.app.Service
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Environment
import android.os.IBinder
import br.com.galdavio.guardian.R
import br.com.galdavio.guardian.extensions.getPrefs
import br.com.galdavio.guardian.utils.NotificationUtils
import com.example.gmails4.SendMailUsingGmailService
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.util.ExponentialBackOff
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Takes a photo with the front camera, saves it under CAPTURAS and, with SEND_EMAIL, mails it to
 * the saved account; then stops.
 */
@Suppress("DEPRECATION")
class CameraService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationUtils.getNotification(this, getString(R.string.capturando_foto), CHANNEL_ID)?.let {
            startForeground(NotificationUtils.NOTIFICATION_ID_SAVE_IMAGE, it)
        }
        val sendEmail = intent?.getBooleanExtra("SEND_EMAIL", false) == true
        val camera = Camera.open(frontCameraId())
        camera.setPreviewTexture(SurfaceTexture(0))
        camera.startPreview()
        camera.takePicture(null, null) { data, _ ->
            camera.release()
            val file = savePicture(data)
            if (sendEmail) sendEmail(file)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun frontCameraId(): Int {
        val info = Camera.CameraInfo()
        return (0 until Camera.getNumberOfCameras()).firstOrNull {
            Camera.getCameraInfo(it, info)
            info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        } ?: 0
    }

    /** Saves as <yyyyMMddHHmmss>.jpg (24-hour), the name SendMailUsingGmailService reads the date from. */
    private fun savePicture(data: ByteArray): File {
        val dir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "CAPTURAS")
        dir.mkdirs()
        return File(dir, SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + ".jpg").apply { writeBytes(data) }
    }

    private fun sendEmail(file: File) {
        val accountName = getPrefs().getString("accountName", null)
        if (!getPrefs().getBoolean(getString(R.string.key_preference_send_email), false) || accountName.isNullOrEmpty()) {
            return
        }
        val credential = GoogleAccountCredential
            .usingOAuth2(this, listOf("https://www.googleapis.com/auth/gmail.send"))
            .setBackOff(ExponentialBackOff())
        credential.selectedAccountName = accountName
        SendMailUsingGmailService(
            context = this,
            credential = credential,
            toAddress = accountName,
            subject = getString(R.string.assunto_email_intruso),
            text = getString(R.string.texto_email_intruso),
            imageFileName = file.name
        ).execute()
    }

    companion object {
        const val CHANNEL_ID = "camera"
    }
}
