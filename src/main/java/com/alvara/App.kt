/*
 * Sets up the process at startup: it starts Yandex Metrica analytics, reads two saved counters
 * from the default shared preferences and creates the interstitial ad object. The companion object
 * holds state for the whole process. The isAdd flag decides whether any ad request is made. Native
 * ads come back through LiveData, which gets either the ad or null. When a native ad fails and
 * isPT is set, a custom ad from RestProvider goes to the listener callback instead. The
 * interstitial is created by initInter, loaded by loadInter and shown by showInter, and each close
 * starts a new load.
 */
package com.alvara

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.alvara.rest.RestProvider
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

class App : Application() {
    override fun onCreate() {
        super.onCreate()

        val config = YandexMetricaConfig.newConfigBuilder(getString(R.string.yandex)).build()
        YandexMetrica.activate(applicationContext, config)
        YandexMetrica.enableActivityAutoTracking(this)

        // preferences is lateinit and is set here, so calling setOpenCount or setNatCount before
        // onCreate runs throws UninitializedPropertyAccessException.
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        openCount = preferences.getInt("open_count",0)
        nativeCount = preferences.getInt("nativeCount",0)

        // Only creates the ad object and sets its unit id; no request is sent until loadInter or
        // showInter runs.
        initInter(this)
    }
    companion object{
        lateinit var preferences: SharedPreferences
        var isRu: Boolean = false
        var isPT: Boolean = false
        var isDe: Boolean = false
        var isEs: Boolean = false
        var isCom: Boolean = false
        /**
         * While this is false, loadNative posts null and loadInter posts false without making any
         * ad request.
         */
        var isAdd: Boolean = false
        private var openCount: Int = 0
        private var nativeCount: Int = 0
        private var interstitialAd: InterstitialAd? = null
        /**
         * Returns a fresh LiveData that copies every value from loadNativeAd's LiveData, or gets
         * null right away when ads are off; a fallback custom ad never arrives here, only through
         * listener.
         */
        fun loadNative(context: Context,
                       text_click:String,
                       text_show:String,
                       listener:(custom:CustomNative) -> Unit
        ): MutableLiveData<UnifiedNativeAd> {
            val data: MutableLiveData<UnifiedNativeAd> = MutableLiveData()
            if (isAdd) {
                when {
                    else -> {
                        loadNativeAd(context, R.string.nativ10, text_click, text_show) {
                            listener(it)
                        }.observeForever {
                            data.postValue(it)
                        }
                    }
                }
            }
            else{
                data.postValue(null)
            }
            return data
        }



        /**
         * Loads a native ad using the unit id read from string resource id. On success the ad is
         * posted. On failure with isPT set, a non-null custom ad goes to listener and this
         * LiveData gets no value; a null custom ad, or isPT being false, posts null.
         */
        private fun loadNativeAd(
            context: Context,
            id:Int,
            text_click:String,
            text_show:String,
            listener: (custom:CustomNative) -> Unit
        ): MutableLiveData<UnifiedNativeAd> {
            val data: MutableLiveData<UnifiedNativeAd> = MutableLiveData()
            AdLoader.Builder(context, context.resources.getString(id))
                .forUnifiedNativeAd {
                    // Counts successful native loads; each load adds one and persists it.
                    setNatCount(1)
                    data.postValue(it)
                    // Event names join a fixed prefix with the unit id string, so each ad unit is
                    // counted separately.
                    YandexMetrica.reportEvent("loadNat " + context.resources.getString(id))
                    YandexMetrica.reportEvent(text_show)
                }.withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(errorCode: Int) {
                        YandexMetrica.reportEvent("errorNat " + context.resources.getString(id))
                        if (isPT){
                            RestProvider().getCustom()
                                .observeForever {
                                if (it != null) listener(it)
                                if (it == null) data.postValue(null)
                            }
                        }else{
                            data.postValue(null)
                        }
                    }

                    override fun onAdClicked() {
                        super.onAdClicked()
                        YandexMetrica.reportEvent(text_click)
                    }

                    override fun onAdOpened() {
                        super.onAdOpened()
                    }

                    override fun onAdLoaded() {
                        super.onAdLoaded()
                    }
                }).withNativeAdOptions(NativeAdOptions.Builder()
                    .build())
                .build()
                .loadAd(AdRequest.Builder().build())
            return data
        }




        /**
         * Returns true only when an already loaded ad was shown. Otherwise it starts a load if
         * none is in progress and returns false, so the caller goes on without an ad this time.
         */
        fun showInter():Boolean{
            if (isAdd) {
                if (interstitialAd != null) {
                    if (interstitialAd!!.isLoaded) {
                        interstitialAd!!.show()
                        return true
                    } else {
                        if (!interstitialAd!!.isLoading) loadInter().observeForever { }
                    }
                }
            }
            return false
        }
        fun initInter(context: Context){
            interstitialAd  = InterstitialAd(context)

            interstitialAd?.adUnitId = when {
                else -> {
                    context.getString(R.string.inter_1)
                }

            }
        }

        /**
         * Each call replaces the interstitial's listener, so only the LiveData from the latest
         * call gets true on load or false on failure. If isAdd is true but interstitialAd is null,
         * the returned LiveData never gets a value.
         */
        fun loadInter(): MutableLiveData<Boolean> {
            val data = MutableLiveData<Boolean>()

            if (isAdd) {
                if (interstitialAd != null) {
                    interstitialAd!!.adListener = object : AdListener() {
                        override fun onAdFailedToLoad(errorCode: Int) {
                            super.onAdFailedToLoad(errorCode)
                            data.postValue(false)
                        }

                        override fun onAdLoaded() {
                            super.onAdLoaded()
                            data.postValue(true)
                        }

                        override fun onAdOpened() {
                            super.onAdOpened()
                        }

                        override fun onAdClosed() {
                            super.onAdClosed()
                            // Loads the next ad as soon as one is closed, so a later showInter
                            // call can find it ready.
                            loadInter().observeForever{ }
                        }

                    }
                    interstitialAd!!.loadAd(AdRequest.Builder().build())
                }
            }else{
                data.postValue(false)
            }
            return data
        }




        fun setOpenCount(value:Int){
            openCount+=value
            // apply writes to disk in the background, while the in-memory count changes at once.
            preferences.edit().putInt("open_count",openCount).apply()
        }

        fun setNatCount(value:Int){
            nativeCount+=value
            preferences.edit().putInt("nativeCount",nativeCount).apply()

            // Only counts 1 to 3 send an event, named "nat1" to "nat3". For example, a stored
            // count of 2 becomes 3 and reports "nat3", while 4 and above are saved but not
            // reported.
            when(nativeCount){
                1 -> YandexMetrica.reportEvent("nat"+nativeCount)
                2 -> YandexMetrica.reportEvent("nat"+nativeCount)
                3 -> YandexMetrica.reportEvent("nat"+nativeCount)
            }
        }

    }
}
