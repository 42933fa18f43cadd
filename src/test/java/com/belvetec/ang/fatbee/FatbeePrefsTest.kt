/*
 * Robolectric test of FatbeePrefs: failed admin codes unlock nothing, setOriginalUi has no effect
 * while admin is locked, and connectedAt reads back the value written.
 */
package com.belvetec.ang.fatbee

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FatbeePrefsTest {

    /** Wrong and short codes are refused, and the original UI stays off without admin. */
    @Test
    fun adminGate() {
        assertNull(FatbeePrefs.tryAdminCode("12345"))
        assertNull(FatbeePrefs.tryAdminCode("  wrong-admin-code  "))
        assertFalse(FatbeePrefs.adminUnlocked.value)
        FatbeePrefs.setOriginalUi(true)
        assertFalse(FatbeePrefs.originalUi.value)
        FatbeePrefs.connectedAt = 1_700_000_000_000L
        assertEquals(1_700_000_000_000L, FatbeePrefs.connectedAt)
    }
}
