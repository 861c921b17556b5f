/*
 * Opens the skin and mod screens with the small item a list passes (url and title), lets them
 * fetch the full record from the local server, and checks what their first fragments show. The mod
 * test then follows Next to the file list twice: once with no flags, and once with App.isCom set,
 * where an ad dialog must be passed first. The fragment in content_frame tells which step a screen
 * is on.
 */
package com.alvara

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alvara.model.Mod
import com.alvara.ui.mods.ModActivity
import com.alvara.ui.mods.ModFragment1
import com.alvara.ui.mods.ModFragment2
import com.alvara.ui.skins.SkinActivity
import com.alvara.ui.skins.SkinFragment1
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ItemScreensTest {

    @Before
    fun setUp() {
        TestEnv.reset()
    }

    /** Opens the screen as the lists do: with the list-level item (url and title only). */
    private fun <T : SkinActivity> open(screen: Class<T>, path: String, title: String): T {
        // ModActivity goes through this helper too, as a SkinActivity; the item travels as the
        // serializable extra item.
        val item = Mod().apply { url = TestEnv.server.url() + path; this.title = title }
        val intent = Intent(RuntimeEnvironment.getApplication(), screen).putExtra("item", item)
        return Robolectric.buildActivity(screen, intent).setup().visible().get()
    }

    /**
     * Null until the screen has added its first fragment.
     */
    private fun shown(activity: SkinActivity) = activity.supportFragmentManager.findFragmentById(R.id.content_frame)

    @Test
    fun skinScreenShowsTheFullItemFromTheServer() {
        val skin = open(SkinActivity::class.java, "skins/1", "Knight Skin")
        // Waits until the fetch has answered and SkinFragment1 is in the frame; the extra idle
        // lets its views fill.
        TestEnv.waitFor { shown(skin) as? SkinFragment1 }
        ShadowLooper.idleMainLooper()

        assertEquals("Knight Skin", skin.findViewById<TextView>(R.id.itemTitle).text.toString())
        // skins/1 is expected to give 2 pictures in the pager and 1 file, laid out horizontally.
        assertEquals(2, skin.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        val files = skin.findViewById<RecyclerView>(R.id.recyclerDownloads)
        assertEquals(1, files.adapter!!.itemCount)
        assertEquals(LinearLayoutManager.HORIZONTAL, (files.layoutManager as LinearLayoutManager).orientation)
        // A hidden progress overlay shows loading is over.
        assertEquals(View.GONE, skin.findViewById<View>(R.id.progressBarLayout).visibility)
    }

    @Test
    fun modScreenShowsPicturesAndDescriptionThenFilesAfterNextWithAdDialogWhereFlagsSay() {
        val mod = open(ModActivity::class.java, "mods/1", "Furniture Addon")
        TestEnv.waitFor { shown(mod) as? ModFragment1 }
        ShadowLooper.idleMainLooper()
        // On the mod screen, viewPager is a RecyclerView rather than a ViewPager; its adapter
        // holds the 2 pictures.
        assertEquals(2, mod.findViewById<RecyclerView>(R.id.viewPager).adapter!!.itemCount)
        assertTrue(mod.findViewById<TextView>(R.id.itemDescription).text.contains("Adds new blocks and items"))
        assertEquals(View.GONE, mod.findViewById<View>(R.id.progressBarLayout).visibility)

        // With no flags, Next goes straight to ModFragment2, which lists the 2 files.
        mod.findViewById<View>(R.id.buttonNext).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(shown(mod) is ModFragment2)
        assertEquals(2, mod.findViewById<RecyclerView>(R.id.recyclerDownloads).adapter!!.itemCount)

        // With App.isCom the ad dialog stands between Next and the file list.
        App.isCom = true
        val other = open(ModActivity::class.java, "mods/1", "Furniture Addon")
        TestEnv.waitFor { shown(other) as? ModFragment1 }
        ShadowLooper.idleMainLooper()
        other.findViewById<View>(R.id.buttonNext).performClick()
        ShadowLooper.idleMainLooper()
        // The click only raised the dialog; the first fragment stays until the dialog's button is
        // pressed.
        assertTrue(shown(other) is ModFragment1)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val install = dialog.findViewById<TextView>(R.id.buttonInstall)!!
        // The dialog's buttonInstall view is labelled with the next string, and pressing it both
        // closes the dialog and shows ModFragment2.
        assertEquals(other.getString(R.string.next), install.text.toString())
        install.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(!dialog.isShowing && shown(other) is ModFragment2)
    }
}
