/*
 * Checks the launcher splash screen: it starts MainActivity and finishes, and the country in the
 * server's redirect sets App.isAdd and the one matching country flag.
 */
package com.alvara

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

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() {
        TestEnv.reset()
    }

    /**
     * In the same order as the countries in the second test: ru, pt, com, es, de.
     */
    private fun flags() = listOf(App.isRu, App.isPT, App.isCom, App.isEs, App.isDe)

    @Test
    fun launcherChecksTrafficThenOpensMainScreen() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        val splash = Robolectric.buildActivity(splashActivity::class.java).setup().get()
        val next = TestEnv.waitFor { shadowOf(splash).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        // With country fr, isAdd stays false and no flag is set.
        assertFalse(App.isAdd)
        assertEquals(listOf(false, false, false, false, false), flags())
    }

    @Test
    fun trafficCheckSetsTheCountryFlag() {
        listOf("ru", "pt", "com", "es", "de").forEachIndexed { i, country ->
            TestEnv.reset()
            TestEnv.server.country = country
            val splash = Robolectric.buildActivity(splashActivity::class.java).setup()
            // isAdd turning true marks the traffic check as done.
            TestEnv.waitFor { App.isAdd.takeIf { it } }
            // List(5) { it == i } expects only the flag at the country's index; country is the
            // assertion message.
            assertEquals(country, List(5) { it == i }, flags())
            // Destroyed so each run starts its own splash.
            splash.destroy()
        }
    }
}
