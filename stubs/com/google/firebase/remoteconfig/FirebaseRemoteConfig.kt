// Stand-in for Firebase Remote Config, which no registry here serves and which needs a Firebase
// project this app does not have: it serves the defaults the app sets, with no remote fetch.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfig private constructor() {
    private val defaults = mutableMapOf<String, Any>()

    fun setDefaultsAsync(defaults: Map<String, Any>) {
        this.defaults.putAll(defaults)
    }

    fun getBoolean(key: String): Boolean = when (val value = defaults[key]) {
        is Boolean -> value
        is String -> value.equals("true", ignoreCase = true)
        else -> false
    }

    companion object {
        private val remoteConfig by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = remoteConfig
    }
}
