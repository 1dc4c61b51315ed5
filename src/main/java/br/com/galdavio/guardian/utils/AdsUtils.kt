/*
 * Keeps one interstitial ad, shared through the companion object. loadAdsIntersticial creates it
 * and starts loading it, and showIntersticial later shows it if it is ready. Callers must load
 * before showing: until then the shared ad is null, and showIntersticial just runs its callback.
 * The callback runs either at once or after the shown ad is closed.
 */
package br.com.galdavio.guardian.utils

import android.content.Context
import android.util.Log
import br.com.galdavio.guardian.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError

class AdsUtils {
    companion object {
        const val TAG: String = "ADS-G"
        /**
         * Shared by every call through the companion, and null until loadAdsIntersticial runs.
         */
        private var intersticialAd: InterstitialAd? = null

        fun getTestDevicesAds(): MutableList<String> {
            val listTestDevices = mutableListOf<String>()
            listTestDevices.add("B3EEABB8EE11C2BE770B684D95219ECB")
            listTestDevices.add("9962BBC38593BCD794BEE6F0FB2290C6")
            return listTestDevices
        }

        /**
         * Each call replaces the shared ad with a new one bound to this context and ad unit id,
         * then starts loading it.
         */
        fun loadAdsIntersticial(context: Context) {
            intersticialAd = InterstitialAd(context)
            intersticialAd?.adUnitId = context.getString(R.string.ID_ADS_INTERSTICIAL)
            requestNewIntersticial()
        }


        private fun requestNewIntersticial() {
            val adRequest = AdRequest.Builder().build()
            // This listener only logs load failures. showIntersticial later replaces it with one
            // that handles closing, so failures after that are no longer logged.
            intersticialAd?.adListener = object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    super.onAdFailedToLoad(error)
                    Log.d(
                        TAG,
                        "onAdFailedToLoad: " + error.code.toString() + " " + error.message
                    )
                }
            }
            intersticialAd?.loadAd(adRequest)
        }

        fun showIntersticial(onAfterAds: () -> Unit) {
            if (Utils.showAds && intersticialAd != null) {
                if (intersticialAd != null) {
                    intersticialAd?.adListener = object : AdListener() {
                        override fun onAdClosed() {
                            super.onAdClosed()
                            onAfterAds()
                        }
                    }
                    if (intersticialAd?.isLoaded == true) {
                        intersticialAd?.show()
                    } else {
                        onAfterAds()
                    }
                }
            } else {
                onAfterAds()
            }
        }

    }

}
