package com.belvetec.ang.fatbee

import com.belvetec.ang.PASSWORD
import com.belvetec.ang.panel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XboardApiTest {

    private val email = AccountName.toLogin("demo")

    @Before
    fun setUp() {
        // Reading panel runs its initialisation before each test, so it has happened before
        // XboardApi is first called.
        panel
    }

    /** A minted code is listed (used ones are not) and its link points at register. */
    @Test
    fun inviteCodes() {
        val auth = XboardApi.login(email, PASSWORD).authData
        val before = XboardApi.fetchInviteCodes(auth)
        XboardApi.generateInviteCode(auth)
        val codes = XboardApi.fetchInviteCodes(auth)
        // Comparing with the count read before minting keeps the test valid however many codes
        // earlier tests left.
        assertEquals(before.size + 1, codes.size)
        assertTrue("USED0001" !in codes)
        assertEquals("${panel.url}/#/register?code=${codes.last()}", XboardApi.inviteLink(codes.last()))
    }

    /** The panel's own message, from errors first, with the HTTP code. */
    @Test
    fun panelErrors() {
        assertEquals("邮箱或密码错误", assertThrows(XboardException::class.java) { XboardApi.login(email, "nope") }.message)
        // A blank email gets a 422 whose top message is generic, so this passes only if the field
        // error in errors wins.
        assertEquals("邮箱不能为空", assertThrows(XboardException::class.java) { XboardApi.login("", "nope") }.message)
        assertTrue(assertThrows(XboardException::class.java) { XboardApi.fetchInviteCodes("Bearer none") }.isUnauthorized)
    }
}
