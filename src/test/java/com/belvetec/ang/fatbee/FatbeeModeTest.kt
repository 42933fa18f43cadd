/*
 * Robolectric test of FatbeeMode.apply after clearStores. It reads the results from the SETTING
 * and fatbee_prefs MMKV stores and from the stop and start service intents recorded on the shadow
 * application.
 */
package com.belvetec.ang.fatbee

import com.belvetec.ang.clearStores
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.service.CoreService
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FatbeeModeTest {

    /** Each mode stores its preset; only a running connection is restarted. */
    @Test
    fun applyStoresPresetAndRestartsOnlyWhenRunning() {
        clearStores()
        val app = RuntimeEnvironment.getApplication()
        val rulesets = { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE).decodeString(SettingsManager.PREF_ROUTING_RULESET)!! }

        // With isRunning true, the GLOBAL ruleset lands in SETTING, the mode is saved under
        // connection_mode and exposed by FatbeeMode.mode, and CoreService is stopped and then
        // started.
        FatbeeMode.apply(app, FatbeeMode.Mode.GLOBAL, isRunning = true)
        assertTrue("all proxied" in rulesets() && "geoip:cn" !in rulesets())
        assertEquals("GLOBAL", MMKV.mmkvWithID("fatbee_prefs", MMKV.MULTI_PROCESS_MODE).decodeString("connection_mode"))
        assertEquals(FatbeeMode.Mode.GLOBAL, FatbeeMode.mode.value)
        assertEquals(CoreService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(CoreService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Switching to SMART while not running rewrites the ruleset, but no further stop or start
        // intent is queued.
        FatbeeMode.apply(app, FatbeeMode.Mode.SMART, isRunning = false)
        assertTrue("geoip:cn" in rulesets())
        assertNull(shadowOf(app).nextStoppedService)
        assertNull(shadowOf(app).nextStartedService)
    }
}
