/*
 * Robolectric tests, each on cleared stores, of three things: FatbeeNews read state and popup
 * queue, FatbeeText flattening of markup to plain text, and the update prompt together with
 * XboardApi version comparison.
 */
package com.belvetec.ang.fatbee

import com.belvetec.ang.clearStores
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FatbeeNewsTest {

    @Before
    fun setUp() = clearStores()

    private fun notice(id: Long, tag: String) = Notice(id, "t$id", "c$id", listOf(tag), 0)

    /** Unread by the highest id seen, each popup notice offered once. */
    @Test
    fun noticesUnreadAndPopups() {
        FatbeeNews.saveNotices(listOf(notice(3, "弹窗"), notice(7, "通知"), notice(5, " 弹窗 ")))
        FatbeeNews.markAllSeen()
        assertEquals(7L, FatbeeNews.seenId.value)
        // A second save whose highest id is 5 does not lower seenId, which stays at 7.
        FatbeeNews.saveNotices(listOf(notice(3, "弹窗"), notice(5, "弹窗")))
        FatbeeNews.markAllSeen()
        assertEquals(7L, FatbeeNews.seenId.value)

        // Popups come out with the highest id first, 5 before 3, and markPopped keeps each one
        // from being offered again.
        assertEquals(5L, FatbeeNews.nextPopup()?.id)
        FatbeeNews.markPopped(5)
        assertEquals(3L, FatbeeNews.nextPopup()?.id)
        FatbeeNews.markPopped(3)
        assertNull(FatbeeNews.nextPopup())
    }

    @Test
    fun plainText() {
        val markup = "# Title<br/>**bold** and _it_ [Guide](https://g.example)\r\n- item\n![img](a.png)\n\n\n\n---\n&lt;ok&gt; snake_case `code`"
        // Headings, bold, italics, images and rules are stripped, a link becomes its text with the
        // URL in full-width parentheses, a bullet becomes •, blank runs collapse, entities decode,
        // and underscores inside words and backticked code keep their text.
        assertEquals("Title\nbold and it Guide（https://g.example）\n• item\n\n<ok> snake_case code", FatbeeText.plain(markup))
    }

    /** Only a newer version is published, and prompted until dismissed. */
    @Test
    fun updatePrompt() {
        val newer = AppVersion("1.10.0", "https://x.example/app.apk")
        FatbeeNews.saveVersion(newer)
        assertEquals(newer, FatbeeNews.update.value)
        assertTrue(FatbeeNews.shouldPromptUpdate(newer))
        FatbeeNews.dismissUpdate(newer)
        assertFalse(FatbeeNews.shouldPromptUpdate(newer))

        // Saving an older version clears the published update.
        FatbeeNews.saveVersion(AppVersion("1.0", "https://x.example/app.apk"))
        assertNull(FatbeeNews.update.value)
        // Parts compare as numbers, so 1.9.9 is older than 1.10, and a leading v is ignored.
        assertTrue(XboardApi.isNewer("1.0.1", "1.0") && !XboardApi.isNewer("1.9.9", "1.10"))
        assertTrue(XboardApi.isNewer("v1.0.1", "1.0"))
    }
}
