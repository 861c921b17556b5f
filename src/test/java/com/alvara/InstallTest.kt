/*
 * Checks the install screen that a skin screen moves to once its file is already on disk: its
 * pictures, the rate dialog it shows, and its Install and Next buttons. open() builds the skin
 * screen from a url-only item and waits for its first fragment. It then taps the download button
 * of the first file row and expects ModFragment3 in the content frame. rate() answers the dialog
 * that screen shows. The rating result is kept in default SharedPreferences under show_rate_key,
 * so after a 4-star rating a further open() must show no new dialog.
 */
package com.alvara

import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alvara.model.Mod
import com.alvara.service.FileUtil
import com.alvara.ui.FragmentImage
import com.alvara.ui.mods.ModFragment3
import com.alvara.ui.skins.SkinActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InstallTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() {
        TestEnv.reset()
    }

    /** The skin screen, its file on disk: its Open row shows the install screen. */
    private fun open(): SkinActivity {
        // Only the url is passed, so nothing but the fetched record can supply the title.
        val mod = Mod().apply { url = TestEnv.server.url() + "skins/1" }
        val a = Robolectric.buildActivity(SkinActivity::class.java, Intent(app, SkinActivity::class.java)
            .putExtra("item", mod)).setup().visible().get()
        TestEnv.waitFor { a.supportFragmentManager.findFragmentById(R.id.content_frame) }
        ShadowLooper.idleMainLooper()
        // With no title in the intent, the skin screen's title stays empty; the install screen
        // below shows the record's title.
        assertEquals("", a.findViewById<TextView>(R.id.itemTitle).text.toString())
        // The test wrote the file beforehand, so one tap and one idle are enough for ModFragment3
        // to replace the first fragment.
        a.findViewById<RecyclerView>(R.id.recyclerDownloads).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<Button>(R.id.buttonDownload).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.content_frame) is ModFragment3)
        return a
    }

    /** Rates in the rate dialog; gives the activity it started. */
    private fun rate(stars: Float): Intent? {
        // The latest dialog Robolectric recorded, the one raised when the install screen opened.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<RatingBar>(R.id.rating_bar).rating = stars
        // rateNo closes the dialog after the RatingBar value is set; the rating decides whether a
        // store page starts.
        dialog.findViewById<TextView>(R.id.rateNo).performClick()
        assertFalse(dialog.isShowing)
        // Null when nothing was started, which is how a rating under 4 stars shows.
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun installScreen() {
        // The file must exist before open() so the install screen is reached without a download.
        val file = FileUtil.getFile(app, "skin-1.mcpack").apply { writeText("pack") }
        val a = open()
        // The skin screen's pictures went with it; the install screen's are its own.
        assertTrue(a.supportFragmentManager.fragments.none { it is FragmentImage })
        assertEquals("Knight Skin", a.findViewById<TextView>(R.id.itemTitle).text.toString())
        val pages = a.findViewById<ViewPager>(R.id.viewPager).adapter as FragmentStatePagerAdapter
        assertEquals(2, pages.count)
        // Each page must carry, under the argument key patch, the url of the matching image in the
        // view model's localMod.
        a.viewModel.localMod!!.images!!.forEachIndexed { i, image ->
            assertEquals(image.url, (pages.getItem(i) as FragmentImage).requireArguments().getString("patch"))
        }

        // Fewer than 4 stars only closes the dialog; it comes again next time.
        assertNull(rate(3f))
        // Read with default true: an absent key also means the dialog is still due.
        assertTrue(prefs.getBoolean("show_rate_key", true))

        a.findViewById<Button>(R.id.buttonInstall).performClick()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(FileProvider.getUriForFile(app, "com.alvara.provider", file), install.data)
        // Compared with equals, so read permission is the only flag on the viewer intent.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags)

        // With checkActivities(true), startActivity throws when no activity resolves the intent;
        // the toast is the expected answer to that case.
        shadowOf(app).checkActivities(true)
        a.findViewById<Button>(R.id.buttonInstall).performClick()
        assertEquals("please, install Minecraft game", ShadowToast.getTextOfLatestToast())
        // Turned off again so later starts are recorded without needing a resolving activity.
        shadowOf(app).checkActivities(false)

        a.findViewById<Button>(R.id.buttonNext).performClick()
        assertTrue(a.isFinishing)

        // 4 stars or more: the store page, and the dialog is not shown any more.
        open()
        assertEquals(Uri.parse("market://details?id=com.alvara"), rate(4f)!!.data)
        assertFalse(prefs.getBoolean("show_rate_key", true))
        // After the 4-star rating the third open() must record no new dialog, so the latest stays
        // the same object.
        val last = ShadowDialog.getLatestDialog()
        open()
        assertSame(last, ShadowDialog.getLatestDialog())
    }
}
