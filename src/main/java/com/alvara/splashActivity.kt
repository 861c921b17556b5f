/*
 * Shows a splash screen, asks checkTds for a location string from tds_url, and sets App ad flags
 * by which of several addresses it contains. When isRu or isPT is set it waits up to 7 s for a
 * native ad, showing it with a Next button if one arrives, or else runnable moves on. For other
 * results it moves on once loadInter emits. Each path starts MainActivity, calls App.showInter and
 * finishes, and every observer first checks isDestroyed, since observeForever callbacks outlive
 * the activity.
 */
package com.alvara

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.alvara.ads.TemplateView
import com.yandex.metrica.YandexMetrica

class splashActivity : AppCompatActivity() {
    /**
     * Built the same way as in MainActivity, but held by this activity's own ViewModel store.
     */
    val viewModel: MainViewModel by lazy {
        ViewModelProviders.of(this, BaseViewModelFactory {
            MainViewModel(applicationContext)
        }).get(MainViewModel::class.java)
    }


    val handler = Handler()
    // Moves on to the main screen if no native ad arrives in time
    val runnable = Runnable {
        startActivity(Intent(this, MainActivity::class.java))
        App.showInter()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        viewModel.checkTds(getString(R.string.tds_url)).observeForever {
            // Skips the work if the splash was closed before the reply arrived.
            if (isDestroyed)
                return@observeForever
            YandexMetrica.reportEvent("0_splash")
            Log.e("tr", "location $it")
            // The returned location decides which ad flags are set
            App.isAdd = true
            if (it.contains("https://www.google.ru/")) {
                App.isRu = true
            } else if (it.contains("https://www.google.pt/")) {
                App.isPT = true
            } else if (it.contains("https://www.google.com/")) {
                App.isCom = true
            } else if (it.contains("https://www.google.es/")) {
                App.isEs = true
            } else if (it.contains("https://www.google.de/")) {
                App.isDe = true
            } else App.isAdd = false
            if (App.isRu || App.isPT) {
                // Timeout of 7000 ms, after which runnable starts MainActivity without a native
                // ad.
                handler.postDelayed(runnable, 7000)
                App.loadNative(this, "click_splash", "show_splash") {}.observeForever {
                    if (isDestroyed)
                        return@observeForever
                    // A null ad is ignored, leaving the timeout to move on.
                    if (it != null) {
                        findViewById<TemplateView>(R.id.nativeAd).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.layoutLoading).visibility = View.GONE
                        // With the timeout removed, leaving now depends on the user tapping
                        // buttonNext.
                        handler.removeCallbacks(runnable)
                        findViewById<TemplateView>(R.id.nativeAd)?.setNativeAd(it)
                        findViewById<TextView>(R.id.buttonNext).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.buttonNext).setOnClickListener {
                            startActivity(Intent(this, MainActivity::class.java))
                            App.showInter()
                            finish()
                        }
                    }
                }
            } else
                App.loadInter().observeForever {
                    // The emitted value is not examined, so any emission leads on to MainActivity.
                    if (isDestroyed)
                        return@observeForever
                    startActivity(Intent(this, MainActivity::class.java))
                    App.showInter()
                    finish()
                }
        }



    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Removed before super so a pending timeout cannot start MainActivity after the splash is
        // destroyed.
        handler.removeCallbacks(runnable)
        super.onDestroy()
    }
}
