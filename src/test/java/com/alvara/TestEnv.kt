package com.alvara

import com.alvara.db.DataBase
import com.alvara.rest.RestApi
import com.alvara.stubs.ContentServer
import org.robolectric.shadows.ShadowLooper
import javax.net.ssl.HttpsURLConnection

/**
 * One content server stand-in per Robolectric sandbox (RestApi caches its client, so BASE_URL is
 * set once), and a fresh app state for each test.
 */
object TestEnv {
    /**
     * Lazy: the first reset() starts the server, before any test uses RestApi.
     */
    val server: ContentServer by lazy {
        ContentServer.start().also {
            RestApi.BASE_URL = it.url()
            // The device trusts the stand-in's certificate, so the pictures load.
            HttpsURLConnection.setDefaultSSLSocketFactory(it.ssl.socketFactory)
        }
    }

    /** Also starts the server, and points BASE_URL at it, on first use. */
    fun reset() {
        server.country = "fr"
        App.isAdd = false
        App.isRu = false
        App.isPT = false
        App.isDe = false
        App.isEs = false
        App.isCom = false
        // Robolectric gives each test a new data folder; the database must be opened there again.
        DataBase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper until [check] gives a value, while the network calls answer. */
    fun <T> waitFor(seconds: Int = 20, check: () -> T?): T {
        // 20 tries a second at 50 ms each, so 20 s gives 400 tries.
        repeat(seconds * 20) {
            ShadowLooper.idleMainLooper()
            check()?.let { return it }
            // Leaves time for the network threads to answer between looper runs.
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }
}
