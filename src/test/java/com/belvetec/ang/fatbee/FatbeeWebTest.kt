/*
 * Robolectric tests of FatbeeWeb that capture the activity intents it starts on the shadow
 * application. A logged-in member page gets a verify query and opens in a Custom Tab, and without
 * a session the plain page opens. A failed Custom Tab launch falls back to a plain view intent.
 */
package com.belvetec.ang.fatbee

import android.content.ActivityNotFoundException
import android.content.ContextWrapper
import android.content.Intent
import com.belvetec.ang.ACCOUNT
import com.belvetec.ang.PASSWORD
import com.belvetec.ang.clearStores
import com.belvetec.ang.panel
import com.belvetec.ang.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FatbeeWebTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Some opens run in a coroutine, so this advances the main looper until an activity intent
     * appears, for at most ten seconds.
     */
    private fun opened(): Intent {
        var intent: Intent? = null
        waitFor { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    /** The quick-login page on PANEL_URL when logged in, the public page without a session. */
    @Test
    fun openMemberPage() {
        panel
        clearStores()
        FatbeeSync.login(ACCOUNT, PASSWORD)
        // Under Robolectric, Dispatchers.Main runs on the main looper that waitFor advances.
        FatbeeWeb.openMemberPage(app, CoroutineScope(Dispatchers.Main), "plan")
        val quick = opened()
        assertTrue(quick.dataString!!.startsWith("${panel.url}/#/plan?verify="))
        // The Custom Tabs session extra marks this as a tab launch, not a plain view intent.
        assertTrue(quick.hasExtra("android.support.customtabs.extra.SESSION"))

        FatbeeSession.clear()
        FatbeeWeb.openMemberPage(app, CoroutineScope(Dispatchers.Main), "plan")
        assertEquals("${panel.url}/#/plan", opened().dataString)

        FatbeeWeb.openPanelPath(app, "/#/order")
        assertEquals("${panel.url}/#/order", opened().dataString)
    }

    /** openUrl retries with a plain view intent when the Custom Tab launch fails. */
    @Test
    fun openUrlFallsBackToPlainIntent() {
        val noTabs = object : ContextWrapper(app) {
            override fun startActivity(intent: Intent) {
                // Any intent with extras is refused, which here means the Custom Tab intent, so
                // only the plain retry gets through.
                if (intent.extras != null) throw ActivityNotFoundException()
                super.startActivity(intent)
            }
        }
        FatbeeWeb.openUrl(noTabs, "https://x.example/")
        val plain = opened()
        assertEquals("https://x.example/", plain.dataString)
        assertFalse(plain.hasExtra("android.support.customtabs.extra.SESSION"))
    }
}
