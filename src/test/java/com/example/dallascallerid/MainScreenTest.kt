/*
 * Tests the screen through MainActivity under Robolectric. Settings typed into the fields must
 * appear again after the activity is relaunched, and the log list must follow refresh and clear.
 */
package com.example.dallascallerid

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_PHONE_STATE
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * An empty compose rule attaches to whichever activity ActivityScenario launches, so one test
     * can launch the activity more than once.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Setting the static field to null through reflection makes the next factory lookup build a
     * new factory for the current Application.
     */
    @Before
    fun forgetTheLastTestsApplication() {
        // AndroidX keeps the first Application in a static view model factory; each test has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun settingsEditedOnTheScreenAreShownAgainAfterARestart() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity {
                // No permission is granted in the test, so all three are requested in this order.
                // POST_NOTIFICATIONS is included because the expected list assumes API 33 or
                // newer.
                assertEquals(
                    listOf(READ_PHONE_STATE, READ_CALL_LOG, POST_NOTIFICATIONS),
                    shadowOf(it).lastRequestedPermission.requestedPermissions.toList()
                )
            }
            // performScrollTo brings the radio label into view in the scrolling column before the
            // click.
            compose.onNodeWithText("WebSocket").performScrollTo().performClick()
            compose.onNodeWithText("Sunucu Adresi").performTextReplacement("ws://127.0.0.1:9/calls")
            compose.onNodeWithText("Olay Adı").performTextReplacement("arama")
            compose.onNodeWithText("Veri Anahtarı").performTextReplacement("numara")
        }
        // The second launch builds a new activity, so the fields can only show the stored values.
        // The connection type is checked in settings directly because both radio labels are always
        // shown.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("ws://127.0.0.1:9/calls").assertExists()
            compose.onNodeWithText("arama").assertExists()
            compose.onNodeWithText("numara").assertExists()
        }
        assertEquals("WebSocket", CallerIdSettings(app).connectionType)
    }

    @Test
    fun screenListsTheLogRefreshesAndClearsIt() {
        val helper = CallLogHelper(app)
        helper.addLog(CallLogItem("1", "05551112233", 1_000L, "FAILED", "Soket bağlı değil", "Socket.IO"))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("05551112233").assertExists()
            compose.onNodeWithText("Hata: Soket bağlı değil").assertExists()

            // The entry added after launch is expected on screen only once pressing Yenile reloads
            // the log.
            helper.addLog(CallLogItem("2", "05559998877", 2_000L, "DELIVERED", null, "WebSocket"))
            compose.onNodeWithText("Yenile").performScrollTo().performClick()
            compose.onNodeWithText("05559998877").assertExists()
            compose.onNodeWithText("İletildi · WebSocket").assertExists()

            // Clearing must empty both the list on screen and the stored log.
            compose.onNodeWithText("Temizle").performScrollTo().performClick()
            compose.onNodeWithText("05551112233").assertDoesNotExist()
            compose.onNodeWithText("Kayıt yok").assertExists()
        }
        assertTrue(helper.getLogs().isEmpty())
    }
}
