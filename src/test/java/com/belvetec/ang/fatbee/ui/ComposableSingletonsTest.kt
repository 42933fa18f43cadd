/*
 * Composes every ComposableSingletons lambda, plus the login screen's, inside a real LoginActivity
 * under Robolectric. It then checks that their labels appear on screen and that the licence
 * lambda's WebView loads the bundled licence page. The footer lambda goes in as a LazyColumn item,
 * the close and action lambdas share one Row, and the rest sit straight in the Column.
 */
package com.belvetec.ang.fatbee.ui

import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvetec.ang.fatbee.ComposableSingletonsLoginActivityKt as Login
import com.belvetec.ang.fatbee.LoginActivity
import com.belvetec.ang.descendants
import com.belvetec.ang.screenTexts
import com.belvetec.ang.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComposableSingletonsTest {

    /** Every lambda composes in the app's activity with its strings, art and licence page. */
    @Test
    fun everyLambdaRenders() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val s = ComposableSingletons
        val rowLambdas = listOf(s.inviteClose, s.renewNowText, s.renewClose, s.aboutClose, s.updateDownloadText, s.noticesClose,
            s.updateLaterText, s.closeText, s.ossLicenseClose, Login.registerLabel, Login.forgotLabel)
        val lambdas = listOf(s.noticesTitle, s.noticesIcon, s.inviteTitle, s.updateBody, s.refreshIcon, s.testRealText, s.testTcpText,
            s.searchPlaceholder, s.searchIcon, s.logoutText, s.aboutTitle, s.ossLicenseTitle, s.aboutLogo, s.ossLicenseWebView,
            Login.accountHint, Login.passwordHint)
        activity.setContent {
            Column {
                // item(content = ...) takes only a lazy item scope lambda, which is why the footer
                // needs a LazyColumn of its own.
                LazyColumn(Modifier.height(60.dp)) { item(content = s.nodesFooter) }
                Row { rowLambdas.forEach { it() } }
                lambdas.forEach { it() }
            }
        }
        // Screen texts read right after setContent may come from an unfinished composition, so the
        // check below waits for one rendered string first.
        waitFor { "FatBee  1.0.0" in activity.screenTexts() }
        val expected = listOf("公告", "关闭", "立即续费", "邀请好友", "下载更新", "暂不", "发现新版本，当前版本 1.0.0", "真连接测速", "TCP 测速",
            "搜索节点", "节点由订阅自动更新", "退出登录", "开源许可", "注册", "忘记密码", "账号", "密码")
        // containsAll ignores order and extra texts, so each label only has to show at least once.
        assertTrue(activity.screenTexts().containsAll(expected))

        // single() fails if the composed lambdas yield no WebView or more than one.
        val webView = activity.window.decorView.descendants().filterIsInstance<WebView>().single()
        assertEquals("file:///android_asset/open_source_licenses.html", shadowOf(webView).lastLoadedUrl)
        // The asset itself is read as well, because lastLoadedUrl only records the URL and would
        // pass with a missing or wrong file.
        assertTrue(activity.assets.open("open_source_licenses.html").reader().readText().contains("Apache License 2.0"))
    }
}
