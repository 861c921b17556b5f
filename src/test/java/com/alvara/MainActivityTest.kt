/*
 * Checks the main screen's frame: the toolbar that serves as action bar, the bottom tabs driving
 * the nav host, the progress overlay and the double back press to leave. Each tab tap is followed
 * by an idle so the navigation has swapped fragments before the destination and shown fragment are
 * read.
 */
package com.alvara

import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.NavHostFragment
import com.alvara.ui.favs.FavoriteFragment
import com.alvara.ui.mods.ModsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() {
        TestEnv.reset()
    }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()

    @Test
    fun toolbarTabsAndProgress() {
        val main = main()
        main.supportActionBar!!.title = "Title"
        // The title set on the support action bar appears on toolBar, so that view is the action
        // bar.
        assertEquals("Title", main.findViewById<Toolbar>(R.id.toolBar).title)

        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        for ((tab, type) in listOf(R.id.navigation_mods to ModsFragment::class.java,
                R.id.navigation_favs to FavoriteFragment::class.java)) {
            main.findViewById<View>(tab).performClick()
            ShadowLooper.idleMainLooper()
            assertEquals(tab, host.navController.currentDestination!!.id)
            assertTrue(type.isInstance(host.childFragmentManager.primaryNavigationFragment))
        }

        val progress = main.findViewById<View>(R.id.progressBarLayout)
        assertEquals(View.GONE, progress.visibility)
        main.showProgress()
        assertEquals(View.VISIBLE, progress.visibility)
        main.hideProgress()
        // hideProgress keeps the overlay up until 1 second has passed on the looper clock, which
        // idleMainLooper(1, SECONDS) moves on.
        assertEquals(View.VISIBLE, progress.visibility)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun backTwiceWithinASecondLeaves() {
        val main = main()
        // The first back only shows a toast and keeps the activity.
        main.onBackPressed()
        assertFalse(main.isFinishing)
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast())
        // Once 1 second passes, the next back counts as a first press again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Cleared so the next check sees the toast from the second press, not the first.
        ShadowToast.reset()
        main.onBackPressed()
        assertFalse(main.isFinishing)
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast())
        // A back right after the toast finishes the activity.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
