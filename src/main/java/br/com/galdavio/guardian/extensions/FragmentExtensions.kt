package br.com.galdavio.guardian.extensions

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.PowerManager
import androidx.fragment.app.Fragment
import br.com.galdavio.guardian.receiver.AdminDeviceGaldavio

fun Fragment.getPrefs(): SharedPreferences = requireContext().getPrefs()

fun Fragment.setPrefs(key: String, value: String) = setPrefs(this, key, value)

fun Fragment.toast(message: String) = toast(this, message)

fun Fragment.permsLocations(): Array<String> = requireContext().permsLocations()

val Fragment.devicePoliceManager: DevicePolicyManager
    get() = requireContext().getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

val Fragment.powerManager: PowerManager
    get() = requireContext().getSystemService(Context.POWER_SERVICE) as PowerManager

fun Fragment.AppIsDeviceAdmin(): Boolean =
    devicePoliceManager.isAdminActive(ComponentName(requireContext(), AdminDeviceGaldavio::class.java))
