/*
 * Robolectric tests of FatbeeSync against the in-JVM panel: login and sync import one
 * subscription, network failures differ from panel rejections, and logout cleans up. Each test
 * first touches panel, which starts it and sets the fatbee.panel property, and then clears every
 * store. The remarks helper maps a subscription's server guids to their stored names.
 */
package com.belvetec.ang.fatbee

import com.belvetec.ang.ACCOUNT
import com.belvetec.ang.PASSWORD
import com.belvetec.ang.clearStores
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionUpdater
import com.belvetec.ang.panel
import com.belvetec.ang.service.CoreService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FatbeeSyncTest {

    @Before
    fun setUp() {
        // Touching panel starts it once per JVM and points the app at its URL before anything
        // reads the property.
        panel
        clearStores()
    }

    private fun remarks(subId: String) = MmkvManager.decodeServerList(subId).map { MmkvManager.decodeServerConfig(it)!!.remarks }

    /** Login and a second sync keep one record, first in the list, with the real nodes. */
    @Test
    fun syncImportsOneSubscription() {
        // A pre-existing id shows that the new subscription is placed ahead of it and that the
        // existing one is kept.
        MmkvManager.encodeSubsList(listOf("other"))
        FatbeeSync.login(ACCOUNT, PASSWORD) as FatbeeSync.Result.Ok
        val subId = FatbeeSession.subscriptionId!!
        val result = FatbeeSync.sync() as FatbeeSync.Result.Ok

        assertEquals(subId, FatbeeSession.subscriptionId)
        assertEquals(listOf(subId, "other"), MmkvManager.decodeSubsList())
        // nodeCount is 5 while only three servers are stored, so the count and the stored list
        // differ.
        assertEquals(5, result.nodeCount)
        assertEquals(listOf("Hong Kong 01", "Japan 01", "Singapore 01"), remarks(subId))
        assertEquals(MmkvManager.decodeServerList(subId).first(), MmkvManager.getSelectServer())
        assertNotNull(SubscriptionUpdater.tasks[subId])

        val info = FatbeeSession.lastInfo()!!
        // Traffic is in bytes, and 1 shl 30 is 1 GiB, so this reads 1 GiB up, 2 GiB down and 100
        // GiB total.
        assertEquals(listOf(1L shl 30, 2L shl 30, 100L shl 30), listOf(info.upload, info.download, info.total))
        assertEquals(listOf(1L, 2L), FatbeeNews.notices.value.map { it.id })
        assertEquals("1.2.0", FatbeeNews.update.value?.version)
    }

    /** A 403 ends the session; an unreachable panel fails and keeps it. */
    @Test
    fun syncErrors() {
        val url = System.getProperty("fatbee.panel")
        FatbeeSession.saveLogin("Bearer stale", ACCOUNT)
        try {
            // Port 1 on loopback refuses the connection, which gives a network failure; the
            // finally block restores the real URL for the next step.
            System.setProperty("fatbee.panel", "http://127.0.0.1:1")
            assertTrue(FatbeeSync.sync() is FatbeeSync.Result.Failed)
            assertTrue(FatbeeSession.isLoggedIn)
        } finally {
            System.setProperty("fatbee.panel", url)
        }
        // Back on the real panel, the stale token is rejected and the session is cleared.
        assertEquals(FatbeeSync.Result.SessionExpired, FatbeeSync.sync())
        assertFalse(FatbeeSession.isLoggedIn)
    }

    /** Logout stops the service and removes the record, its nodes and the session. */
    @Test
    fun logoutRemovesSubscription() {
        FatbeeSync.login(ACCOUNT, PASSWORD)
        val subId = FatbeeSession.subscriptionId!!
        val servers = MmkvManager.decodeServerList(subId)
        val app = RuntimeEnvironment.getApplication()

        FatbeeSync.logout(app)

        assertEquals(CoreService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(MmkvManager.decodeSubscription(subId))
        assertTrue(MmkvManager.decodeServerList(subId).isEmpty() && servers.all { MmkvManager.decodeServerConfig(it) == null })
        assertFalse(subId in MmkvManager.decodeSubsList())
        assertNull(SubscriptionUpdater.tasks[subId])
        assertFalse(FatbeeSession.isLoggedIn)
        // The account name outlives the session.
        assertEquals(ACCOUNT, FatbeeSession.account)
    }
}
