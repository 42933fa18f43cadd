/*
 * Robolectric UI tests that build LoginActivity and drive its Compose form by finding semantic
 * nodes through their text, with the panel running and the stores cleared. They check the first
 * screen's texts, then an empty password, a wrong password and a successful login, and finally the
 * server names that MainActivity lists.
 */
package com.belvetec.ang.fatbee

import android.content.Intent
import com.belvetec.ang.R
import com.belvetec.ang.click
import com.belvetec.ang.clearStores
import com.belvetec.ang.panel
import com.belvetec.ang.screenTexts
import com.belvetec.ang.type
import com.belvetec.ang.ACCOUNT
import com.belvetec.ang.PASSWORD
import com.belvetec.ang.ui.main.MainActivity
import com.belvetec.ang.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Before
    fun setUp() {
        panel
        clearStores()
    }

    /** The README's start command: the launcher screen and the text it shows. */
    @Test
    fun startShowsMessageAndPrefilledAccount() {
        // A stored login is present, and the intent extra supplies the message shown on top of the
        // form.
        FatbeeSession.saveLogin("Bearer old", "demo@sampleproxy.example")
        val intent = Intent().putExtra(LoginActivity.EXTRA_MESSAGE, "请重新登录")
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        val texts = activity.screenTexts()
        println("LoginActivity shows: $texts")
        assertTrue(texts.containsAll(listOf("请重新登录", "demo", "账号", "密码", "登录", "注册", "忘记密码")))
    }

    /** The form's errors, then a login that opens MainActivity with the imported nodes. */
    @Test
    fun loginFromTheForm() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Only the account is filled in, so the first click is refused with the empty-field error.
        activity.type("账号", ACCOUNT)
        activity.click("登录")
        waitFor { activity.getString(R.string.fatbee_error_empty) in activity.screenTexts() }

        activity.type("密码", "wrong-password")
        activity.click("登录")
        // The panel rejects the wrong password, and its message is shown as the form error.
        waitFor { "邮箱或密码错误" in activity.screenTexts() }

        activity.type("密码", PASSWORD)
        activity.click("登录")
        // A successful login finishes this activity and starts MainActivity, whose intent is
        // replayed below to build it.
        waitFor { activity.isFinishing }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val texts = main.screenTexts()
        assertTrue(texts.containsAll(listOf("Hong Kong 01", "Japan 01", "Singapore 01", main.getString(R.string.fatbee_nodes_footer))))
        // None of the listed names is an info-only node.
        assertTrue(texts.none { FatbeeNodeFilter.isInfoNode(it) })
    }
}
