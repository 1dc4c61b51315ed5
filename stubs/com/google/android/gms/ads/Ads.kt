// Stand-in for Google Mobile Ads (the served play-services-ads lacks LoadAdError): no ad service is
// reached; an interstitial never loads, and its listener hears that the load failed.
package com.google.android.gms.ads

import android.content.Context

open class AdListener {
    open fun onAdClosed() {}

    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class LoadAdError(val code: Int, val message: String)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class InterstitialAd(val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        adListener?.onAdFailedToLoad(LoadAdError(ERROR_CODE_NETWORK_ERROR, "No ad service in this build"))
    }

    fun show() {
        if (isLoaded) adListener?.onAdClosed()
    }

    companion object {
        const val ERROR_CODE_NETWORK_ERROR = 2
    }
}
