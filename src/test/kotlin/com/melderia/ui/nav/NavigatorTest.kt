/*
 * Tests Navigator's back stack through one sequence: back on an empty stack, duplicate pushes,
 * `popTo` and `switchTab`.
 */
package com.melderia.ui.nav

import com.melderia.ui.mobile.SettingsCategory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class NavigatorTest {
    @Test
    fun backStackFollowsPushBackPopToAndSwitchTab() {
        val nav = Navigator()
        assertFalse(nav.canGoBack)
        // Going back with nothing to go back to leaves the navigator on Home.
        nav.back()
        assertEquals(Screen.Home, nav.current)

        nav.push(Screen.Settings)
        // Pushing Settings twice must not leave two entries: one `back()` after
        // `popTo(Screen.Settings)` reaches Home.
        nav.push(Screen.Settings)
        nav.push(Screen.SettingsSection(SettingsCategory.APPEARANCE))
        nav.push(Screen.WhatsNew)
        nav.back()
        assertEquals(Screen.SettingsSection(SettingsCategory.APPEARANCE), nav.current)

        nav.popTo(Screen.Settings)
        assertEquals(Screen.Settings, nav.current)
        nav.back()
        assertEquals(Screen.Home, nav.current)

        nav.push(Screen.Player)
        nav.push(Screen.Room)
        // `switchTab` drops the Player and Room entries: the next `back()` lands on Home, and
        // nothing is left to go back to.
        nav.switchTab(Screen.SyncplayConnect)
        assertEquals(Screen.SyncplayConnect, nav.current)
        assertTrue(nav.canGoBack)
        nav.back()
        assertEquals(Screen.Home, nav.current)
        assertFalse(nav.canGoBack)
    }
}
