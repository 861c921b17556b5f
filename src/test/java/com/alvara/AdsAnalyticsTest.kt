package com.alvara

import android.content.ComponentName
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvara.model.Mod
import com.alvara.ui.mods.ModActivity
import com.alvara.ui.mods.ModFragment2
import com.alvara.ui.skins.SkinActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.yandex.metrica.MetricaService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The real ads and analytics libraries; no ad network answers here, so each ad load fails. Its own
 * sandbox (an instrumented package key that has no classes): the loads that other tests leave
 * running don't hold up these.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.alvara.adstest"])
class AdsAnalyticsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestEnv.reset()
    }

    /**
     * Reset after too, so flags set here don't carry into the next test.
     */
    @After
    fun tearDown() {
        TestEnv.reset()
    }

    /** TestEnv.waitFor with the main looper's clock running on: the ads library's timeouts run on it. */
    private fun <T> waitForAds(check: () -> T?): T {
        // Up to 1500 rounds of one looper second and 50 ms real sleep: about 75 s of wall time, 25
        // min of looper time.
        repeat(1500) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            check()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /**
     * Each screen gets a Mod whose url points at the test server.
     */
    private fun item(path: String) = Intent().putExtra("item", Mod().apply { url = TestEnv.server.url() + path })

    @Test
    fun failedNativeAdShowsTheServersOwnAd() {
        App.isAdd = true
        App.isPT = true
        // A screen left while its ads load, the file dialog's among them, shows none of them.
        val left = Robolectric.buildActivity(SkinActivity::class.java, item("skins/1")).setup().visible()
        TestEnv.waitFor { left.get().findViewById<RecyclerView>(R.id.recyclerDownloads)?.findViewHolderForAdapterPosition(0) }
            .itemView.findViewById<View>(R.id.buttonDownload).performClick()
        left.pause().stop().destroy()
        val activity = Robolectric.buildActivity(SkinActivity::class.java, item("skins/1")).setup().visible().get()
        val title = waitForAds {
            activity.findViewById<TextView>(R.id.ad_headline)?.takeIf { it.text.isNotEmpty() }
        }
        // The left screen's own ads, asked for first, come in by now.
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        // These are the test server's custom ad, shown because the native ad failed.
        assertEquals("Block Builder Pack", title.text)
        assertEquals("Fifty new building blocks, free this week.", activity.findViewById<TextView>(R.id.ad_body)!!.text)
        val button = activity.findViewById<TextView>(R.id.ad_call_to_action)!!
        assertEquals("Get it", button.text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.native_ad_view)!!.visibility)
        button.performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The button opens the custom ad's url.
        assertEquals(TestEnv.server.url() + "mods/1", open.dataString)
    }

    @Test
    fun noAdStillGoesOn() {
        // The router's answer sets isAdd and isCom: the splash waits for an interstitial, and the
        // mod screen's Next shows its ad dialog.
        TestEnv.server.country = "com"
        val splash = Robolectric.buildActivity(splashActivity::class.java).setup().get()
        // takeIf gives null until the flag is true, so waitFor keeps polling.
        TestEnv.waitFor { App.isCom.takeIf { it } }
        val activity = Robolectric.buildActivity(ModActivity::class.java, item("mods/1")).setup().visible().get()
        TestEnv.waitFor { activity.findViewById<View>(R.id.buttonNext) }.performClick()
        // Both loads fail: the splash moves on and the dialog shows with an empty ad slot.
        val main = waitForAds { shadowOf(splash).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(splash.isFinishing)
        // showInter reports false once the interstitial load has failed.
        assertFalse(App.showInter())
        val dialog = waitForAds { ShadowDialog.getLatestDialog() }
        // Nothing filled the slot, so it stays GONE.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.native_ad_view)!!.visibility)
        dialog.findViewById<View>(R.id.buttonInstall)!!.performClick()
        TestEnv.waitFor { activity.supportFragmentManager.findFragmentById(R.id.content_frame) as? ModFragment2 }
    }

    /** Its own sandbox, as below: the loads that the other tests leave running hold up its interstitial. */
    @Test
    @Config(instrumentedPackages = ["com.alvara.splashtest"])
    fun backOnTheSplashBeforeItsInterstitialStaysOut() {
        TestEnv.server.country = "com"
        val splash = Robolectric.buildActivity(splashActivity::class.java).setup()
        TestEnv.waitFor { App.isCom.takeIf { it } }
        splash.get().onBackPressed()
        splash.pause().stop().destroy()
        // The splash's own listener hears the load fail, and then this one.
        val inter = App::class.java.getDeclaredField("interstitialAd").apply { isAccessible = true }.get(null) as InterstitialAd
        val listener = inter.adListener
        var failed = false
        inter.adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                listener.onAdFailedToLoad(errorCode)
                failed = true
            }
        }
        waitForAds { failed.takeIf { it } }
        // One more idle runs whatever the failure posted; a splash left by Back starts nothing.
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }

    /** How many times each event name is in the analytics library's own event store. */
    private fun events(): Map<String, Int> {
        // The library's own database file; absent until it stores an event, hence the empty map.
        val file = File(app.dataDir, "no_backup/db_metrica_" + app.packageName)
        if (!file.exists()) return emptyMap()
        return SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT name FROM reports", null).use { c ->
                generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
            }
        }.groupingBy { it }.eachCount()
    }

    private fun splash(): Intent {
        val splash = Robolectric.buildActivity(splashActivity::class.java).setup().get()
        return TestEnv.waitFor { shadowOf(splash).nextStartedActivity }
    }

    /**
     * The analytics library keeps the context it was first activated with for the whole sandbox; a
     * key of its own (an instrumented package that has no classes) gives this test its own sandbox,
     * where this test's App activates the library.
     */
    @Test
    @Config(instrumentedPackages = ["com.alvara.analyticstest"])
    fun reportedEventsReachTheAnalyticsLibraryOnce() {
        // The library's client binds its own service, which stores each event; Robolectric binds
        // only what it is given.
        val intent = Intent(app, MetricaService::class.java)
        // Created and bound by hand, so the client's bindService gets this service's binder.
        val service = Robolectric.buildService(MetricaService::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MetricaService::class.java), service.onBind(intent))
        val main = splash()
        // "1_list" and "2_dialog" are reported on the first mods list and download dialog only.
        for (n in 1..2) {
            val activity = Robolectric.buildActivity(MainActivity::class.java, main).setup().visible().get()
            activity.findViewById<View>(R.id.navigation_mods)!!.performClick()
            ShadowLooper.idleMainLooper()
            val list = activity.findViewById<RecyclerView>(R.id.recyclerView)!!
            TestEnv.waitFor { list.findViewHolderForAdapterPosition(0) }.itemView.performClick()
            TestEnv.waitFor { ShadowDialog.getShownDialogs().takeIf { it.size == n } }
        }
        // The splash's event comes later, so it is stored after any second one.
        splash()
        // splash() ran twice, so two splash events; the store is written asynchronously, hence the
        // wait.
        TestEnv.waitFor { events()["0_splash"]?.takeIf { it == 2 } }
        assertEquals(1, events()["1_list"])
        assertEquals(1, events()["2_dialog"])
        // On a device the client reaches the service only if the app declares it.
        assertNotNull("the manifest declares the library's MetricaService", app.packageManager.resolveService(
            Intent("com.yandex.metrica.IMetricaService", Uri.parse("metrica://" + app.packageName)).setPackage(app.packageName), 0))
    }
}
