package br.com.galdavio.guardian.helper

import br.com.galdavio.guardian.BuildConfig

object Develop {
    /** Runs block only in debug builds. */
    fun ifDebug(block: () -> Unit) {
        if (BuildConfig.DEBUG) block()
    }
}
