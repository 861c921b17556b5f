/*
 * Drives the main screen through Robolectric against the local content server and checks the heart
 * toggle against the database behind the user DAO. The first test taps hearts on the skins and
 * mods tabs, then opens the favourites tab, whose rows come from the stored items. It checks that
 * a tap on a row starts the matching item screen and a tap on its heart deletes the item. The
 * second test fetches a full mod record over REST, stores it and reads it back through both DAO
 * queries. Each test starts from TestEnv.reset().
 */
package com.alvara

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.alvara.adapters.ModAdapter
import com.alvara.db.DataBase
import com.alvara.model.Mod
import com.alvara.rest.RestProvider
import com.alvara.ui.mods.ModActivity
import com.alvara.ui.skins.SkinActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FavouritesTest {
    /**
     * A getter, not a stored value: each access calls DataBase.getDatabase again, so after
     * TestEnv.reset() cleared the instance it opens the database in this test's data folder.
     */
    private val dao get() = DataBase.getDatabase(RuntimeEnvironment.getApplication()).getUserDao()

    @Before
    fun setUp() {
        TestEnv.reset()
    }

    /** The list shown under the current tab, once it has [rows] rows laid out. */
    private fun list(main: MainActivity, rows: Int): RecyclerView = TestEnv.waitFor {
        // Keeps idling the looper until the adapter holds at least rows items and position rows -
        // 1 has a view holder, that is, has been laid out; with rows = 2 it waits for positions 0
        // and 1.
        main.findViewById<RecyclerView>(R.id.recyclerView)
            ?.takeIf { (it.adapter?.itemCount ?: 0) >= rows && it.findViewHolderForAdapterPosition(rows - 1) != null }
    }

    /**
     * Throws if row i has not been laid out, so callers first go through list().
     */
    private fun row(list: RecyclerView, i: Int): View = list.findViewHolderForAdapterPosition(i)!!.itemView

    private fun tab(main: MainActivity, id: Int) {
        // Setting selectedItemId goes through the bottom bar's selection listener; idling lets the
        // navigation swap fragments before the next lookup.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = id
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun heartsStoreItemsAndFavouritesTabListsOpensAndRemovesThem() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        // The DAO is keyed by url, so these full urls are how the stored items are looked up after
        // the taps below.
        val skin = TestEnv.server.url() + "skins/2"
        val mod = TestEnv.server.url() + "mods/1"

        // Skins list, row 1: the heart stores, a second tap removes, a third stores again.
        val skins = list(main, 2)
        row(skins, 1).findViewById<View>(R.id.itemFav).performClick()
        // The assertion right after the click relies on the write having happened before
        // performClick returns.
        assertTrue(dao.getItem(skin)!!.fav)
        row(skins, 1).findViewById<View>(R.id.itemFav).performClick()
        // A second tap deletes the row rather than storing fav = false, so getItem gives null.
        assertNull(dao.getItem(skin))
        // The third tap leaves the skin stored for the favourites tab below.
        row(skins, 1).findViewById<View>(R.id.itemFav).performClick()

        // Mods list, row 0.
        tab(main, R.id.navigation_mods)
        // The mods list has no ad cell, so row 0 is its first mod; the stored title shows the list
        // item is saved with its title.
        list(main, 1).let { row(it, 0).findViewById<View>(R.id.itemFav).performClick() }
        assertEquals("Furniture Addon", dao.getItem(mod)!!.title)

        // The favourites tab fills after its 2 s delay with what is stored.
        tab(main, R.id.navigation_favs)
        // Moves the looper clock 2 seconds ahead so the favourites fragment's delayed load runs;
        // waitFor alone only runs tasks already due, and list() would time out.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val favs = list(main, 2)
        val adapter = favs.adapter as ModAdapter
        // Compared as sets: this test fixes no order for the favourites list.
        assertEquals(setOf(skin, mod), adapter.list.map { it.url }.toSet())
        val skinRow = adapter.list.indexOfFirst { it.url == skin }
        // With exactly two rows, the indices are 0 and 1, so the mod sits in the other row.
        val modRow = 1 - skinRow

        row(favs, modRow).performClick()
        // nextStartedActivity removes the intent it returns, so each check sees only the activity
        // started by the click just before it.
        assertEquals(ModActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        row(favs, skinRow).performClick()
        assertEquals(SkinActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Its heart removes the row from the list and the database.
        row(favs, modRow).findViewById<View>(R.id.itemFav).performClick()
        // The adapter's list drops only the mod row; the skin stays both in the list and in the
        // database.
        assertEquals(listOf(skin), adapter.list.map { it.url })
        assertNull(dao.getItem(mod))
        assertNotNull(dao.getItem(skin))
    }

    @Test
    fun databaseRoundTripsAFullItemReplacesByUrlAndDeletesByUrl() {
        val url = TestEnv.server.url() + "mods/1"
        // getMod gets only the url, as a list item carries it; the server answers with the full
        // record, which lands in fetched's value.
        val fetched = RestProvider().getMod(Mod().apply { this.url = url })
        // fetched.value stays null until the request answers; waitFor idles the looper meanwhile.
        val full = TestEnv.waitFor { fetched.value }
        full.fav = true
        // fav = true so getFavs, which the loop below also reads, returns this row.
        dao.insert(full)

        // Both DAO queries must give back every field, including the nested images and downloads
        // lists.
        for (got in listOf(dao.getItem(url)!!, dao.getFavs()!!.single())) {
            assertEquals(listOf(url, "Furniture Addon", "mod", "Addons", full.text, "true"),
                listOf(got.url, got.title, got.type, got.category, got.text, got.fav.toString()))
            assertEquals(full.images!!.map { it.url }, got.images!!.map { it.url })
            assertEquals(2, got.downloads!!.size)
            full.downloads!!.zip(got.downloads!!).forEach { (a, b) ->
                assertEquals(listOf(a.fileName, a.title, a.url, a.length), listOf(b.fileName, b.title, b.url, b.length))
                // The server fills length from the file size, so a positive value shows it was
                // stored and read back rather than left at 0.
                assertTrue(b.length > 0)
            }
        }

        // Same url again: the row is replaced, not added.
        full.title = "Renamed"
        // Inserting with the same url replaces the row: getFavs still holds one item, now renamed.
        dao.insert(full)
        assertEquals(listOf("Renamed"), dao.getFavs()!!.map { it.title })

        // Delete matches on url alone.
        dao.delete(Mod().apply { this.url = url })
        // A Mod carrying only the url is enough for delete; both queries then come back empty.
        assertNull(dao.getItem(url))
        assertTrue(dao.getFavs()!!.isEmpty())
    }
}
