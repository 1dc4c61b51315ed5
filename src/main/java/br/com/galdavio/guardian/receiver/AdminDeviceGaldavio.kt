package br.com.galdavio.guardian.receiver

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.Toast

import br.com.galdavio.guardian.R
import br.com.galdavio.guardian.extensions.getPrefs
import br.com.galdavio.guardian.extensions.isServiceRunning
import br.com.galdavio.guardian.helper.Develop
import br.com.galdavio.guardian.model.PlanSubscribe
import br.com.galdavio.guardian.service.CameraService
import br.com.galdavio.guardian.utils.Utils

import java.util.Date
import java.util.concurrent.TimeUnit

class AdminDeviceGaldavio : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        Log.i("Admin", "Device Admin enabled")
    }

    /**
     * This text is shown when the user asks to deactivate the admin.
     */
    override fun onDisableRequested(context: Context, intent: Intent): CharSequence {
        return context.getString(R.string.funcionalidades_deixaram_de_funcionar)
    }


    override fun onDisabled(context: Context, intent: Intent) {
        Log.i("Admin", "Device Admin disabled")
    }


    override fun onPasswordChanged(context: Context, intent: Intent) {
        Log.i("Admin", "Password was changed successfully")
        val devicePolicyManager = context
            .getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        Toast.makeText(context,
            if (devicePolicyManager.isActivePasswordSufficient)
                R.string.compliant
            else
                R.string.not_compliant,
            Toast.LENGTH_LONG
        ).show()
    }


    override fun onPasswordFailed(context: Context, intent: Intent) {
        Log.i("Admin", context.getString(R.string.password_failed))

        // Stored as a string, default "1", which makes every failure qualify. A non-numeric value
        // throws NumberFormatException.
        val numberTriesLock = getPrefs(context).getString("pref_number_tries_lock", "1")?.toInt() ?:0
        val currentTries = getPrefs(context).getInt("NUMBER_TRIES_LOCK", 0) + 1
        // Defaults to now, so with no stored lock time the cooldown has already passed.
        val timestampTakeLock = getPrefs(context).getLong("TIMESTAMP_TAKED_LOCK", Date().time)
        val takePhoto = getPrefs(context).getBoolean(context.getString(R.string.key_preference_take_photo), false)
        var isPLUS =

            Utils.hasPurchased(context, PlanSubscribe.PLUS.productId) or
            Utils.hasPurchased(context, PlanSubscribe.PLUS.productIdAnual)

        // Debug builds always get the PLUS features
        Develop.ifDebug {
            isPLUS = true
        }

        // A photo is taken when the try threshold is met, the cooldown has expired, the option is
        // on, PLUS is owned and CameraService is not already running.
        if ((numberTriesLock == 1 || currentTries >= numberTriesLock) && System.currentTimeMillis() >= timestampTakeLock
            && takePhoto && isPLUS && !isServiceRunning(
                    context,
                    CameraService::class.java
                )){

            // With a threshold of 3, failures 1 and 2 only count, failure 3 triggers and resets to
            // 0.
            getPrefs(context).edit().putInt("NUMBER_TRIES_LOCK", 0).apply()

            // A failure at time t blocks further photos until t + 15000 ms.
            val newtimestampTakeLock: Long = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(15)
            getPrefs(context).edit().putLong("TIMESTAMP_TAKED_LOCK", newtimestampTakeLock).apply()

            Log.d("admin", "onPasswordFailed: Take $currentTries")

            val intentServiceCamera = Intent(context,  CameraService::class.java)
            intentServiceCamera.putExtra("SEND_EMAIL", true)
            intentServiceCamera.putExtra("SEND_TO_SERVER_INTRUDER", true)

            // From Android O a background start needs startForegroundService, and the service must
            // then call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intentServiceCamera)
            } else {
                context.startService(intentServiceCamera)
            }

        } else {
            // Failures blocked by cooldown, settings or a running service still add to the count.
            getPrefs(context).edit().putInt("NUMBER_TRIES_LOCK", currentTries).apply()
        }

    }


    override fun onPasswordSucceeded(context: Context, intent: Intent) {
        Log.i("Admin", "Password was entered successfully")
        // A correct unlock clears the failure count.
        getPrefs(context).edit().putInt("NUMBER_TRIES_LOCK", 0).apply()
    }

    companion object {

        fun getComponentName(context: Context): ComponentName {
            return ComponentName(context.applicationContext, AdminDeviceGaldavio::class.java)
        }
    }
}
