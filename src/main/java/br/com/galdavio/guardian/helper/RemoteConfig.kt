package br.com.galdavio.guardian.helper

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * The app's remote flags, each KEY with its in-app default, read through FirebaseRemoteConfig.
 */
object RemoteConfig {
    enum class KEY(val default: Boolean) {
        INIT_SHOWING_SELECTION_YEAR(false),
    }

    private val remoteConfig: FirebaseRemoteConfig by lazy {
        FirebaseRemoteConfig.getInstance().apply {
            setDefaultsAsync(KEY.values().associate { it.name to it.default })
        }
    }

    fun getBoolean(key: KEY): Boolean = remoteConfig.getBoolean(key.name)
}
