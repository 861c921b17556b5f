/*
 * Checks paging of the skins grid and the mods list on the main screen, the hearts on skins
 * already stored as favourites, the ad cell at the top of the skins grid, and the dialog between a
 * mod row and the mod screen. list() finds the RecyclerView of the fragment shown by the nav host
 * and waits for a first page of 10. It then registers an observer that records appended ranges,
 * and only then makes the activity visible. nextPage() scrolls to the last row, which asks for the
 * next page, and waits for the given total.
 */
package com.alvara

import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alvara.adapters.ModAdapter
import com.alvara.adapters.SkinAdapter
import com.alvara.db.LocalProvider
import com.alvara.model.Mod
import com.alvara.ui.mods.ModActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import com.fnf.mod.friday.night.mcpeaddons.R as AdR

@RunWith(RobolectricTestRunner::class)
class ListsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestEnv.reset()
    }

    /**
     * The shown fragment's list once its first page is in; the activity is shown only then, as
     * its first layout already asks for the next page.
     */
    private fun list(controller: ActivityController<MainActivity>, inserted: MutableList<Pair<Int, Int>> = mutableListOf()): RecyclerView {
        val main = controller.get()
        // Runs pending main tasks so the nav host has added its start fragment before it is looked
        // up.
        ShadowLooper.idleMainLooper()
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        // The primaryNavigationFragment of the nav host's child manager is the fragment for the
        // current tab.
        val recycler = host.childFragmentManager.primaryNavigationFragment!!.requireView()
            .findViewById<RecyclerView>(R.id.recyclerView)
        TestEnv.waitFor { recycler.takeIf { it.adapter!!.itemCount > 0 } }
        // 10 is one page.
        assertEquals(10, recycler.adapter!!.itemCount)
        // The rows that a next page appends.
        recycler.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                inserted += positionStart to itemCount
            }
        })
        controller.visible()
        return recycler
    }

    private fun nextPage(recycler: RecyclerView, size: Int) {
        // Bringing the last row into view is what asks for the next page.
        recycler.scrollToPosition(recycler.adapter!!.itemCount - 1)
        TestEnv.waitFor { recycler.takeIf { it.adapter!!.itemCount >= size } }
        // Waits for at least size, then demands exactly size, so any later page must add nothing.
        assertEquals(size, recycler.adapter!!.itemCount)
    }

    @Test
    fun skinsGridPagesAndFavourites() {
        // skins/3 is stored with fav = true before the activity starts, so the list can mark it
        // when its rows come in.
        val fav = Mod().apply { url = TestEnv.server.url() + "skins/3"; fav = true }
        LocalProvider(context).insert(fav)
        val inserted = mutableListOf<Pair<Int, Int>>()
        // Built without setup() or visible(), so list() can register its observer before the first
        // layout.
        val recycler = list(Robolectric.buildActivity(MainActivity::class.java).create().start().postCreate(null).resume(), inserted)
        // Copied so later pages changing the adapter's list do not affect the checks below.
        val items = ArrayList((recycler.adapter as SkinAdapter).list)
        ShadowLooper.idleMainLooper()
        // fav must be true for the stored url and false for every other item.
        assertEquals(items.map { it.url == fav.url }, items.map { it.fav })
        val grid = recycler.layoutManager as GridLayoutManager
        assertEquals(2, grid.spanCount)
        // Span sizes 2, 1, 1: position 0 fills the whole row of the 2-column grid, and the rows
        // after it take one column each.
        assertEquals(listOf(2, 1, 1), (0..2).map { grid.spanSizeLookup.getSpanSize(it) })
        val ad = recycler.findViewHolderForAdapterPosition(0)!!.itemView
        // Position 0 is the ad cell: the library's nativeAd view is shown and the item card
        // hidden.
        assertEquals(View.VISIBLE, ad.findViewById<View>(AdR.id.nativeAd).visibility)
        assertEquals(View.GONE, ad.findViewById<View>(R.id.itemCard).visibility)
        val row = recycler.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.itemCard).visibility)
        // Adapter position 1 shows list item 1, so the ad cell is itself an entry of the list.
        assertEquals(items[1].title, row.findViewById<TextView>(R.id.item_title).text)
        // 10 rows on the first page plus 5 on the second gives 15.
        nextPage(recycler, 15)
        // The second page's rows; with the end of the list in view again, the empty third page may follow.
        assertEquals(10 to 5, inserted.first())
    }

    @Test
    fun modsPagesAndDownloadDialog() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().postCreate(null).resume()
        val main = controller.get()
        // 1_list is false before the mods tab opens and true once its list is in.
        assertFalse(prefs.getBoolean("1_list", false))
        // Waits for the start tab's list to fill before switching to mods.
        TestEnv.waitFor { main.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount.takeIf { it > 0 } }
        main.findViewById<View>(R.id.navigation_mods).performClick()
        val recycler = list(controller)
        assertTrue(prefs.getBoolean("1_list", false))
        // Taken before the click so its url can be matched against the started intent.
        val first = (recycler.adapter as ModAdapter).list[0]
        ShadowLooper.idleMainLooper()
        // No ad cell here: the first row is a mod.
        assertEquals(View.VISIBLE, recycler.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.itemCard).visibility)
        // With no flags set, a tap on a mod row shows a dialog first; its buttonInstall, from the
        // ad library's resources, closes it and starts ModActivity with the item as extra item.
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(AdR.id.buttonInstall).performClick()
        assertFalse(dialog.isShowing)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(ModActivity::class.java.name, next.component!!.className)
        assertEquals(first.url, (next.getSerializableExtra("item") as Mod).url)
        App.isDe = true // no dialog for this flag alone: the mod screen at once
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(ModActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // The latest dialog is still the closed one, so the tap raised no new dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // 12 is 10 mods plus 2 on the second page.
        nextPage(recycler, 12)
    }
}
