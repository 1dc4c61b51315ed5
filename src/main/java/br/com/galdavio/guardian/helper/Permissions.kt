package br.com.galdavio.guardian.helper

import android.Manifest
import android.content.Context

object Permissions {
    @JvmStatic
    fun permsLocations(context: Context): Array<String> =
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
}
